/*
 * Supplies one ImageViewerFragment page per node in the list given to replaceData. Only the node
 * id goes into the fragment arguments, so each page loads its own image. Until a list is set, the
 * pager shows zero pages.
 */
package at.drei.cloud.ui.gallery;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import at.drei.cloud.model.NodeData;

import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private List<NodeData> mNodes;

    public GalleryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void replaceData(List<NodeData> nodes) {
        mNodes = nodes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNodes != null ? mNodes.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null both before any list arrives and for a position past the end of the list.
        if (mNodes == null || position >= mNodes.size()) {
            return null;
        }

        long currentNodeId = mNodes.get(position).getId();

        Bundle bundle = new Bundle();
        bundle.putLong(ImageViewerFragment.BUNDLE_KEY_NODE_ID, currentNodeId);

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Maps a page position back to its node id, or to -1 when no list is set or the position is
     * past the end. The activity stores this value so it can reselect the same page after
     * recreation.
     */
    public long getItemId(int position) {
        if (mNodes == null || position >= mNodes.size()) {
            return -1L;
        }

        return mNodes.get(position).getId();
    }
}
