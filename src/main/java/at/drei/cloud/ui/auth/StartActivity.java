/*
 * Shows the start screen, with a login button, a registration link and branded images, and passes
 * user actions on to a StartPresenter. The presenter is built before super.onCreate and may leave
 * at once for the directory screen when a session already exists. Views are found once in
 * onCreate, and branding is applied again in every onStart. The presenter follows onResume and
 * onPause so that it listens to the auth service only while the screen is active. The progress
 * dialog is found again and canceled through a fixed fragment tag, and a cancel is passed to the
 * presenter as a cancel of the server version check.
 */
package at.drei.cloud.ui.auth;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.ErrorDialogFragment;
import at.drei.cloud.ui.ProgressDialogFragment;
import at.drei.cloud.util.UiUtils;

import java.io.File;

/**
 * Main view class of the Start screen. Allows the user to login, open the registration page and
 * view the ingredient logo.
 */
public class StartActivity extends AppCompatActivity
        implements
        StartContract.View,
        ProgressDialogFragment.ProgressDialogListener,
        ErrorDialogFragment.ErrorDialogListener {

    /**
     * The same tag is used to show, look up and dismiss the progress dialog, and to route its
     * cancel callback.
     */
    private final static String FRAGMENT_TAG_SERVER_PROGRESS = "server_progress_fragment";
    private final static String FRAGMENT_TAG_ERROR = "error_fragment";

    private StartContract.Presenter mPresenter;

    private BrandingHelper mBrandingHelper;

    private Button mLoginButton;
    private ImageView mBackgroundImage;
    private ImageView mLogoImage;
    private LinearLayout mRegisterContainer;
    private TextView mRegisterText;
    private TextView mRegisterButton;
    private ImageView mIngredientLogoImage;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter and the branding helper are set up before super.onCreate, so they already
        // exist for any code that runs during it.
        mPresenter = new StartPresenter(this);
        mPresenter.setView(this);
        mBrandingHelper = mPresenter.getBrandingHelper();
        super.onCreate(savedInstanceState);

        // When a token is stored, this starts the directory activity and finishes this one, though
        // the views below are still built.
        mPresenter.onCreate();

        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_start);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar lookup is null-checked, and the title is blanked so only the logo shows in the
        // bar.
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);

        mBackgroundImage = findViewById(R.id.image_background);
        mLogoImage = findViewById(R.id.image_logo);

        mLoginButton = findViewById(R.id.button);
        if (mLoginButton != null) {
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.handleLogin();
                }
            });
        }

        mRegisterContainer = (LinearLayout) findViewById(R.id.container_register);
        mRegisterText = (TextView) findViewById(R.id.view_register_text);
        mRegisterButton = (TextView) findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.handleOpenRegisterWebPage();
            }
        });

        mIngredientLogoImage = (ImageView) findViewById(R.id.image_ingredien_logo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Branding is applied in onStart rather than onCreate, so colors and images are refreshed
        // each time the screen becomes visible again.
        updateViews();
    }

    private void updateViews() {
        // View colors
        int startButtonBgColor = mBrandingHelper.getStartButtonBgColor();
        UiUtils.setButtonBgColor(mLoginButton, startButtonBgColor);
        int startButtonTextColor = mBrandingHelper.getStartButtonTextColor();
        UiUtils.setButtonTextColor(mLoginButton, startButtonTextColor);

        // Images
        boolean registerLinkEnabled = getResources().getBoolean(R.bool.start_register_link_enabled);
        boolean standardServerUrl = mPresenter.isStandardServerUrl();

        // Runtime branding wins over build-time branding, which wins over the default drawables.
        // Under runtime branding with a non-standard server URL, the ingredient logo is shown and
        // the register link hidden; with the standard URL, both are hidden.
        if (mBrandingHelper.hasRunTimeBranding()) {
            File backgroundImageFile = mBrandingHelper.getStartBackgroundImage();
            UiUtils.loadImage(mBackgroundImage, backgroundImageFile);

            File logoImageFile = mBrandingHelper.getStartLogoImage();
            UiUtils.loadImage(mLogoImage, logoImageFile);

            showRegisterLink(false);
            showIngredientLogo(!standardServerUrl);

        } else if (mBrandingHelper.hasBuildTimeBranding()) {
            showRegisterLink(registerLinkEnabled);
            showIngredientLogo(false);

        } else {
            Drawable backgroundImage = ContextCompat.getDrawable(this, R.drawable.start_background_p);
            UiUtils.loadImage(mBackgroundImage, backgroundImage);
            Drawable logoImage = ContextCompat.getDrawable(this, R.drawable.start_logo);
            UiUtils.loadImage(mLogoImage, logoImage);

            showRegisterLink(registerLinkEnabled);
            showIngredientLogo(false);
        }
    }

    private void showRegisterLink(boolean enabled) {
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        mRegisterContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void showIngredientLogo(boolean enabled) {
        if (enabled) {
            File ingredientLogoFile = mBrandingHelper.getStartIngredientLogoImage();
            UiUtils.loadImage(mIngredientLogoImage, ingredientLogoFile);
            mIngredientLogoImage.setVisibility(View.VISIBLE);
        } else {
            // The image is unloaded as well as hidden, so a logo loaded on an earlier onStart does
            // not linger after branding changes.
            UiUtils.unloadImage(mIngredientLogoImage);
            mIngredientLogoImage.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Terminates all activities
        finishAffinity();
    }


    @Override
    public void showProgressDialog() {
        // The dialog text comes from the start_progress resource, and the true flag is passed to
        // newInstance along with it.
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(
                getResources().getString(R.string.start_progress), true);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_SERVER_PROGRESS);
    }

    @Override
    public void hideProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ProgressDialogFragment fragment = (ProgressDialogFragment) fm
                .findFragmentByTag(FRAGMENT_TAG_SERVER_PROGRESS);
        // The dialog may already be gone, for example after a cancel, so a missing fragment is
        // simply skipped.
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void showError(int stringResId, Object... formatArgs) {

    }

    @Override
    public void showInfo(int stringResId) {

    }

    @Override
    public void showErrorDialog(int titleResId, int messageResId, Object... formatArgs) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(
                getString(titleResId), String.format(getString(messageResId), formatArgs));
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    @Override
    public void showInfoDialog(int titleResId, int messageResId) {

    }

    @Override
    public void onProgressDialogCancel(String tag) {
        // Only the server progress tag is handled; cancels from dialogs with any other tag are
        // ignored.
        switch (tag) {
            case FRAGMENT_TAG_SERVER_PROGRESS:
                mPresenter.executeCancelCheckServerVersion();
                break;
        }
    }

    @Override
    public void onErrorDialogOk(String tag) {

    }

}
