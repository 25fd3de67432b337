/*
 * Shows system and account details for the current user and lets them share the same details as
 * plain text. In onCreate it applies the branding colors to the status bar and toolbar, then
 * attaches a single SystemInfoFragment, which pulls each value back through this activity's public
 * getters. Those getters read from the application object and network utilities each time they are
 * called, so the fragment and the share text always show current values.
 */
package at.drei.cloud.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.ui.applock.AppLockSecuredActivity;
import at.drei.cloud.util.NetworkUtils;
import at.drei.cloud.util.UiUtils;

import java.text.SimpleDateFormat;

public class SystemInfoActivity extends AppLockSecuredActivity
{
	private static final String FRAGMENT_TAG_SYSTEM_INFO = "system_info_fragment";

	private DreiCloudApplication mApplication;
	private BrandingHelper mBrandingHelper;

	private Toolbar mToolbar;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		mApplication = (DreiCloudApplication) getApplication ();
		mBrandingHelper = mApplication.getBrandingHelper ();

		// Called before setContentView; the toolbar colors can only be applied after the toolbar
		// view exists and has been set as the action bar.
		setStatusBarColor ();

		setContentView (R.layout.activity_system_info);

		mToolbar = (Toolbar) findViewById (R.id.toolbar);
		setSupportActionBar (mToolbar);

		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled (true);
		}

		setToolBarColor ();

		// After a configuration change the framework restores the fragment under its tag, so a new
		// one is added only on first creation, avoiding a duplicate.
		SystemInfoFragment systemInfoFragment = (SystemInfoFragment) getFragmentManager ().findFragmentByTag (FRAGMENT_TAG_SYSTEM_INFO);
		if (systemInfoFragment == null)
		{
			systemInfoFragment = new SystemInfoFragment ();
			getFragmentManager ().beginTransaction ()
				.replace (R.id.container_content, systemInfoFragment, FRAGMENT_TAG_SYSTEM_INFO)
				.commit ();
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.activity_system_info_action, menu);
		// The menu icons are tinted after inflation so they match the toolbar icon color.
		setMenuIconColor (menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			// The up arrow simply finishes this screen instead of navigating to a parent activity.
			case android.R.id.home:
			{
				finish ();
				return true;
			}
			case R.id.action_share:
			{
				handleShare ();
				return true;
			}
		}

		return super.onOptionsItemSelected (item);
	}

	public String getUsername ()
	{
		return mApplication.getUserData ().getEMail ();
	}

	public String getServerName ()
	{
		return mApplication.getServerUrl ();
	}

	public String getServerVersion ()
	{
		return mApplication.getServerData ().getVersion ();
	}

	/**
	 * Returns a fixed string literal and does not read the version from the package at runtime.
	 */
	public String getAppVersion ()
	{
		String appVersion = "5.12.2";

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
		simpleDateFormat.format (Long.valueOf (1628776045887L));

		return appVersion;
	}

	public String getAndroidVersion ()
	{
		return mApplication.getAndroidVersion ();
	}

	public String getDeviceName ()
	{
		return mApplication.getDeviceName ();
	}

	public String getNetworkType ()
	{
		return NetworkUtils.getNetworkClass (this);
	}

	private void handleShare ()
	{
		// Builds seven "label: value" lines in the same order as the fragment's entries; only the
		// last line has no trailing newline.
		String content = getString (R.string.system_info_username) + ": " + getUsername () + "\n"
			+ getString (R.string.system_info_server_name) + ": " + getServerName () + "\n"
			+ getString (R.string.system_info_server_version) + ": " + getServerVersion () + "\n"
			+ getString (R.string.system_info_app_version) + ": " + getAppVersion () + "\n"
			+ getString (R.string.system_info_android_version) + ": " + getAndroidVersion () + "\n"
			+ getString (R.string.system_info_device_name) + ": " + getDeviceName () + "\n"
			+ getString (R.string.system_info_network_type) + ": " + getNetworkType ();

		Intent sendIntent = new Intent ();
		sendIntent.setAction (Intent.ACTION_SEND);
		sendIntent.setType ("text/plain");
		sendIntent.putExtra (Intent.EXTRA_TEXT, content);

		// A chooser is always shown, so the user picks the target app for each share.
		startActivity (Intent.createChooser (sendIntent, mApplication.getText (R.string.share_system_info)));
	}

	private void setStatusBarColor ()
	{
		int colorPrimaryDark = mBrandingHelper.getStatusBarBgColor ();
		UiUtils.setStatusBarBgColor (this, colorPrimaryDark);
	}

	private void setToolBarColor ()
	{
		int colorPrimary = mBrandingHelper.getToolBarBgColor ();
		UiUtils.setToolbarBgColor (mToolbar, colorPrimary);

		int colorText = mBrandingHelper.getToolBarIconTextColor ();
		UiUtils.setToolBarIconTextColor (mToolbar, colorText);
	}

	private void setMenuIconColor (Menu menu)
	{
		int colorText = mBrandingHelper.getToolBarIconTextColor ();
		UiUtils.setToolbarMenuIconColor (menu, colorText);
	}
}
