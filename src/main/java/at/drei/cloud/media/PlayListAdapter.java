/*
 * Lists playlist items as rows with a name and a play icon, marking the row whose node id equals
 * playedNode. Tapping another row sends a PLAY action with the item's NODE_ID to PlayerService.
 * The selected flag then blocks further taps until setPlayedNode reports the new node or the
 * played row is bound again. Every inflated row's holder is kept in holders, so setPlayedNode can
 * move the icon on rows already on screen before asking the list to redraw.
 */
package at.drei.cloud.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.drei.cloud.R;

import java.util.ArrayList;

class PlayListAdapter extends ArrayAdapter<PlayListItem> {

    private long playedNode;
    private Context mContext;
    /**
     * One holder per inflated row, in creation order; recycled rows reuse their holder, so
     * rebinding does not grow the list.
     */
    private ArrayList<ViewHolder> holders;
    /**
     * True from a tap until the played node is confirmed; while it is true, taps send nothing.
     */
    private boolean selected = false;
    /**
     * Holder currently showing the play icon, whose icon is cleared when setPlayedNode moves it.
     */
    private ViewHolder checkedHolder;

    PlayListAdapter(Context context, int resource, ArrayList<PlayListItem> playListArray, long playedNode) {
        super(context, resource, playListArray);
        this.playedNode = playedNode;
        mContext = context;
        Log.d("PlayListAdapter", "played Node " + playedNode);
        holders = new ArrayList<>();

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        // Only a newly inflated row gets a fresh holder registered in holders; a recycled row
        // reads its holder from the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_player, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.view_name);
            holder.playView = (ImageView) convertView.findViewById(R.id.image_playing);
            convertView.setTag(holder);
            holders.add(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PlayListItem playListItem = getItem(position);
        if (playListItem.getNodeId() == playedNode) {

            // Binding the played row re-enables taps.
            selected = false;
            holder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            checkedHolder = holder;

        } else {
            // Resource id 0 clears the icon, which a recycled row may still carry.
            holder.playView.setImageResource(0);
        }

        holder.nameView.setText(playListItem.getName());
        // Storing the bound node id lets setPlayedNode find this row later, even after recycling
        // has moved it to another item.
        holder.nodeId = playListItem.getNodeId();

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against the field at tap time, so a row that became the played node
                // after binding ignores the tap.
                if (playListItem.getNodeId() != playedNode) {

                    itemSelected(playListItem);

                }
            }
        });

        return convertView;
    }


    private void itemSelected(PlayListItem item) {
        if (!selected) {
            selected = true;
            Intent sendIntent = new Intent(getContext(), PlayerService.class);
            sendIntent.setAction("at.drei.cloud.action.PLAY");
            sendIntent.putExtra("NODE_ID", item.getNodeId());
            mContext.startService(sendIntent);
            Log.d("PlayListAdapter", "selected " + item.getName() + ", node " + item.getNodeId());
        }
    }


    void setPlayedNode(long node) {

        if (playedNode != node) {
            playedNode = node;

            // Moves the icon only if some holder is bound to the new node; otherwise the redraw
            // marks that row when it is bound.
            for (int i = 0; i < holders.size(); i++) {
                ViewHolder holder = holders.get(i);
                if (holder.nodeId == node) {


                    holder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    if (checkedHolder != null) {
                        checkedHolder.playView.setImageResource(0);
                    }
                    checkedHolder = holder;

                    selected = false;
                    Log.d("PlayListAdapter", "set played node " + node);
                    break;

                }
            }
            // Rebinds the visible rows so that every icon matches the new played node.
            this.notifyDataSetChanged();
        }
    }


    private static class ViewHolder {
        TextView nameView;
        ImageView playView;
        long nodeId;
    }

}
