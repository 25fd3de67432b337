/*
 * Shows a playlist in a ListView and marks the node that is currently playing. updateList can be
 * called before or after the view exists. It keeps the list and node id in fields, and
 * onCreateView replays both through setPlayList and setPlayingNode once the ListView is inflated.
 * setPlayingNode only reaches the adapter after setPlayList has built one.
 */
package at.drei.cloud.media;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.R;

import java.util.ArrayList;

public class PlayListFragment extends Fragment {

    public static final String TAG = "PlayListFragment";

    private ArrayList<PlayListItem> playList;
    private PlayListAdapter mAdapter;
    private ListView mListView;
    private Context mContext;
    /**
     * Zero means no node is marked. updateList ignores ids of zero or below, so once set, this can
     * only be replaced by another positive id.
     */
    private long playedNode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        mListView = view.findViewById(R.id.list);

        // The list must go first, so that an adapter exists for setPlayingNode to update.
        setPlayList();
        setPlayingNode();

        return view;
    }

    public void updateList(ArrayList<PlayListItem> newPlayList, long newNodeId) {
        if (newNodeId > 0) {
            playedNode = newNodeId;
            setPlayingNode();
        }

        // A null or empty list keeps the previous list on screen rather than clearing it.
        if (newPlayList != null && newPlayList.size() > 0) {
            playList = newPlayList;
            setPlayList();
        }
    }

    private void setPlayList() {
        Log.d("adapter", "setPlayList");
        if (mListView != null && playList != null && playList.size() > 0) {
            if (mAdapter != null) {
                mAdapter.clear();
            }
            // The adapter gets a copy of the list and the current playedNode, so a new adapter
            // marks the right track without waiting for setPlayingNode.
            mAdapter = new PlayListAdapter(mContext, R.layout.list_item_player, new ArrayList<>(playList), playedNode);
            Log.d("adapter", "playlist size " + playList.size());
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mListView.invalidate();
        }
    }

    private void setPlayingNode() {
        if (playedNode > 0 && mAdapter != null) {
            mAdapter.setPlayedNode(playedNode);
        }
    }
}
