package at.drei.cloud.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

/**
 * Fragment allowing to give a Nps score.
 */
public class NpsFragment extends Fragment implements NpsView.OnScoreChangeListener {

    // Common stuff
    private at.drei.cloud.ui.feedback.NpsActivity mActivity;
    private NpsContract.Presenter mPresenter;
    private BrandingHelper mBrandingHelper;

    // UI components
    private TextView mNpsTextView;
    private NpsView mNpsView;
    private TextView mFeedbackTextView;
    private EditText mFeedbackView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws with a readable message when the host is not an NpsActivity.
        try {
            mActivity = (at.drei.cloud.ui.feedback.NpsActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    at.drei.cloud.ui.feedback.NpsActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run, so mActivity is set and its presenter can be fetched.
        super.onCreate(savedInstanceState);

        // Activity is created and given, so we're now allowed to "grep" the presenter
        mPresenter = mActivity.getPresenter();

        // Branding
        mBrandingHelper = mPresenter.getBrandingHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_nps, container, false);
        // Without this, onCreateOptionsMenu is never called and the send item never appears.
        setHasOptionsMenu(true);

        // Find UI components
        mNpsTextView = (TextView) view.findViewById(R.id.text_nps);
        mNpsView = (NpsView) view.findViewById(R.id.view_nps);

        mFeedbackTextView = (TextView) view.findViewById(R.id.text_feedback);
        mFeedbackView = (EditText) view.findViewById(R.id.view_feedback);

        // Add intro text
        String productName = mBrandingHelper.getProductName();
        // nps_intro must contain one format placeholder for the product name.
        String intro = String.format(getString(R.string.nps_intro), productName);
        mNpsTextView.setText(intro);

        // Listen on nps score changes
        mNpsView.setOnScoreChangeListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Colors are reapplied on every start. The views exist here because onCreateView runs
        // before onStart. The text follows a restored score.
        setViewColors();
        updateFeedbackText(mNpsView.getScore());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_nps_action, menu);
        // This runs again after each invalidateOptionsMenu, so the send item's enabled state
        // follows the current score.
        updateSendMenuItem(menu);
        // Style the icon
        setMenuIconColor(menu);
    }

    // ====== Menu actions ======

    // Update the enable state of the "Send" icon
    private void updateSendMenuItem(Menu menu) {

        // Send item
        MenuItem item = menu.findItem(R.id.action_nps_send);
        // A menu without the send item is left unchanged.
        if (item == null) {
            return;
        }

        // Enable only when a score is set
        item.setEnabled(mNpsView.getScore() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Returning false lets other handlers process items other than send.
        if (id != R.id.action_nps_send) {
            return false;
        }

        sendFeedback();
        return true;
    }

    /**
     * Sends the feedback.
     */
    private void sendFeedback() {
        // The score is at least 1 here, because the send item is enabled only when a score is set.
        // 0 means no score was chosen.
        int score = mNpsView.getScore();
        String feedback = mFeedbackView.getText().toString();
        mPresenter.executeSendNpsFeedback(score, feedback);
    }

    // ====== Event listeners ======

    @Override
    public void onScoreChange(int score) {

        // Invalidate, because we need to update the state of the send icon.
        mActivity.invalidateOptionsMenu();

        // Change the feedback text
        updateFeedbackText(score);
    }

    // ====== Tools ====== 

    // Update the feedback text depending on the score
    private void updateFeedbackText(int score) {

        String productName = mBrandingHelper.getProductName();

        // Get the feedback text
        String text;
        // Score 0 (none chosen) falls through to title 1.
        if (score >= 9) {               // 9 and 10 --> very good
            text = getString(R.string.nps_feedback_title_2);
        } else if (score >= 1) {        // 1 ... 8 --> suboptimal
            // nps_feedback_title_3 must contain one placeholder for the product name.
            String msg = getString(R.string.nps_feedback_title_3);
            text = String.format(msg, productName);
        } else {                        // Default
            text = getString(R.string.nps_feedback_title_1);
        }

        // Change the view text
        mFeedbackTextView.setText(text);
    }

    private void setMenuIconColor(Menu menu) {
        UiUtils.setToolbarMenuIconColor(menu, mBrandingHelper.getToolBarIconTextColor());
    }

    private void setViewColors() {
        int accentColor = mBrandingHelper.getAccentColor();
        mNpsView.setColor(accentColor);
        UiUtils.setEditTextBgColor(mFeedbackView, accentColor);
    }
}
