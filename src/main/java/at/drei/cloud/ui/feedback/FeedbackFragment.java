/*
 * Shows the feedback form: icon-and-label pairs choose a positive or negative rating, a text field
 * takes the message, and a send action in the options menu passes both to the presenter taken from
 * the hosting activity. The chosen rating is the shared state; it starts as UNKNOWN, is saved and
 * restored by name across recreation, and drives the icon tint, the heading text and whether send
 * is enabled. Each click on a rating refreshes icons and heading and invalidates the menu so the
 * send item is checked again. The presenter is read in onCreate, so the host must be the feedback
 * activity and must already have created it.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

public class FeedbackFragment extends Fragment implements View.OnClickListener {

    private static final String STATE_FEEDBACK_TYPE = "feedback_type";

    private FeedbackActivity mActivity;
    private FeedbackContract.Presenter mPresenter;

    private BrandingHelper mBrandingHelper;

    /**
     * UNKNOWN means no rating has been chosen yet, and the send action stays disabled while it
     * holds.
     */
    private DreiCloudConstants.FeedbackType mFeedbackType = DreiCloudConstants.FeedbackType.UNKNOWN;

    private TextView mFeedbackTextView;

    private ImageView mPositiveIcon;
    private ImageView mNegativeIcon;

    private EditText mFeedbackView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Any other host fails the cast, and the exception is rethrown with the host's
            // description.
            mActivity = (FeedbackActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + FeedbackActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so mActivity is set; the activity must have created its
        // presenter before this point.
        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();

        if (savedInstanceState != null) {
            // The saved string is the enum name written in onSaveInstanceState, so valueOf gives
            // back the same constant.
            mFeedbackType = DreiCloudConstants.FeedbackType.valueOf(
                    savedInstanceState.getString(STATE_FEEDBACK_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Without this, onCreateOptionsMenu is not called and the send action never appears.
        setHasOptionsMenu(true);

        mPositiveIcon = (ImageView) view.findViewById(R.id.icon_feedback_type_positive);
        mPositiveIcon.setOnClickListener(this);

        TextView positiveLabel = (TextView) view.findViewById(R.id.text_feedback_type_positive);
        positiveLabel.setOnClickListener(this);

        mNegativeIcon = (ImageView) view.findViewById(R.id.icon_feedback_type_negative);
        mNegativeIcon.setOnClickListener(this);

        TextView negativeLabel = (TextView) view.findViewById(R.id.text_feedback_type_negative);
        negativeLabel.setOnClickListener(this);

        mFeedbackTextView = (TextView) view.findViewById(R.id.text_feedback);
        mFeedbackView = (EditText) view.findViewById(R.id.view_feedback);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshing the icons and text on start shows a restored feedback type.
        updateFeedbackTypeIcons();
        updateFeedbackText();
        setViewColors();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_FEEDBACK_TYPE, mFeedbackType.name());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_feedback_action, menu);

        // Runs each time the menu is rebuilt, including after invalidateOptionsMenu in onClick, so
        // the send item follows the current rating.
        updateSendMenuItem(menu);
        setMenuIconColor(menu);
    }

    private void updateSendMenuItem(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_feedback_send);
        if (menuItem == null) {
            return;
        }

        // Enable or disable the send action, depending on the value of the feedback type.
        menuItem.setEnabled(mFeedbackType != DreiCloudConstants.FeedbackType.UNKNOWN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_feedback_send:
                sendFeedback();
                return true;
        }

        return false;
    }

    private void sendFeedback() {
        // The text is sent as typed; an empty field gives an empty string.
        mPresenter.executeSendFeedback(mFeedbackType, mFeedbackView.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // The icon and the label of a rating set the same type; a click on any other view keeps
        // the current type but still refreshes the views and menu.
        switch (view.getId()) {
            case R.id.icon_feedback_type_positive:
            case R.id.text_feedback_type_positive:
                mFeedbackType = DreiCloudConstants.FeedbackType.POSITIVE;
                break;

            case R.id.icon_feedback_type_negative:
            case R.id.text_feedback_type_negative:
                mFeedbackType = DreiCloudConstants.FeedbackType.NEGATIVE;
                break;
        }

        updateFeedbackTypeIcons();
        updateFeedbackText();

        // Cause the menu to be recreated
        mActivity.invalidateOptionsMenu();
    }

    private void updateFeedbackTypeIcons() {
        // Define the standard dark icon color.
        int darkColor = getResources().getColor(R.color.icon_color_dark);

        // Get and define the accent color.
        int accentColor = mBrandingHelper.getAccentColor();

        // Only the chosen rating is tinted with the brand accent; with no choice both icons stay
        // dark.
        if (mFeedbackType == DreiCloudConstants.FeedbackType.UNKNOWN) {
            UiUtils.setImageViewColor(mPositiveIcon, darkColor);
            UiUtils.setImageViewColor(mNegativeIcon, darkColor);
        } else if (mFeedbackType == DreiCloudConstants.FeedbackType.POSITIVE) {
            UiUtils.setImageViewColor(mPositiveIcon, accentColor);
            UiUtils.setImageViewColor(mNegativeIcon, darkColor);
        } else if (mFeedbackType == DreiCloudConstants.FeedbackType.NEGATIVE) {
            UiUtils.setImageViewColor(mPositiveIcon, darkColor);
            UiUtils.setImageViewColor(mNegativeIcon, accentColor);
        }
    }

    private void updateFeedbackText() {
        String productName = mBrandingHelper.getProductName();
        if (mFeedbackType == DreiCloudConstants.FeedbackType.UNKNOWN) {
            mFeedbackTextView.setText(R.string.feedback_feedback_title_1);
        } else if (mFeedbackType == DreiCloudConstants.FeedbackType.POSITIVE) {
            mFeedbackTextView.setText(R.string.feedback_feedback_title_2);
        } else if (mFeedbackType == DreiCloudConstants.FeedbackType.NEGATIVE) {
            // Only the negative heading is a format string, with the product name filled in.
            mFeedbackTextView.setText(String.format(getString(R.string.feedback_feedback_title_3), productName));
        }
    }

    /**
     * Get the ToolBar's Menu Icon text color's ARGB value from BrandingHelper instance
     * and set it to Menu Action Button.
     */
    private void setMenuIconColor (Menu menu) {
        int iconColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuIconColor(menu, iconColor);
    }

    private void setViewColors () {
        // Get and define the accent color.
        int accentColor = mBrandingHelper.getAccentColor();

        // The message field takes the brand accent color.
        UiUtils.setEditTextBgColor(mFeedbackView, accentColor);
    }

}
