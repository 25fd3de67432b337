package at.drei.cloud.ui.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.drei.cloud.model.NodeData;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that manages a list of nodes. The items available
 * in the list will be added by calling 'replaceData'. For each item in
 * the list, specified by 'NodeData', a view will be generated within
 * 'getView'. The creation and binding of the view will be
 * done by calling the abstract method 'createView' and 'bindView'.
 * The subclasses must provide an implementation.
 */
public abstract class NodesAdapter extends BaseAdapter {
    /**
     * Both fields are protected so subclasses can inflate rows and resolve colors and strings in
     * createView and bindView.
     */
    protected final Context mContext;
    protected final LayoutInflater mInflater;

    protected boolean mIsActionAvailable = true;
    protected OnActionClickListener mOnActionClickListener;

    private List<NodeData> mNodes = new ArrayList<>();

    public NodesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A listener for when clicking on an "action" (more) icon in the view.
     */
    public interface OnActionClickListener {
        void onActionClick(NodeData node);
    }

    /**
     * Sets whether and if the action with more icon will be shown in the view.
     *
     * @param isActionAvailable the availability of the actions.
     */
    public void setActionAvailable(boolean isActionAvailable) {
        mIsActionAvailable = isActionAvailable;
    }

    /**
     * Sets the listener that will be invoked when clicking
     * on the the action icon of the view.
     *
     * @param listener the listener.
     */
    public void setOnActionClickListener(OnActionClickListener listener) {
        mOnActionClickListener = listener;
    }

    /**
     * Replaces the data of this adapter and calls the notify methods.
     *
     * @param nodes the node data that shall be displayed.
     */
    public void replaceData(List<NodeData> nodes) {
        // A null list becomes an empty one, so getCount never sees null. The given list is kept by
        // reference, not copied, so later changes to it reach this adapter directly.
        mNodes = ((nodes == null) ? new ArrayList<>() : nodes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public NodeData getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return (position < mNodes.size() ? mNodes.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        NodeData node = getItem(position);
        // -1 marks a position without a node.
        return (node != null ? node.getId() : -1);
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids hold only while node ids are unique in the list and stay with the same node
        // across replaceData calls.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView still shows the previous node, so every bindView must set each
        // subview again, not only the ones that differ.
        View view = (convertView != null)
                ? convertView
                : createView(parent);

        bindView(view, getItem(position));

        return view;
    }

    /**
     * Creates or inflates a new view in each ViewGroup.
     *
     * @param parent the ViewGroup used for the generated view.
     * @return a newly created view.
     */
    protected abstract View createView(ViewGroup parent);

    /**
     * Binds the values of node data to the view.
     *
     * @param view the current view.
     * @param node the node data.
     */
    protected abstract void bindView(View view, NodeData node);
}
