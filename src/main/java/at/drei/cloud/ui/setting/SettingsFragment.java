/*
 * Builds the app's settings screen from a preference XML resource and hides the sections that the
 * launch arguments mark as unavailable. Clicks and toggles on the remaining entries are forwarded
 * to the hosting SettingsActivity, which does the real work and pushes results back through the
 * public update and enable methods. While the fragment is resumed it listens to the backing
 * SharedPreferences and keeps checkboxes and list or text summaries in step with stored values.
 * Category header text views are tinted with the branding accent color as the list adds them.
 */
package at.drei.cloud.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Argument keys read in onCreate; a missing key or a missing arguments bundle counts as false.
	 */
	public static final String BUNDLE_KEY_APP_LOCK_ENABLED = "app_lock_enabled";
	public static final String BUNDLE_KEY_FINGERPRINT_HARDWARE_AVAILABLE = "fingerprint_hardware_available";
	public static final String BUNDLE_KEY_CAMERA_UPLOAD_ENABLED = "camera_upload_enabled";

	/**
	 * Host activity that receives every preference action; it is set in onAttach and cleared in
	 * onDetach, so the listeners assume the fragment is attached.
	 */
	private SettingsActivity mActivity;
	private DreiCloudApplication mApplication;
	private BrandingHelper mBrandingHelper;

	/**
	 * Copied from the arguments once in onCreate and used only while the preference tree is being
	 * pruned.
	 */
	private boolean mAppLockEnabled;
	private boolean mFingerprintHardwareAvailable;
	private boolean mCameraUploadEnabled;

	private ListView mListView;

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);

		try
		{
			// The cast fails for any other host, and the rethrown exception names the required
			// class instead of a bare cast error.
			mActivity = (SettingsActivity) activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException (activity.toString () + " must implement " + SettingsActivity.class.getName ());
		}

		mApplication = (DreiCloudApplication) mActivity.getApplication ();
		mBrandingHelper = mApplication.getBrandingHelper ();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		Bundle args = getArguments ();
		if (args != null)
		{
			mAppLockEnabled = args.getBoolean (BUNDLE_KEY_APP_LOCK_ENABLED, false);
			mFingerprintHardwareAvailable = args.getBoolean (BUNDLE_KEY_FINGERPRINT_HARDWARE_AVAILABLE, false);
			mCameraUploadEnabled = args.getBoolean (BUNDLE_KEY_CAMERA_UPLOAD_ENABLED, false);
		}

		// The full tree has to be inflated before the init methods run, because each one looks up
		// entries by key and would get null otherwise.
		addPreferencesFromResource (R.xml.preferences);

		// Each init method either wires listeners or removes entries, so a preference removed here
		// never appears and never receives a listener.
		initAppLockPref ();
		initCameraUploadPref ();
		initAppIconPref ();
		initCachePref ();
		initThumbnailPref ();
		initInfoPref ();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView (inflater, container, savedInstanceState);
		mListView = (ListView) rootView.findViewById (android.R.id.list);

		// Rows are tinted when the ListView adds them as children, so headers created later while
		// scrolling also get the accent color.
		mListView.setOnHierarchyChangeListener (new ListView.OnHierarchyChangeListener ()
		{
			@Override
			public void onChildViewAdded (View parent, View child)
			{
				setTitleColor (child);
			}

			@Override
			public void onChildViewRemoved (View parent, View child)
			{

			}
		});

		return rootView;
	}

	/**
	 * Example: lock enabled but no fingerprint hardware keeps the three PIN entries with their
	 * listeners and removes only the fingerprint entry. Lock disabled removes all four entries.
	 */
	private void initAppLockPref ()
	{
		PreferenceCategory category = (PreferenceCategory) findPreference ("pref_category_account");
		Preference pinCodeActivateDeactivate = findPreference ("pref_pin_code");
		Preference pinCodeChange = findPreference ("pref_pin_code_change");
		Preference fingerprintUnlock = findPreference ("pref_fingerprint_unlock");
		Preference pinCodeLockTimeout = findPreference ("pref_pin_code_lock_timeout");

		if (mAppLockEnabled)
		{
			pinCodeActivateDeactivate.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					mActivity.onPinCodeActivateDeactivate ();
					return true;
				}
			});

			pinCodeChange.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					mActivity.onPinCodeChange ();
					return true;
				}
			});

			pinCodeLockTimeout.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					mActivity.onSelectPinCodeLockTimeout ();
					return true;
				}
			});
		}
		else
		{
			category.removePreference (pinCodeActivateDeactivate);
			category.removePreference (pinCodeChange);
			category.removePreference (pinCodeLockTimeout);
		}

		// Fingerprint unlock needs both the app lock and the hardware, so either flag being false
		// removes it.
		if (!mAppLockEnabled || !mFingerprintHardwareAvailable)
		{
			category.removePreference (fingerprintUnlock);
		}
	}

	private void initCameraUploadPref ()
	{
		PreferenceCategory category = (PreferenceCategory) findPreference ("pref_category_camera_upload");
		Preference cameraUploadEnabled = findPreference ("pref_camera_upload");
		Preference cameraUploadItems = findPreference ("pref_camera_upload_items");
		Preference cameraUploadMobile = findPreference ("pref_camera_upload_mobile");
		Preference cameraUploadFolder = findPreference ("pref_camera_upload_folder_id");
		Preference cameraUploadInterval = findPreference ("pref_camera_upload_interval");

		if (mCameraUploadEnabled)
		{
			// Returning false from a change listener stops the framework from storing the new
			// value or toggling the checkbox. The activity decides, and can then call
			// updatePreference to show the outcome.
			cameraUploadEnabled.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener ()
			{
				@Override
				public boolean onPreferenceChange (Preference preference, Object value)
				{
					mActivity.onCameraUploadEnabled ((Boolean) value);
					return false;
				}
			});

			cameraUploadItems.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					mActivity.onSelectCameraUploadItems ();
					return true;
				}
			});

			cameraUploadMobile.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener ()
			{
				@Override
				public boolean onPreferenceChange (Preference preference, Object value)
				{
					mActivity.onCameraUploadMobileEnabled ((Boolean) value);
					return false;
				}
			});

			cameraUploadFolder.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					mActivity.onSelectCameraUploadFolder ();
					return true;
				}
			});

			cameraUploadInterval.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					mActivity.onSelectCameraUploadInterval ();
					return true;
				}
			});
		}
		else
		{
			// When camera upload is unavailable, the whole category is dropped from the screen,
			// not just its entries.
			getPreferenceScreen ().removePreference (category);
		}
	}

	private void initAppIconPref ()
	{
		PreferenceCategory category = (PreferenceCategory) findPreference ("pref_category_advanced");
		Preference preference = findPreference ("pref_app_icon");
		preference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mActivity.onSelectAppIcon ();
				return true;
			}
		});

		// The entry is removed from the advanced category on every call, so it never shows on this
		// screen.
		category.removePreference (preference);
	}

	private void initCachePref ()
	{
		Preference downloadCacheClear = findPreference ("pref_download_cache_clear");
		downloadCacheClear.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mActivity.onClearDownloadCache ();
				return true;
			}
		});
	}

	/**
	 * Same pattern as the camera upload toggles: the listener returns false so the activity
	 * controls whether the stored value changes.
	 */
	private void initThumbnailPref ()
	{
		final Preference downloadMobile = findPreference ("pref_thumbnail_download_mobile");
		downloadMobile.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener ()
		{
			@Override
			public boolean onPreferenceChange (Preference preference, Object value)
			{
				mActivity.onThumbnailDownloadMobileEnabled ((Boolean) value);
				return false;
			}
		});
	}

	private void initInfoPref ()
	{
		Preference systemInfo = findPreference ("pref_system_info");
		systemInfo.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mActivity.onShowSystemInfo ();
				return true;
			}
		});

		Preference imprint = findPreference ("pref_imprint");
		imprint.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mActivity.onOpenImprintUrl ();
				return true;
			}
		});

		Preference privacy = findPreference ("pref_privacy");
		privacy.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mActivity.onOpenPrivacyUrl ();
				return true;
			}
		});

		Preference softwareLicenses = findPreference ("pref_software_licenses");
		softwareLicenses.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				mActivity.onShowSoftwareLicenses ();
				return true;
			}
		});
	}

	@Override
	public void onResume ()
	{
		super.onResume ();

		// Re-syncs every checkbox and summary from storage on each resume, because values may have
		// been changed while the fragment was paused. The change listener is active only between
		// here and onPause.
		initPreferences (getPreferenceScreen ().getSharedPreferences (), getPreferenceScreen ());
		initSummary (getPreferenceScreen ());
		getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (this);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		getPreferenceScreen ().getSharedPreferences ().unregisterOnSharedPreferenceChangeListener (this);
	}

	@Override
	public void onDetach ()
	{
		super.onDetach ();
		mActivity = null;
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		// findPreference may return null for keys that are not on this screen; the helpers'
		// instanceof checks then do nothing.
		updatePreference (sharedPreferences, findPreference (key));
		updateSummary (findPreference (key));
	}

	/**
	 * Walks the tree depth first, descending through categories and screens, and applies
	 * updatePreference to each leaf.
	 */
	private static void initPreferences (SharedPreferences sharedPreferences, Preference preference)
	{
		if (preference instanceof PreferenceGroup)
		{
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for (int i = 0; i < preferenceGroup.getPreferenceCount (); i++)
			{
				initPreferences (sharedPreferences, preferenceGroup.getPreference (i));
			}
		}
		else
		{
			updatePreference (sharedPreferences, preference);
		}
	}

	private static void updatePreference (SharedPreferences sharedPreferences, Preference preference)
	{
		if (preference instanceof CheckBoxPreference)
		{
			// A key with no stored value reads as false, so the checkbox is shown unchecked.
			boolean value = sharedPreferences.getBoolean (preference.getKey (), false);
			((CheckBoxPreference) preference).setChecked (value);
		}
	}

	/**
	 * Same traversal as initPreferences, but for summaries.
	 */
	private static void initSummary (Preference preference)
	{
		if (preference instanceof PreferenceGroup)
		{
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for (int i = 0; i < preferenceGroup.getPreferenceCount (); i++)
			{
				initSummary (preferenceGroup.getPreference (i));
			}
		}
		else
		{
			updateSummary (preference);
		}
	}

	private static void updateSummary (Preference preference)
	{
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			// getEntry gives the visible label of the stored value, not the value itself; other
			// preference types keep their static summary.
			preference.setSummary (listPreference.getEntry ());
		}
		else if (preference instanceof EditTextPreference)
		{
			EditTextPreference editTextPreference = (EditTextPreference) preference;
			preference.setSummary (editTextPreference.getText ());
		}
	}

	/**
	 * Public hooks for the activity: each one looks up the key and does nothing when that entry
	 * was removed or does not exist.
	 */
	public void enablePreference (String key, boolean enable)
	{
		Preference preference = findPreference (key);
		if (preference != null)
		{
			preference.setEnabled (enable);
		}
	}

	public void updatePreference (String key, boolean value)
	{
		// The key must belong to a checkbox entry, because the lookup result is cast before the
		// null check.
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference (key);
		if (checkBoxPreference != null)
		{
			checkBoxPreference.setChecked (value);
		}
	}

	public void updatePreferenceTitle (String key, String title)
	{
		Preference preference = findPreference (key);
		if (preference != null)
		{
			preference.setTitle (title);
		}
	}

	public void updatePreferenceSummary (String key, String summary)
	{
		Preference preference = findPreference (key);
		if (preference != null)
		{
			preference.setSummary (summary);
		}
	}

	private void setTitleColors ()
	{
		int accentColor = mBrandingHelper.getAccentColor ();
		for (int i = 0; i < mListView.getChildCount (); i++)
		{
			View view = mListView.getChildAt (i);
			if (view instanceof AppCompatTextView)
			{
				AppCompatTextView textView = (AppCompatTextView) view;
				textView.setTextColor (accentColor);
			}
		}
	}

	/**
	 * Only AppCompatTextView rows are recolored; ordinary preference rows keep their theme color.
	 */
	private void setTitleColor (View view)
	{
		int accentColor = mBrandingHelper.getAccentColor ();
		if (view instanceof AppCompatTextView)
		{
			AppCompatTextView textView = (AppCompatTextView) view;
			textView.setTextColor (accentColor);
		}
	}
}
