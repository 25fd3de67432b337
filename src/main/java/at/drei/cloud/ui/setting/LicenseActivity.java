/*
 * Shows a screen with a toolbar and the license text, coloured by the app's branding. onCreate
 * gets the branding helper from the application and builds the views. onStart then uses both the
 * helper and mToolbar to colour the status bar and toolbar, so it relies on onCreate having set
 * those fields first.
 */
package at.drei.cloud.ui.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.ui.applock.AppLockSecuredActivity;
import at.drei.cloud.util.UiUtils;

/**
 * Shows the licenses of the software libraries the app uses (text resource software_licenses).
 */
public class LicenseActivity extends AppLockSecuredActivity {

    private BrandingHelper mBrandingHelper;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DreiCloudApplication application = (DreiCloudApplication) getApplication();
        // The cast only works while the manifest names DreiCloudApplication as the application
        // class; otherwise it throws ClassCastException before any view is built.
        mBrandingHelper = application.getBrandingHelper();

        setContentView(R.layout.activity_license);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.activity_title_software_licenses);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The layout turns the license URLs in the text into links.
        TextView licensesView = findViewById(R.id.view_licenses);
        licensesView.setText(R.string.software_licenses);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These colours are applied in onStart, not onCreate, so they are set again each time the
        // screen comes back to the foreground.
        setStatusBarColor();
        setToolBarColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setStatusBarColor() {
        int statusBarColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarColor);
    }

    private void setToolBarColor() {
        int toolBarColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, toolBarColor);

        int iconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, iconTextColor);
    }
}
