/*
 * Bottom sheet listing create and upload actions, each forwarded to the host activity. newInstance
 * stores in the fragment arguments whether the create-room row is shown. onCreateView reads that
 * flag, casts the activity to CreateDialogListener, inflates the layout, routes all six rows to
 * onClick and hides the room row when the flag is false. onClick maps the tapped row's id to one
 * listener method and then dismisses the sheet.
 */
package at.drei.cloud.ui.directory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.drei.cloud.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Creates a dialog with list of items to create.
 *
 * Use the {@link #newInstance(boolean)} factory method to create a new dialog.
 */
public class CreateDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Key written by newInstance and read back in onCreateView.
     */
    private static final String BUNDLE_KEY_SHOW_CREATE_ROOM_ACTION = "show_create_room_action";

    /**
     * Must be implemented by the host activity; each method matches one row of the sheet.
     */
    public interface CreateDialogListener {
        void onCreateRoom();
        void onCreateFolder();
        void onTakePhoto();
        void onUploadFile();
        void onUploadPhoto();
        void onUploadVideo();
    }

    private CreateDialogListener mListener;

    /**
     * Arguments survive when the system re-creates the fragment with its no-argument constructor,
     * so the flag is stored there rather than in a field.
     */
    public static CreateDialogFragment newInstance(boolean showCreateRoomAction) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_SHOW_CREATE_ROOM_ACTION, showCreateRoomAction);

        CreateDialogFragment fragment = new CreateDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle arguments = getArguments();

        // Reached when the fragment was constructed without newInstance.
        if(arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        boolean showCreateRoomAction = arguments.getBoolean(BUNDLE_KEY_SHOW_CREATE_ROOM_ACTION);

        try {
            mListener = (CreateDialogListener) getActivity();
        } catch (ClassCastException e) {
            // Rethrows the failed cast with a message naming the activity that lacks the
            // interface.
            throw new ClassCastException(getActivity().toString() + " must implement " + CreateDialogListener.class.getName() + "!");
        }

        View root = inflater.inflate(R.layout.dialog_create, container);

        View roomView = root.findViewById(R.id.container_create_room);
        roomView.setOnClickListener(this);
        root.findViewById(R.id.container_create_folder).setOnClickListener(this);
        root.findViewById(R.id.container_upload_file).setOnClickListener(this);
        root.findViewById(R.id.container_upload_photo).setOnClickListener(this);
        root.findViewById(R.id.container_upload_video).setOnClickListener(this);
        root.findViewById(R.id.container_use_camera).setOnClickListener(this);

        // GONE removes the row and its space; its click listener stays set but cannot be reached.
        if(!showCreateRoomAction) {
            roomView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    @SuppressWarnings("Annotator")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container_create_room:
                mListener.onCreateRoom();
                break;
            case R.id.container_create_folder:
                mListener.onCreateFolder();
                break;
            case R.id.container_upload_file:
                mListener.onUploadFile();
                break;
            case R.id.container_upload_photo:
                mListener.onUploadPhoto();
                break;
            case R.id.container_upload_video:
                mListener.onUploadVideo();
                break;
            case R.id.container_use_camera:
                mListener.onTakePhoto();
                break;
        }

        // Runs after every click, including an id that matches no case.
        dismiss();
    }
}
