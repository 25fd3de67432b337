/*
 * Provides the shared base for the create-share screens. It reads the password-required flag and
 * the first expiry date from its arguments, lets a subclass inflate the layout, and then wires
 * each common option row so that a tap goes to the presenter. The presenter, taken from the
 * hosting CreateShareActivity, owns the option values and calls the public update methods back to
 * redraw them. onAttach must run before onCreate so that mActivity is set, and onCreateView must
 * run before any update method, because those methods use views found there. Only whether the
 * advanced section is expanded is kept across recreation.
 */
package at.drei.cloud.ui.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class CreateShareFragment extends Fragment {
    private static final String STATE_ADVANCED_SHOWN = "advanced_shown";

    public static final String BUNDLE_KEY_IS_PASSWORD_REQUIRED = "is_password_required";
    public static final String BUNDLE_KEY_EXPIRE_DATE = "expire_date";

    protected CreateShareContract.Presenter mPresenter;
    protected CreateShareActivity mActivity;
    protected BrandingHelper mBrandingHelper;

    /**
     * Only selects which password title text is shown; the presenter enforces the actual rule.
     */
    private boolean mIsPasswordRequired;
    private boolean mIsAdvancedShown = false;
    /**
     * The initial date from the arguments, written to the view only on first creation; null means
     * no expiry and shows the "not set" text.
     */
    private Calendar mExpireDate;
    /**
     * Pattern gives an unpadded day, a dot, the abbreviated month name in the device locale and a
     * four-digit year.
     */
    private SimpleDateFormat mDateForm = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());

    private TextView mExpireDateView;
    private TextView mPasswordView;
    private Button mShowAdvancedButton;
    private ViewGroup mAdvancedContainer;
    private CheckBox mNotifyCreatorView;
    protected TextView mLimitCountView;
    private TextView mNoteView;

    public CreateShareFragment() {
        // Formats in the device time zone, which is the same zone Calendar.getInstance uses, so
        // the shown day matches the chosen calendar day.
        mDateForm.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast checks that the host is CreateShareActivity; a failure is rethrown with a
        // message naming the required class, so a wrong host fails at attach time and not at first
        // use.
        try {
            mActivity = (CreateShareActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                context.toString() + " must implement " + CreateShareActivity.class.getName()
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on onAttach having stored the activity, and on the activity having created its
        // presenter before this fragment's onCreate.
        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to false, which selects the plain password title.
            mIsPasswordRequired = bundle.getBoolean(BUNDLE_KEY_IS_PASSWORD_REQUIRED, false);
            // Stays null when the key is absent, which leaves the expiry shown as not set.
            mExpireDate = (Calendar) bundle.getSerializable(BUNDLE_KEY_EXPIRE_DATE);
        }

        if (savedInstanceState != null) {
            // Must be restored before onCreateView, because the init methods read it to set the
            // initial visibility of the button and the container.
            mIsAdvancedShown = savedInstanceState.getBoolean(STATE_ADVANCED_SHOWN);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The subclass inflates and returns the root first, and the base then looks up its common
        // ids in that same tree. A layout lacking any of those ids makes the later findViewById
        // return null and the init call fail.
        View rootView = onCreateViewInternally(inflater, container, savedInstanceState);
        // Without this flag, onCreateOptionsMenu is never called and the done action never
        // appears.
        setHasOptionsMenu(true);

        // COMMON
        initExpireDateViews(rootView);
        initPasswordViews(rootView);

        // ADVANCED
        initShowAdvancedView(rootView);
        initAdvancedView(rootView);
        initNotifyCreatorViews(rootView);
        initLimitCountViews(rootView);
        initNoteViews(rootView);

        // The date from the arguments is written only on first creation; after recreation this
        // call is skipped, so the date text is left to other updates.
        if (savedInstanceState == null) {
            updateExpirationDateViews(mExpireDate);
        }
        return rootView;
    }

    /**
     * Subclass hook: it must inflate, set up its own rows and return a root that also contains
     * every common view id used here.
     */
    protected abstract View onCreateViewInternally(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    );

    /**
     * View initialization
     */
    private void initShowAdvancedView(View rootView) {
        mShowAdvancedButton = (Button) rootView.findViewById(
            R.id.button_show_advanced
        );
        mShowAdvancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The presenter decides and calls back showAdvanced; tapping does not change any
                // visibility directly.
                mPresenter.handleShowAdvanced();
            }
        });
        // The button and the container always get opposite visibility, so exactly one of them is
        // shown.
        mShowAdvancedButton.setVisibility(mIsAdvancedShown ? View.GONE : View.VISIBLE);
    }

    private void initAdvancedView(View rootView) {
        mAdvancedContainer = (ViewGroup) rootView.findViewById(
            R.id.container_advanced
        );
        mAdvancedContainer.setVisibility(mIsAdvancedShown ? View.VISIBLE : View.GONE);
    }

    private void initExpireDateViews(View rootView) {
        mExpireDateView = (TextView) rootView.findViewById(
            R.id.view_expire_date_value
        );
        ImageView clearDateButton = (ImageView) rootView.findViewById(
            R.id.button_remove_expire_date
        );
        clearDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The presenter sets its date to null and asks the view to redraw, which ends in
                // the "not set" text.
                mPresenter.handleClearExpireDate();
            }
        });
        ViewGroup container = (RelativeLayout) rootView.findViewById(
            R.id.container_expire_date
        );
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.handleShowExpireDateDialog();
            }
        });
    }

    private void initPasswordViews(View rootView) {
        TextView title = (TextView) rootView.findViewById(R.id.view_password_title);
        // The title alone signals the requirement; the value row behaves the same in both cases.
        title.setText(mIsPasswordRequired ?
            getString(R.string.shares_create_option_title_password_required)
            : getString(R.string.shares_create_option_title_password)
        );

        mPasswordView = (TextView) rootView.findViewById(
            R.id.view_password_value
        );
        ImageView clearButton = (ImageView) rootView.findViewById(
            R.id.button_remove_password
        );
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.handleClearPassword();
            }
        });
        ViewGroup container = (RelativeLayout) rootView.findViewById(
            R.id.container_password
        );
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The presenter opens the password screen for a result and updates the view when a
                // password comes back.
                mPresenter.handleShowPasswordActivity();
            }
        });
    }

    private void initNotifyCreatorViews(View rootView) {
        mNotifyCreatorView = (CheckBox) rootView.findViewById(
            R.id.view_notify_creator_value
        );
        ViewGroup container = (RelativeLayout) rootView.findViewById(
            R.id.container_notify_creator
        );
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The container is tapped, not the checkbox, so the inverse of the current state
                // is sent. The box changes only when the presenter calls updateNotifyCreatorViews
                // back.
                mPresenter.handleSetNotifyCreator(!mNotifyCreatorView.isChecked());
            }
        });
    }

    private void initLimitCountViews(View rootView) {
        mLimitCountView = (TextView) rootView.findViewById(
            R.id.view_limit_count_value
        );

        ViewGroup container = (RelativeLayout) rootView.findViewById(
            R.id.container_limit_count
        );
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.handleShowLimitCountDialog();
            }
        });
    }

    private void initNoteViews(View rootView) {
        mNoteView = (TextView) rootView.findViewById(
            R.id.view_notes_value
        );
        ViewGroup container = (RelativeLayout) rootView.findViewById(
            R.id.container_notes
        );
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.handleShowNoteDialog();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because getView() is only non-null after onCreateView has returned.
        setCategoryColor();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the expanded flag is saved here; the option values are saved by the presenter.
        outState.putBoolean(STATE_ADVANCED_SHOWN, mIsAdvancedShown);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_shares_action, menu);
        // Icons are tinted after inflation so they match the branding toolbar text color.
        setMenuIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelectedInternally(item);
    }

    /**
     * Returns true when the subclass consumed the item, so the base never handles menu items
     * itself.
     */
    protected abstract boolean onOptionsItemSelectedInternally(MenuItem item);

    /**
     * A null date shows the "not set" text; any other date is formatted with mDateForm.
     */
    public void updateExpirationDateViews(Calendar date) {
        if (date == null) {
            mExpireDateView.setText(R.string.shares_option_value_not_set);
        } else {
            mExpireDateView.setText(mDateForm.format(date.getTime()));
        }
    }

    public void updatePasswordViews(String password) {
        // The password must be non-null. An empty string shows "not set", and any other value
        // shows only "set", never the password itself.
        if (password.length() == 0) {
            mPasswordView.setText(R.string.shares_option_value_not_set);
        } else {
            mPasswordView.setText(R.string.shares_option_value_set);
        }
    }

    /**
     * One-way: nothing in this class collapses the section again, and the flag set here is what
     * onSaveInstanceState stores.
     */
    public void showAdvanced() {
        mShowAdvancedButton.setVisibility(View.GONE);
        mAdvancedContainer.setVisibility(View.VISIBLE);
        mIsAdvancedShown = true;
    }

    public void updateNotifyCreatorViews(boolean isChecked) {
        mNotifyCreatorView.setChecked(isChecked);
    }

    /**
     * Each subclass words the limit for its share kind.
     */
    public abstract void updateLimitCountViews(int limitCount);

    public void updateNoteView(String note) {
        mNoteView.setText(note);
    }

    /**
     * UI
     */
    private void setMenuIconColor(Menu menu) {
        int color = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuIconColor(menu, color);
    }

    /**
     * Set branding color for all category titles
     */
    private void setCategoryColor() {
        int color = mBrandingHelper.getAccentColor();
        // getView() must be non-null, which holds because this is only called from onStart.
        TextView general = (TextView) getView().findViewById(R.id.view_category_general);
        TextView advanced = (TextView) getView().findViewById(R.id.view_category_advanced);
        UiUtils.setTextViewTextColor(general, color);
        UiUtils.setTextViewTextColor(advanced, color);
    }
}
