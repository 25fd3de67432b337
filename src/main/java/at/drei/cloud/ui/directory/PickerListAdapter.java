/*
 * List adapter for the picker: createView inflates the picker list row and caches its subviews in
 * a view holder stored as the view's tag. These are the icon and image containers, name, status
 * and share icons, information text, more icon and an overlay frame. bindView first lets the base
 * class bind the common fields, then sets the overlay's alpha by node type so files look dimmed.
 */
package at.drei.cloud.ui.directory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;

import java.util.Objects;

public class PickerListAdapter extends NodesListAdapter {

    public PickerListAdapter(Context context, BrandingHelper brandingHelper) {
        super(context, brandingHelper);
    }

    /**
     * The holder created here is stored as the tag and later cast back in bindView, so only views
     * built by this method may be bound.
     */
    @Override
    protected View createView(ViewGroup parent) {
        // Inflate view layout
        View rootView = mInflater.inflate(R.layout.list_item_picker, parent, false);

        // Set view holder object
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.typeIconContainer = rootView.findViewById(R.id.container_icon);
        viewHolder.typeIcon = rootView.findViewById(R.id.icon);
        viewHolder.typeIconStateContainer = rootView.findViewById(R.id.container_icon_state);
        viewHolder.typeIconStateIcon = rootView.findViewById(R.id.icon_icon_state);
        viewHolder.typeImageContainer = rootView.findViewById(R.id.container_image);
        viewHolder.typeImage = rootView.findViewById(R.id.image);
        viewHolder.typeImageStateContainer = rootView.findViewById(R.id.container_image_state);
        viewHolder.typeImageStateIcon = rootView.findViewById(R.id.icon_image_state);
        viewHolder.nameView = rootView.findViewById(R.id.view_name);
        viewHolder.downloadStatusIcon = rootView.findViewById(R.id.icon_download_status);
        viewHolder.favoriteIcon = rootView.findViewById(R.id.icon_favorite);
        viewHolder.uploadShareIcon = rootView.findViewById(R.id.icon_upload_share);
        viewHolder.downloadShareIcon = rootView.findViewById(R.id.icon_download_share);
        viewHolder.informationView = rootView.findViewById(R.id.view_information);
        viewHolder.moreIcon = rootView.findViewById(R.id.icon_more);
        viewHolder.overlayView = rootView.findViewById(R.id.container_overlay);
        rootView.setTag(viewHolder);

        return rootView;
    }

    @Override
    protected void bindView(View view, NodeData node) {
        // Bind common data
        super.bindView(view, node);

        // Get view holder pattern object from view
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Dim overlay for files
        String type = node.getType();
        // Files get overlay alpha 0.8 and every other type, including a null type, 0; the reset
        // matters because a recycled row may have shown a file before.
        if (Objects.equals(type, "file")) {
            viewHolder.overlayView.setAlpha(0.8f);
        } else {
            viewHolder.overlayView.setAlpha(0.0f);
        }
    }

    /**
     * Adds the overlay frame to the base holder's fields.
     */
    private static class ViewHolder extends NodesListAdapter.ViewHolder {
        FrameLayout overlayView;
    }
}
