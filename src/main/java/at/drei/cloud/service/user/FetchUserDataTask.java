/*
 * Refreshes the locally stored user data from the account on a background thread. It returns early
 * with a precondition code if the account requires accepting the EULA, changing the user name or
 * changing the password, checked in that order. Otherwise it drops stored encryption data that no
 * longer applies, downloads the avatar unless it is cached, reconciles the NPS next-display time
 * with a server profile attribute, and stores a new user data record. The attribute holds seconds
 * while local values hold milliseconds, so the get and set helpers scale by 1000. SDK exceptions
 * become a response code delivered through onPostExecute.
 */
package at.drei.cloud.service.user;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.EncryptionData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.FileUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.UserAccount;
import com.pelladex.sdk.model.UserKeyPairAlgorithm.Version;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FetchUserDataTask extends UserAccountTask<Void, Void, DreiCloudResponse> {
	
	private static final String LOG_TAG = FetchUserDataTask.class.getSimpleName();
	
	public FetchUserDataTask(DreiCloudApplication application) {
		super(application);
	}
	
	@Override
	protected DreiCloudResponse doInBackground(Void... params) {
		try {
			Log.d(LOG_TAG, "Fetching user data ...");
			
			// Read before it is replaced below so that its NpmNextDisplayAt can serve as the
			// fallback time.
			UserData userData = mApplication.getUserData();
			UserAccount userAccount = getUserAccount();
			
			if (userAccount.needsToAcceptEULA()) {
				return new DreiCloudResponse(DreiCloudResponseCode.PRECONDITION_MUST_ACCEPT_EULA);
			}
			
			if (userAccount.needsToChangeUserName()) {
				return new DreiCloudResponse(DreiCloudResponseCode.PRECONDITION_MUST_CHANGE_USER_NAME);
			}
			
			if (userAccount.needsToChangePassword()) {
				return new DreiCloudResponse(DreiCloudResponseCode.PRECONDITION_MUST_CHANGE_PASSWORD);
			}
			
			EncryptionData encryptionData = mApplication.getEncryptionData();
			// Stored encryption data is removed when encryption is off for the account or the
			// stored password no longer passes the key pair check for its version; with no stored
			// data, nothing is checked.
			if (encryptionData != null && (!userAccount.hasEncryptionEnabled() || 
					!checkIsEncryptionPasswordValid(encryptionData))) {
				mApplication.removeEncryptionData();
			}
			
			getUserAvatar(userAccount.getId(), userAccount.getAvatarUuid());
			
			// Null when the attribute is absent or not a number, which is the only case where a
			// value is chosen and written back.
			Long npsNextDisplayAt = getNpsUserProfileAttribute();
			if (npsNextDisplayAt == null) {
				// Prefers the locally stored time, and schedules 14 days ahead only when there is
				// no local user data: 14 * 86,400,000 = 1,209,600,000 ms, which still fits in an
				// int.
				npsNextDisplayAt = (userData != null) ? 
						userData.getNpmNextDisplayAt() : 
						// delay NPS display for 14 days
						System.currentTimeMillis() + (14 * 24 * 60 * 60 * 1000);
				setNpsUserProfileAttribute(npsNextDisplayAt);
			}
			
			userData = toUserData(userAccount.getId(), userAccount.getFirstName(), 
					userAccount.getLastName(), userAccount.getUsername(), 
					userAccount.getEmail(), userAccount.hasEncryptionEnabled(), 
					userAccount.getAvatarUuid().toString(), npsNextDisplayAt);
			mApplication.storeUserData(userData);
			
			Log.d(LOG_TAG, "User data fetch was successful.");
			return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);
		} catch (PelladexException ex) {
			DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(ex);
			Log.e(LOG_TAG, "User data fetch failed: Error " + responseCode.name() + ".");
			return new DreiCloudResponse(responseCode);
		}
	}
	
	private UserAccount getUserAccount() throws PelladexException {
		return mApplication.getPelladexClient().account().getUserAccount();
	}
	
	private boolean checkIsEncryptionPasswordValid(EncryptionData encryptionData) throws PelladexException {
		PelladexClient client = mApplication.getPelladexClient();
		
		Version version = Version.getByValue(encryptionData.getVersion());
		String password = encryptionData.getPassword();
		
		return client.account().checkUserKeyPairPassword(version, password);
	}
	
	private void getUserAvatar(long userId, UUID avatarUuid) throws PelladexException {
		final File avatarsRootDir = new File(mApplication.getFilesDir().getAbsolutePath() + 
				"/avatars");
		// The file is named after the avatar UUID, so a changed avatar triggers a fresh download
		// while an existing file is reused without a network call.
		final File avatarFile = new File(avatarsRootDir, avatarUuid.toString());
		if (avatarFile.exists()) {
			return;
		}
		
		byte[] imgData = mApplication.getPelladexClient().users().getUserAvatar(userId, avatarUuid);
		try {
			// A write failure is only logged, so a missing avatar file does not fail the fetch.
			FileUtils.write(avatarFile, imgData);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Could not write user avatar image!");
		}
	}
	
	private Long getNpsUserProfileAttribute() throws PelladexException {
		String s = mApplication.getPelladexClient().account()
				.getUserProfileAttribute("pelladex_nps_nextdisplay");
		try {
			// Converts the stored seconds to milliseconds, e.g. "1700000000" becomes
			// 1700000000000; a null attribute also lands in the catch, because Long.parseLong
			// throws NumberFormatException on null.
			return Long.parseLong(s) * 1000;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
	
	private void setNpsUserProfileAttribute(Long value) throws PelladexException {
		if (value != null) {
			// Truncates milliseconds to whole seconds, e.g. 1209600123 becomes "1209600"; a null
			// value is sent as a null attribute.
			value = value / 1000;
		}
		
		mApplication.getPelladexClient().account()
				.setUserProfileAttribute("pelladex_nps_nextdisplay", 
						(value != null) ? Long.toString(value) : null);
	}
	
	@Override
	protected void onPostExecute(DreiCloudResponse response) {
		if (mCallback == null) {
			return;
		}
		
		if (response.wasSuccessful()) {
			mCallback.onSuccess();
		} else {
			mCallback.onFailure(response.getCode());
		}
	}
	
}
