package at.drei.cloud.ui.directory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.util.BrandingUtils;
import at.drei.cloud.util.UiUtils;

import java.util.Arrays;

/**
 * An adapter that manages a list of nodes. The items available
 * in the list will be added by calling 'replaceData'. For each item in
 * the list, specified by 'NodeData', a view will be generated within
 * 'getView'. In detail, an representation of each nodes data is
 * displayed in a specified layout.
 */
public class NodesGridAdapter extends NodesAdapter {
    private final ThumbnailFetcher mThumbnailFetcher;

    protected BrandingHelper mBrandingHelper;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int mColumnCount;

    public NodesGridAdapter(Context context, BrandingHelper brandingHelper) {
        super(context);

        mBrandingHelper = brandingHelper;
        mThumbnailFetcher = new ThumbnailFetcher(context);
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.grid_item_node, parent, false);

        NodesGridAdapter.ViewHolder viewHolder = new NodesGridAdapter.ViewHolder();

        viewHolder.typeIconContainer = view.findViewById(R.id.container_icon);
        viewHolder.typeIcon = (ImageView) view.findViewById(R.id.icon);
        viewHolder.typeIconStateContainer = view.findViewById(R.id.container_icon_state);
        viewHolder.typeIconStateIcon = (ImageView) view.findViewById(R.id.icon_icon_state);
        viewHolder.typeImageContainer = view.findViewById(R.id.container_image);
        viewHolder.typeImage = (ImageView) view.findViewById(R.id.image);
        viewHolder.typeImageStateContainer = view.findViewById(R.id.container_image_state);
        viewHolder.typeImageStateIcon = (ImageView) view.findViewById(R.id.icon_image_state);

        viewHolder.nameView = (TextView) view.findViewById(R.id.view_name);
        viewHolder.moreIcon = (ImageView) view.findViewById(R.id.icon_more);
        // bindView reads the holder back from this tag, so every view it binds must come from
        // createView.
        view.setTag(viewHolder);

        return view;
    }

    @Override
    protected void bindView(View view, final NodeData node) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        long id = node.getId();
        String type = node.getType();
        String name = node.getName();
        String extension = node.getExtension();
        // A name "report" with extension "pdf" shows as "report.pdf"; with a null extension the
        // name stays as it is.
        if (extension != null)
            name = String.format("%s.%s", name, extension);
        boolean isEncrypted = node.isEncrypted();
        int thumbnailStatus = node.getThumbnailStatus();

        updateTypeView(viewHolder, id, type, extension, isEncrypted, thumbnailStatus);
        updateNameView(viewHolder.nameView, name);
        updateMoreView(viewHolder.moreIcon, mIsActionAvailable);

        // The listener is set on every bind, so a recycled icon always reports the node bound
        // last. mOnActionClickListener is read at click time, so it may be set or replaced after
        // the rows are bound.
        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionClickListener != null)
                    mOnActionClickListener.onActionClick(node);
            }
        });
    }


    /**
     * Updates the type view according to the given properties,
     * specified as arguments.
     *
     * @param viewHolder the holder of the current view.
     * @param nodeId the id of the node in the repository.
     * @param nodeType the type of the node.
     * @param nodeExtension the extension of the node.
     * @param isEncrypted whether the node data is encrypted.
     * @param thumbnailStatus the thumbnail status of the node.
     */
    private void updateTypeView(ViewHolder viewHolder, long nodeId,
                                String nodeType, String nodeExtension,
                                boolean isEncrypted, int thumbnailStatus) {
        // determining the drawable and color depending on the type
        int drawableId;
        // Only files get a color by extension; rooms, folders and unknown types keep the primary
        // icon color.
        int colorId = R.color.icon_color_primary;
        // A switch on a null String throws NullPointerException, so every node must carry a type.
        switch (nodeType) {
            case "room":
                drawableId = R.drawable.ic_room_black_24dp;
                break;
            case "file":
                drawableId = BrandingUtils.getFileDrawableId(nodeExtension);
                colorId = BrandingUtils.getFileColorId(nodeExtension);
                break;
            case "folder":
                drawableId = R.drawable.ic_folder_black_24dp;
                break;
            default: // unknown type
                drawableId = R.drawable.ic_error_black_24dp;
                break;
        }

        // showing the thumbnail if there is one, a corrupt photo icon
        // for images without thumbnail, otherwise the type icon
        if (thumbnailStatus == 1) {
            showTypeImageView(viewHolder, nodeId);
        } else if (thumbnailStatus == -1 && nodeExtension != null &&
                Arrays.asList(DreiCloudConstants.SupportedFileExtensions.IMAGE).contains(nodeExtension)) {
            // Only status -1 gets the corrupt icon, and only for image extensions; 0 or any other
            // value falls through to the plain type icon. The corrupt icon keeps the color picked
            // for the extension.
            drawableId = R.drawable.ic_photo_corrupt_black_24dp;
            showTypeIconView(viewHolder, drawableId, colorId);
        } else {
            showTypeIconView(viewHolder, drawableId, colorId);
        }

        updateEncryptionStateIcon(viewHolder, nodeType, isEncrypted);
    }

    /**
     * Makes the image view correctly positioned and loads the thumbnail of the file.
     *
     * @param viewHolder the holder of the current view.
     * @param nodeId the id of the node in the repository.
     */
    private void showTypeImageView(ViewHolder viewHolder, long nodeId) {
        // Both containers are set every time because a recycled view may still show the other one.
        viewHolder.typeIconContainer.setVisibility(View.GONE);
        viewHolder.typeImageContainer.setVisibility(View.VISIBLE);

        // fetching the thumbnail
        mThumbnailFetcher.fetchThumbnail(viewHolder.typeImage, nodeId);
    }

    /**
     * Makes the icon view correctly positioned and loads the icon by id.
     *
     * @param viewHolder the holder of the current view.
     * @param drawableId the id of the drawable.
     * @param colorId the color id for the drawable.
     */
    private void showTypeIconView(ViewHolder viewHolder, int drawableId, int colorId) {
        viewHolder.typeImageContainer.setVisibility(View.GONE);
        viewHolder.typeIconContainer.setVisibility(View.VISIBLE);
        // Tint and image are set on every bind; otherwise a recycled icon keeps the earlier node's
        // tint.
        viewHolder.typeIcon.setColorFilter(ContextCompat.getColor(mContext, colorId));
        viewHolder.typeIcon.setImageResource(drawableId);
    }

    /**
     * Updates the icon for the encryption state
     * depending on the type of the node if its an
     * encrypted room.
     *
     * It takes effect on image and icon containers. The state containers
     * are hidden unless the node is an encrypted room.
     *
     * @param viewHolder the holder of the current view.
     * @param nodeType the type of the node.
     * @param isEncrypted whether the node data is encrypted.
     */
    private void updateEncryptionStateIcon(ViewHolder viewHolder, String nodeType, boolean isEncrypted) {
        boolean isEncryptedRoom = nodeType.equals("room") && isEncrypted;
        // INVISIBLE rather than GONE keeps the badge's space, so the layout is the same for
        // encrypted and plain nodes.
        viewHolder.typeIconStateContainer.setVisibility(isEncryptedRoom ? View.VISIBLE : View.INVISIBLE);
        viewHolder.typeImageStateContainer.setVisibility(isEncryptedRoom ? View.VISIBLE : View.INVISIBLE);

        // The accent color is applied whether or not the badges are shown.
        int backgroundColor = mBrandingHelper.getAccentColor();
        UiUtils.setViewBackgroundColor(viewHolder.typeIconStateContainer, backgroundColor);
        UiUtils.setViewBackgroundColor(viewHolder.typeImageStateContainer, backgroundColor);
    }

    /**
     * Updates the name view with the name.
     *
     * @param nameView the TextView of the node's name.
     * @param name the name of the node.
     */
    private void updateNameView(TextView nameView, String name) {
        nameView.setText(name);
    }

    /**
     * Updates the more icon depending on the action availability.
     *
     * @param moreIcon the icon for the available actions.
     * @param isActionAvailable the availability of the actions.
     */
    private void updateMoreView(ImageView moreIcon, boolean isActionAvailable) {
        // INVISIBLE, not GONE, keeps the icon's space in the layout whether actions are available
        // or not.
        int visibility = isActionAvailable ? View.VISIBLE : View.INVISIBLE;
        moreIcon.setVisibility(visibility);
        // The word under the icon, in the same parent, comes and goes with it.
        ((View) moreIcon.getParent()).findViewById(R.id.view_more_label).setVisibility(visibility);
    }

    /**
     * The view holder is for improving the view performance.
     * It stores all references to the subviews.
     */
    protected static class ViewHolder {
        View typeIconContainer;
        ImageView typeIcon;
        View typeIconStateContainer;
        ImageView typeIconStateIcon;
        View typeImageContainer;
        ImageView typeImage;
        View typeImageStateContainer;
        ImageView typeImageStateIcon;
        TextView nameView;
        ImageView moreIcon;
    }
}
