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
import at.drei.cloud.util.FormatUtils;
import at.drei.cloud.util.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An adapter that manages a list of nodes. The items available
 * in the list will be added by calling 'replaceData'. For each item in
 * the list, specified by 'NodeData', a view will be generated within
 * 'getView'. In detail, an representation of each nodes data is
 * displayed in a specified layout.
 */
public class NodesListAdapter extends NodesAdapter {
    private final ThumbnailFetcher mThumbnailFetcher;

    protected BrandingHelper mBrandingHelper;

    /**
     * SimpleDateFormat keeps state while parsing and formatting, so these shared instances must
     * only be used from the thread that binds views.
     */
    private final SimpleDateFormat mDatePars;
    private final SimpleDateFormat mDateForm;

    public NodesListAdapter(Context context, BrandingHelper brandingHelper) {
        super(context);

        mBrandingHelper = brandingHelper;
        mThumbnailFetcher = new ThumbnailFetcher(context);
        // Timestamps are read as UTC. The pattern has no zone, and parse reads from the start of
        // the text and ignores anything after the seconds, such as a fraction or a zone suffix.
        mDatePars = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Shown in the device's time zone and locale, so the same instant reads differently on
        // different devices.
        mDateForm = new SimpleDateFormat("d. MMM yyyy, HH:mm", Locale.getDefault());
        mDateForm.setTimeZone(TimeZone.getDefault());
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_node, parent, false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.typeIconContainer = view.findViewById(R.id.container_icon);
        viewHolder.typeIcon = (ImageView) view.findViewById(R.id.icon);
        viewHolder.typeIconStateContainer = view.findViewById(R.id.container_icon_state);
        viewHolder.typeIconStateIcon = (ImageView) view.findViewById(R.id.icon_icon_state);
        viewHolder.typeImageContainer = view.findViewById(R.id.container_image);
        viewHolder.typeImage = (ImageView) view.findViewById(R.id.image);
        viewHolder.typeImageStateContainer = view.findViewById(R.id.container_image_state);
        viewHolder.typeImageStateIcon = (ImageView) view.findViewById(R.id.icon_image_state);

        viewHolder.nameView = (TextView) view.findViewById(R.id.view_name);
        viewHolder.downloadStatusIcon = (ImageView) view.findViewById(R.id.icon_download_status);
        viewHolder.favoriteIcon = (ImageView) view.findViewById(R.id.icon_favorite);
        viewHolder.uploadShareIcon = (ImageView) view.findViewById(R.id.icon_upload_share);
        viewHolder.downloadShareIcon = (ImageView) view.findViewById(R.id.icon_download_share);
        viewHolder.informationView = (TextView) view.findViewById(R.id.view_information);
        viewHolder.moreIcon = (ImageView) view.findViewById(R.id.icon_more);
        view.setTag(viewHolder);

        return view;
    }

    @Override
    protected void bindView(View view, final NodeData node) {
        // bindView reads the holder back from this tag, so every view it binds must come from
        // createView.
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        long id = node.getId();
        String type = node.getType();
        String name = node.getName();
        String extension = node.getExtension();
        // A name "report" with extension "pdf" shows as "report.pdf"; with a null extension the
        // name stays as it is.
        if (extension != null)
            name = String.format("%s.%s", name, extension);
        long size = node.getSize();
        int downloadStatus = node.getDownloadStatus();
        int countUploadShares = node.getCountUploadShares();
        int countDownloadShares = node.getCountDownloadShares();
        boolean isEncrypted = node.isEncrypted();
        boolean isFavorite = node.isFavorite();
        int thumbnailStatus = node.getThumbnailStatus();
        // If createdAt fails to parse, changedAt is never parsed and stays null, so the row shows
        // the unknown-date text even when changedAt alone is valid. If only changedAt fails,
        // createdAt keeps its value, which is not displayed anyway.
        Date createdAt = null;
        Date changedAt;
        try {
            createdAt = mDatePars.parse(node.getCreatedAt());
            changedAt = mDatePars.parse(node.getChangedAt());
        } catch (ParseException e) {
            changedAt = null;
        }

        updateTypeView(viewHolder, id, type, extension, isEncrypted, thumbnailStatus);
        updateNameView(viewHolder.nameView, name);
        updateDownloadStateView(viewHolder.downloadStatusIcon, downloadStatus);
        updateFavoriteView(viewHolder.favoriteIcon, isFavorite);
        updateUploadShareView(viewHolder.uploadShareIcon, countUploadShares);
        updateDownloadShareView(viewHolder.downloadShareIcon, countDownloadShares);
        updateInformationView(viewHolder.informationView, size, createdAt, changedAt);
        updateMoreView(viewHolder.moreIcon, mIsActionAvailable);

        // The listener is set on every bind, so a recycled icon always reports the node bound
        // last. mOnActionClickListener is read at click time, so it may be set after binding.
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
            // Only status -1 gets the corrupt icon, and only for image extensions; other values
            // fall through to the type icon. The corrupt icon keeps the extension's color.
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
        // INVISIBLE keeps the badge's space, so rows line up for encrypted and plain nodes.
        viewHolder.typeIconStateContainer.setVisibility(isEncryptedRoom ? View.VISIBLE : View.INVISIBLE);
        viewHolder.typeImageStateContainer.setVisibility(isEncryptedRoom ? View.VISIBLE : View.INVISIBLE);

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
     * Updates the icon for the download state of the node.
     *
     * @param downloadStateIcon the download state icon.
     * @param downloadStatus the status of the download.
     */
    private void updateDownloadStateView(ImageView downloadStateIcon, int downloadStatus) {
        // Statuses 1 to 3 show the running icon and 5 the complete icon; 0, 4 and any other value
        // hide the icon with GONE.
        switch (downloadStatus) {
            case 1:
            case 2:
            case 3:
                downloadStateIcon.setImageResource(R.drawable.ic_download_running_black_24dp);
                downloadStateIcon.setVisibility(View.VISIBLE);
                break;
            case 5:
                downloadStateIcon.setImageResource(R.drawable.ic_download_complete_black_24dp);
                downloadStateIcon.setVisibility(View.VISIBLE);
                break;
            default:
                downloadStateIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Updates the favorite icon depending on its value.
     *
     * @param favoriteIcon the icon for the favorite state.
     * @param isFavorite the value of the favorite state.
     */
    private void updateFavoriteView(ImageView favoriteIcon, boolean isFavorite) {
        // GONE frees the icon's space, unlike the more icon, which only turns INVISIBLE.
        favoriteIcon.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the share upload icon depending on the count upload shares.
     *
     * @param uploadShareIcon the icon of the count upload shares.
     * @param countUploadShares the count value of the upload shares.
     */
    private void updateUploadShareView(ImageView uploadShareIcon, int countUploadShares) {
        // A count of zero or below hides the icon and frees its space.
        uploadShareIcon.setVisibility(countUploadShares > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the share download icon depending on the count download shares.
     *
     * @param downloadShareIcon the icon of the count download shares.
     * @param countDownloadShares the count value of the download shares.
     */
    private void updateDownloadShareView(ImageView downloadShareIcon, int countDownloadShares) {
        // Same rule as for upload shares: only a positive count shows the icon.
        downloadShareIcon.setVisibility(countDownloadShares > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the info view with the size and the changed date.
     *
     * @param informationView the TextView of the information text.
     * @param size the size of the node.
     * @param createdDate the creation date (not displayed).
     * @param changedDate the last changed date.
     */
    private void updateInformationView(TextView informationView, long size, Date createdDate, Date changedDate) {
        String sizeText = FormatUtils.createReadableByteCountString(size);

        String informationText;
        if (changedDate != null) {
            String dateText = mDateForm.format(changedDate);
            // Label and formatted date are joined by one space; the date comes from mDateForm in
            // local time.
            informationText = mContext.getResources().getString(R.string.item_changed_at) + " " + dateText;
        } else {
            informationText = mContext.getResources().getString(R.string.item_changed_at_unknown);
        }

        // The row reads as the size text, " - ", then either the changed label with date or the
        // unknown-date text.
        String informationFull = String.format("%s - %s", sizeText, informationText);
        informationView.setText(informationFull);
    }

    /**
     * Updates the more icon depending on the action availability.
     *
     * @param moreIcon the icon for the available actions.
     * @param isActionAvailable the availability of the actions.
     */
    private void updateMoreView(ImageView moreIcon, boolean isActionAvailable) {
        // INVISIBLE, not GONE, keeps the icon's space in the row whether actions are available or
        // not.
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
        ImageView downloadStatusIcon;
        ImageView favoriteIcon;
        ImageView uploadShareIcon;
        ImageView downloadShareIcon;
        TextView informationView;
        ImageView moreIcon;
    }
}
