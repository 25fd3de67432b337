package at.drei.cloud.ui.directory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.drei.cloud.R;
import at.drei.cloud.util.BrandingUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * BottomSheet-Style Dialog to show the more options for a single selected node.
 */
public class MoreDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    /* Bundle keys */
    // The type of the node
    private static final String BUNDLE_KEY_TYPE = "type";
    // The name of the node
    private static final String BUNDLE_KEY_NAME = "name";
    // The extension of the node
    private static final String BUNDLE_KEY_EXTENSION = "extension";
    // Is the node encrypted
    private static final String BUNDLE_KEY_IS_ENCRYPTED = "is_encrypted";
    // Is the node marked as favorite
    private static final String BUNDLE_KEY_IS_FAVORITE = "is_favorite";

    /* UI components */
    // Listener for returning values
    private MoreDialogListener mListener;
    // Icon for the node type
    private ImageView mTypeIcon;
    // Node name
    private TextView mNameView;
    // Show info icon
    private ImageView mInfoIcon;
    // Favorite icon
    private ImageView mFavoriteIcon;
    // Favorite text
    private TextView mFavoriteTextView;

    /* Data */
    // The type of the node
    private String mType;
    // The name of the node
    private String mName;
    // The extension of the node
    private String mExtension;
    // Is the node encrypted
    private boolean mIsEncrypted;
    // Is the node marked as favorite
    private boolean mIsFavorite;

    /**
     * Creates a new instance for the "more" dialog with the specified parameters.
     *
     * @param nodeType     The node type; either "room", "folder" or "file".
     * @param name         The node name.
     * @param extension    The node extension (nullable if the node is not of type "file").
     * @param isEncrypted  The node encrypted boolean.
     * @param isFavorite   The node favorite boolean.
     * @return New instance of MoreDialogFragment.
     */
    public static MoreDialogFragment newInstance(String nodeType, String name, String extension,
                                                 boolean isEncrypted, boolean isFavorite) {
        // Arguments
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_TYPE, nodeType);
        arguments.putString(BUNDLE_KEY_NAME, name);
        // The extension may be null for rooms and folders. updateHeader then shows the name alone.
        arguments.putString(BUNDLE_KEY_EXTENSION, extension);
        arguments.putBoolean(BUNDLE_KEY_IS_ENCRYPTED, isEncrypted);
        arguments.putBoolean(BUNDLE_KEY_IS_FAVORITE, isFavorite);

        // Build
        MoreDialogFragment newDialog = new MoreDialogFragment();
        newDialog.setArguments(arguments);

        return newDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is discarded. The layout below replaces it.
        super.onCreateView(inflater, container, savedInstanceState);

        // Get arguments
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        // The type must be non-null. updateHeader switches on it and initActions calls equals on
        // it, so null throws a NullPointerException.
        mType = arguments.getString(BUNDLE_KEY_TYPE);
        mName = arguments.getString(BUNDLE_KEY_NAME);
        mExtension = arguments.getString(BUNDLE_KEY_EXTENSION);
        mIsEncrypted = arguments.getBoolean(BUNDLE_KEY_IS_ENCRYPTED);
        mIsFavorite = arguments.getBoolean(BUNDLE_KEY_IS_FAVORITE);

        try {
            // The listener is the hosting activity. A wrong host fails here with a readable
            // message.
            mListener = (MoreDialogListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement "
                    + MoreDialogListener.class.getName() + "!");
        }

        // Inflate view
        View rootView = inflater.inflate(R.layout.dialog_more, container);
        // All views are looked up before initHeader, updateHeader and updateActions, which use
        // these fields.
        mTypeIcon = rootView.findViewById(R.id.icon_type);
        mNameView = rootView.findViewById(R.id.view_name);
        mInfoIcon = rootView.findViewById(R.id.icon_show_info);
        mFavoriteIcon = rootView.findViewById(R.id.icon_favorite);
        mFavoriteTextView = rootView.findViewById(R.id.text_favorite);

        initHeader();
        updateHeader();
        // Action visibility is decided only here, once per view creation.
        initActions(rootView);
        updateActions();

        return rootView;
    }

    /**
     * Updates the node information of the dialog.
     *
     * @param nodeType     The node type; either "room", "folder" or "file".
     * @param name         The node name.
     * @param extension    The node extension (nullable if the node is not of type "file").
     * @param isEncrypted  The node encrypted boolean.
     * @param isFavorite   The node favorite boolean.
     */
    public void updateInfo(String nodeType, String name, String extension, boolean isEncrypted,
                           boolean isFavorite) {
        // Call this only after onCreateView, since the view fields are null before that. It
        // refreshes the header and the favorite action only. Container visibility from initActions
        // keeps reflecting the type and encryption given at creation.
        mType = nodeType;
        mName = name;
        mExtension = extension;
        mIsEncrypted = isEncrypted;
        mIsFavorite = isFavorite;

        // Update view
        updateHeader();
        updateActions();
    }

    // Initializes static fields in the dialog header
    private void initHeader() {
        // Info icon
        mInfoIcon.setOnClickListener(this);
    }

    // Updates all fields in the dialog header
    private void updateHeader() {
        // Set type icon
        int iconId;
        // Only files get an extension-specific color. Every other type keeps the primary icon
        // color.
        int colorId = R.color.icon_color_primary;
        switch (mType) {
            case "room":
                iconId = R.drawable.ic_room_black_24dp;
                break;

            case "folder":
                iconId = R.drawable.ic_folder_black_24dp;
                break;

            case "file":
                iconId = BrandingUtils.getFileDrawableId(mExtension);
                colorId = BrandingUtils.getFileColorId(mExtension);
                break;

            // An unknown type shows the error icon instead of failing.
            default:
                iconId = R.drawable.ic_error_black_24dp;
                break;
        }
        // The color filter tints the drawable, so the icon's own color is replaced.
        mTypeIcon.setColorFilter(ContextCompat.getColor(getContext(), colorId));
        mTypeIcon.setImageResource(iconId);

        // Set name
        String name = mName;
        // A non-null extension is appended after a dot: "report" and "pdf" show as "report.pdf".
        if (mExtension != null) {
            name += ".";
            name += mExtension;
        }
        mNameView.setText(name);
    }

    // Initializes static fields in the dialog actions
    private void initActions(View rootView) {
        // Containers
        View containerGroup3 = rootView.findViewById(R.id.container_group_3);
        View containerCreateDownloadShare = rootView.findViewById(R.id.container_create_download_share);
        View containerCreateUploadShare = rootView.findViewById(R.id.container_create_upload_share);
        View containerFavorite = rootView.findViewById(R.id.container_favorite);
        View containerEdit = rootView.findViewById(R.id.container_edit);
        View containerMove = rootView.findViewById(R.id.container_move);
        View containerCopy = rootView.findViewById(R.id.container_copy);
        View containerOpenWith = rootView.findViewById(R.id.container_open_with);
        View containerSaveTo = rootView.findViewById(R.id.container_save_to);
        View containerDelete = rootView.findViewById(R.id.container_delete);

        // Set listeners
        containerCreateDownloadShare.setOnClickListener(this);
        containerCreateUploadShare.setOnClickListener(this);
        containerFavorite.setOnClickListener(this);
        containerEdit.setOnClickListener(this);
        containerMove.setOnClickListener(this);
        containerCopy.setOnClickListener(this);
        containerOpenWith.setOnClickListener(this);
        containerSaveTo.setOnClickListener(this);
        containerDelete.setOnClickListener(this);

        // Set visibility
        if (mType.equals("room")) {
            containerGroup3.setVisibility(View.GONE);
            containerMove.setVisibility(View.GONE);
            containerCopy.setVisibility(View.GONE);
            if (mIsEncrypted) {
                containerCreateDownloadShare.setVisibility(View.GONE);
            }
        }
        if (mType.equals("folder")) {
            containerGroup3.setVisibility(View.GONE);
            if (mIsEncrypted) {
                containerCreateDownloadShare.setVisibility(View.GONE);
            }
        }
        if (mType.equals("file")) {
            containerCreateUploadShare.setVisibility(View.GONE);
        }
    }

    // Updates all fields in the dialog actions
    private void updateActions() {
        // Favorite
        mFavoriteIcon.setImageResource(
                mIsFavorite ? R.drawable.ic_favorite_2_black_24dp : R.drawable.ic_favorite_1_black_24dp);
        // The icon and the text both follow the current favorite state, so the action offers its
        // toggle.
        mFavoriteTextView.setText(
                mIsFavorite ? R.string.action_favorite_2 : R.string.action_favorite_1);
    }

    @Override
    public void onClick(View view) {
        // Every handled click closes the sheet, including the info icon. Unknown ids leave it
        // open.
        boolean dismiss = true;
        switch (view.getId()) {
            case R.id.icon_show_info:
                mListener.onNodeShowInfo();
                break;

            case R.id.container_create_download_share:
                mListener.onNodeCreateDownloadShare();
                break;

            case R.id.container_create_upload_share:
                mListener.onNodeCreateUploadShare();
                break;

            case R.id.container_favorite:
                // This passes the requested new state, the inverse of the current one.
                mListener.onNodeMarkFavorite(!mIsFavorite);
                break;

            case R.id.container_edit:
                mListener.onNodeEdit();
                break;

            case R.id.container_move:
                mListener.onNodeMove();
                break;

            case R.id.container_copy:
                mListener.onNodeCopy();
                break;

            case R.id.container_open_with:
                mListener.onNodeOpenWith();
                break;

            case R.id.container_save_to:
                mListener.onNodeSaveTo();
                break;

            case R.id.container_delete:
                mListener.onNodeDelete();
                break;

            default:
                dismiss = false;
                break;
        }

        // Dismiss the dialog
        if (dismiss) {
            dismiss();
        }
    }

    /**
     * Interface to return values and actions from the more dialog.
     */
    public interface MoreDialogListener {
        /**
         * Return callback if the info region in the dialog header was clicked.
         */
        void onNodeShowInfo();

        /**
         * Return callback if the create download share option was clicked.
         */
        void onNodeCreateDownloadShare();

        /**
         * Return callback if the create upload share option was clicked.
         */
        void onNodeCreateUploadShare();

        /**
         * Return callback if the mark as favorite option was clicked.
         *
         * @param isFavorite Is set as favorite.
         */
        void onNodeMarkFavorite(boolean isFavorite);

        /**
         * Return callback if the edit option was clicked.
         */
        void onNodeEdit();

        /**
         * Return callback if the move option was clicked.
         */
        void onNodeMove();

        /**
         * Return callback if the copy option was clicked.
         */
        void onNodeCopy();

        /**
         * Return callback if the open with option was clicked.
         */
        void onNodeOpenWith();

        /**
         * Return callback if the save to option was clicked.
         */
        void onNodeSaveTo();

        /**
         * Return callback if the delete option was clicked.
         */
        void onNodeDelete();
    }
}
