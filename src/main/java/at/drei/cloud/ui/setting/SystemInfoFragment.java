/*
 * Displays read-only system details as the summaries of entries in a preference screen. The values
 * come from the hosting SystemInfoActivity's getters and are refilled every time the fragment
 * starts. The app version entry also counts taps, and every fifth tap shows a centered toast
 * containing text decoded from a constant.
 */
package at.drei.cloud.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import at.drei.cloud.R;
import at.drei.cloud.util.EncodingUtils;

public class SystemInfoFragment extends PreferenceFragment
{
	private static final String KEY_USERNAME = "username";
	private static final String KEY_SERVER_NAME = "server_name";
	private static final String KEY_SERVER_VERSION = "server_version";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_ANDROID_VERSION = "android_version";
	private static final String KEY_DEVICE_NAME = "device_name";
	private static final String KEY_NETWORK_TYPE = "network_type";

	private static final String APP_INFO = "RGV2ZWxvcGVkIHVudGlsIHY1LjEyLjAKYnkgTWF0dGhpYXMgS2VsbG5ob2ZlciAK8J+Ri/CfmI4=";
	/**
	 * Number of taps on the app version entry needed to show the toast.
	 */
	private static final int APP_INFO_CLICK_CNT = 5;

	private SystemInfoActivity mActivity;
	/**
	 * Kept only in memory, so it starts again from zero when the fragment is recreated.
	 */
	private int mClickCnt = 0;

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);

		try
		{
			// Any other host causes this exception, with the required class named in the message.
			mActivity = (SystemInfoActivity) activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException (activity.toString () + " must implement " + SystemInfoActivity.class.getName ());
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		addPreferencesFromResource (R.xml.system_info);

		// The preference tree has to be inflated first, because init looks up the app version
		// entry by key.
		init ();
	}

	@Override
	public void onStart ()
	{
		super.onStart ();

		// Runs on each start, not once in onCreate, so changing values such as the network type
		// are refreshed when the user comes back to the screen.
		fillSystemInfo ();
	}

	@Override
	public void onDetach ()
	{
		super.onDetach ();
		mActivity = null;
	}

	private void init ()
	{
		Preference systemInfo = findPreference (KEY_APP_VERSION);
		systemInfo.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mClickCnt++;

				// Example: taps one to four only increase the count; the fifth shows the toast and
				// resets the count to zero, so the tenth tap shows it again.
				if (mClickCnt == APP_INFO_CLICK_CNT)
				{
					showToast (EncodingUtils.decodeBase64String (APP_INFO));
					mClickCnt = 0;
				}

				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	private void fillSystemInfo ()
	{
		setPreferenceSummary (KEY_USERNAME, mActivity.getUsername ());
		setPreferenceSummary (KEY_SERVER_NAME, mActivity.getServerName ());
		setPreferenceSummary (KEY_SERVER_VERSION, mActivity.getServerVersion ());
		setPreferenceSummary (KEY_APP_VERSION, mActivity.getAppVersion ());
		setPreferenceSummary (KEY_ANDROID_VERSION, mActivity.getAndroidVersion ());
		setPreferenceSummary (KEY_DEVICE_NAME, mActivity.getDeviceName ());
		setPreferenceSummary (KEY_NETWORK_TYPE, mActivity.getNetworkType ());
	}

	/**
	 * Keys missing from the resource are ignored instead of causing a null dereference.
	 */
	public void setPreferenceSummary (String key, String summary)
	{
		Preference preference = findPreference (key);
		if (preference != null)
		{
			preference.setSummary (summary);
		}
	}

	private void showToast (String text)
	{
		Toast toast = Toast.makeText (mActivity, text, Toast.LENGTH_LONG);
		// The toast's message view is looked up so its text can be centered; if it is not found,
		// the toast is shown unchanged.
		TextView textView = (TextView) toast.getView ().findViewById (android.R.id.message);
		if (textView != null)
		{
			textView.setGravity (Gravity.CENTER);
		}
		toast.show ();
	}
}
