/*
 * Shows a read-only details dialog for one node. newInstance copies the node's fields into the
 * argument bundle, and onCreateDialog reads them back, turns the two timestamps into Date values
 * and fills the dialog_node_details layout with them. Timestamps are parsed in UTC with one
 * pattern and shown in the device's time zone and locale with another. The file classification row
 * is made visible only for nodes of type "file", and the notes row only when notes are non-null.
 */
package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.ui.BaseDialogFragment;
import at.drei.cloud.util.BrandingUtils;
import at.drei.cloud.util.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Dialog to display detailed information about a node data item.
 */
public class NodeDetailsDialogFragment extends BaseDialogFragment {
    /* Bundle keys */
    // The type of the node
    private static final String BUNDLE_KEY_TYPE = "type";
    // The name of the node
    private static final String BUNDLE_KEY_NAME = "name";
    // The extension of the node
    private static final String BUNDLE_KEY_EXTENSION = "extension";
    // Node path
    private static final String BUNDLE_KEY_PATH = "path";
    // Node size
    private static final String BUNDLE_KEY_SIZE = "size";
    // Node file class
    private static final String BUNDLE_KEY_FILE_CLASS = "file_class";
    // Node created at
    private static final String BUNDLE_KEY_CREATED_AT = "created_at";
    // Node created by
    private static final String BUNDLE_KEY_CREATED_BY = "created_by";
    // Node changed at
    private static final String BUNDLE_KEY_CHANGED_AT = "changed_at";
    // Node changed by
    private static final String BUNDLE_KEY_CHANGED_BY = "changed_by";
    // Node notes
    private static final String BUNDLE_KEY_NOTES = "notes";

    // Date parser (UTC) and formatter (local time zone)
    private final SimpleDateFormat mDatePars;
    /**
     * Both formatters belong to the instance, so each dialog has its own pair and none is shared
     * between fragments.
     */
    private final SimpleDateFormat mDateForm;

    {
        // The pattern has no zone field and stops at seconds; DateFormat.parse(String) needs only
        // a matching prefix, so any text after the seconds is ignored rather than causing a
        // failure.
        mDatePars = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // Without UTC here the string would be read as device-local time, and the local conversion
        // in mDateForm would then have no effect.
        mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The same instant is shown shifted by the local offset: a UTC value of 12:00 appears as
        // 13:00 in a zone one hour ahead.
        mDateForm = new SimpleDateFormat("d. MMM yyyy, HH:mm", Locale.getDefault());
        mDateForm.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Creates a new instance for the node details dialog.
     *
     * @param nodeData The node data item of the node to display the details for.
     * @return New instance of NodeDetailsDialogFragment.
     */
    public static NodeDetailsDialogFragment newInstance(NodeData nodeData) {
        // Arguments
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_TYPE, nodeData.getType());
        arguments.putString(BUNDLE_KEY_NAME, nodeData.getName());
        arguments.putString(BUNDLE_KEY_EXTENSION, nodeData.getExtension());
        arguments.putString(BUNDLE_KEY_PATH, nodeData.getParentPath());
        arguments.putLong(BUNDLE_KEY_SIZE, nodeData.getSize());
        // A Bundle int cannot hold null, so a missing classification is stored as 0, and that 0 is
        // what is later passed to the BrandingUtils lookups.
        arguments.putInt(BUNDLE_KEY_FILE_CLASS,
                nodeData.getClassification() != null ? nodeData.getClassification() : 0);
        arguments.putString(BUNDLE_KEY_CREATED_AT, nodeData.getCreatedAt());
        arguments.putString(BUNDLE_KEY_CREATED_BY, nodeData.getCreatedBy());
        arguments.putString(BUNDLE_KEY_CHANGED_AT, nodeData.getChangedAt());
        arguments.putString(BUNDLE_KEY_CHANGED_BY, nodeData.getChangedBy());
        arguments.putString(BUNDLE_KEY_NOTES, nodeData.getNotes());

        // Build
        NodeDetailsDialogFragment newDialog = new NodeDetailsDialogFragment();
        // Passing values through arguments rather than fields lets the framework restore them when
        // it recreates the fragment with its no-argument constructor.
        newDialog.setArguments(arguments);

        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments
        Bundle arguments = getArguments();
        // Only reached if the fragment was created without newInstance.
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        String type = arguments.getString(BUNDLE_KEY_TYPE);
        String name = arguments.getString(BUNDLE_KEY_NAME);
        String extension = arguments.getString(BUNDLE_KEY_EXTENSION);
        // A non-null extension is appended after a dot: name "report" with extension "pdf" shows
        // as "report.pdf", while a room or folder with a null extension keeps its plain name.
        if (extension != null) {
            name += "." + extension;
        }
        long size = arguments.getLong(BUNDLE_KEY_SIZE);
        String path = arguments.getString(BUNDLE_KEY_PATH);
        Date createdAt;
        // Catching Exception covers both a ParseException for malformed text and the
        // NullPointerException raised when the stored string is null.
        try {
            createdAt = mDatePars.parse(arguments.getString(BUNDLE_KEY_CREATED_AT));
        } catch (Exception e) {
            // The fallback is the epoch instant, which is then formatted in the local zone rather
            // than leaving the field blank.
            createdAt = new Date(0);
        }
        Date changedAt;
        try {
            changedAt = mDatePars.parse(arguments.getString(BUNDLE_KEY_CHANGED_AT));
        } catch (Exception e) {
            changedAt = new Date(0);
        }
        String createdBy = arguments.getString(BUNDLE_KEY_CREATED_BY);
        String changedBy = arguments.getString(BUNDLE_KEY_CHANGED_BY);
        int fileClass = arguments.getInt(BUNDLE_KEY_FILE_CLASS);
        String notes = arguments.getString(BUNDLE_KEY_NOTES);

        // Build view
        ScrollView view = (ScrollView) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_node_details, null);

        TextView nameView = view.findViewById(R.id.view_name_content);
        TextView sizeView = view.findViewById(R.id.view_size_content);
        TextView pathView = view.findViewById(R.id.view_path_content);
        LinearLayout containerFileClass = view.findViewById(R.id.container_file_class);
        ImageView iconFileClass = view.findViewById(R.id.image_file_class_content);
        TextView viewFileClass = view.findViewById(R.id.view_file_class_content);
        TextView createdAtView = view.findViewById(R.id.view_created_at_content);
        TextView createdByView = view.findViewById(R.id.view_created_by_content);
        TextView changedAtView = view.findViewById(R.id.view_changed_at_content);
        TextView changedByView = view.findViewById(R.id.view_changed_by_content);
        LinearLayout containerNotes = view.findViewById(R.id.container_notes);
        TextView notesView = view.findViewById(R.id.view_notes_content);

        nameView.setText(name);
        sizeView.setText(FormatUtils.createReadableByteCountString(size));
        pathView.setText(path);
        // Objects.equals tolerates a null type; for any other type the row keeps the visibility
        // set in the layout.
        if (Objects.equals(type, "file")) {
            containerFileClass.setVisibility(View.VISIBLE);
            iconFileClass.setImageResource(BrandingUtils.getClassDrawableId(fileClass));
            viewFileClass.setText(BrandingUtils.getClassTextId(fileClass));
        }
        createdAtView.setText(mDateForm.format(createdAt));
        createdByView.setText(createdBy);
        changedAtView.setText(mDateForm.format(changedAt));
        changedByView.setText(changedBy);
        // An empty but non-null notes string still makes the notes row visible, just with no text.
        if (notes != null) {
            containerNotes.setVisibility(View.VISIBLE);
            notesView.setText(notes);
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_details)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do since click automatically dismisses the dialog
                    }
                })
                .create();
    }

    /**
     * Only delegates; every value the dialog shows is rebuilt from the arguments bundle, so no
     * extra state is saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
