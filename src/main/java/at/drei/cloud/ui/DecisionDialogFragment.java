/*
 * Two-button question dialog whose title, message and button labels are string resource ids kept
 * in the fragment arguments, so they survive recreation. The hosting activity receives the answer
 * together with this fragment's tag, which lets one activity tell several such dialogs apart. A
 * cancel counts as a negative answer.
 */
package at.drei.cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * {@link androidx.fragment.app.DialogFragment} which shows a dialog with title, description text and negative/positive buttons.
 * <p>
 * User decisions can be received by implementation of {@link DecisionDialogListener}.
 * </p>
 */
public class DecisionDialogFragment extends BaseDialogFragment {

    private static final String BUNDLE_KEY_CANCELABLE = "cancelable";
    private static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
    private static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";
    private static final String BUNDLE_KEY_POS_BUTTON_TEXT_ID = "pos_button_text_id";
    private static final String BUNDLE_KEY_NEG_BUTTON_TEXT_ID = "neg_button_text_id";

    private DecisionDialogListener mListener;

    public interface DecisionDialogListener {
        void onDecisionDialogPositive(String tag);
        void onDecisionDialogNegative(String tag);
    }

    /**
     * Short form for a dialog that is cancelable.
     */
    public static DecisionDialogFragment newInstance(int titleTextId, int messageTextId, int posButtonTextId, int negButtonTextId) {
        return DecisionDialogFragment.newInstance(true, titleTextId, messageTextId, posButtonTextId, negButtonTextId);
    }

    public static DecisionDialogFragment newInstance(boolean cancelable, int titleTextId, int messageTextId, int posButtonTextId, int negButtonTextId) {
        Bundle args = new Bundle();
        // Only ids and a flag are stored, so the texts are resolved from resources each time
        // onCreateDialog runs.
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        args.putInt(BUNDLE_KEY_POS_BUTTON_TEXT_ID, posButtonTextId);
        args.putInt(BUNDLE_KEY_NEG_BUTTON_TEXT_ID, negButtonTextId);

        DecisionDialogFragment dialog = new DecisionDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // Only the hosting activity is used as listener, unlike the error and info dialogs,
            // which prefer a parent fragment.
            mListener = (DecisionDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + DecisionDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // newInstance stores every key, so these defaults only apply to arguments built some other
        // way.
        boolean cancelable = arguments.getBoolean(BUNDLE_KEY_CANCELABLE, true);
        int titleTextId = arguments.getInt(BUNDLE_KEY_TITLE_TEXT_ID, 0);
        int messageTextId = arguments.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID, 0);
        int posButtonTextId = arguments.getInt(BUNDLE_KEY_POS_BUTTON_TEXT_ID, 0);
        int negButtonTextId = arguments.getInt(BUNDLE_KEY_NEG_BUTTON_TEXT_ID, 0);

        return new AlertDialog.Builder(getContext()).setTitle(titleTextId)
                .setMessage(messageTextId)
                .setCancelable(cancelable)
                .setPositiveButton(posButtonTextId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click dismisses the dialog without cancelling it, so onCancel
                        // does not also fire and the listener gets exactly one call.
                        mListener.onDecisionDialogPositive(getFragmentTag());
                    }
                })
                .setNegativeButton(negButtonTextId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDecisionDialogNegative(getFragmentTag());
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Back press or a tap outside counts as a negative answer, so the listener sees the same
        // call as for the negative button.
        mListener.onDecisionDialogNegative(getFragmentTag());
    }

    /**
     * Falls back to an empty string so listeners never receive a null tag when the dialog was
     * shown without one.
     */
    private String getFragmentTag() {
        String tag = getTag();
        return tag == null ? "" : tag;
    }
}
