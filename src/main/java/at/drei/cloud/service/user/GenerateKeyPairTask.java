/*
 * Creates a new user key pair protected by the given password, using the first algorithm the
 * server lists as available. After the SDK call succeeds, it stores the version and password as
 * encryption data and then rewrites the stored user data with encryption marked enabled. Local
 * state therefore changes only after the account accepted the key pair, since an exception skips
 * both updates. An empty algorithm list yields a crypto error without creating a key pair, and SDK
 * exceptions are mapped to a response code.
 */
package at.drei.cloud.service.user;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.EncryptionData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.UserKeyPairAlgorithm;
import com.pelladex.sdk.model.UserKeyPairAlgorithm.Version;

import java.util.List;

public class GenerateKeyPairTask extends UserAccountTask<String, Void, DreiCloudResponse> {
	
	private static final String LOG_TAG = GenerateKeyPairTask.class.getSimpleName();
	
	public GenerateKeyPairTask(DreiCloudApplication application) {
		super(application);
	}
	
	@Override
	protected DreiCloudResponse doInBackground(String... params) {
		// The password is the first argument passed to execute; it is read outside the try, so a
		// missing argument throws instead of returning a response.
		final String password = params[0];
		try {
			Log.d(LOG_TAG, "Generating encryption key pair ...");
			
			List<UserKeyPairAlgorithm> algorithms = getUserKeyPairAlgorithms();
			if (algorithms.isEmpty()) {
				return new DreiCloudResponse(DreiCloudResponseCode.CRYPTO_UNKNOWN_ERROR);
			}
			
			// The server's list order alone decides which version is created.
			Version version = algorithms.get(0).getVersion();
			setUserKeyPairPassword(version, password);
			updateEncryptionData(version, password);
			updateUserData();
			
			Log.d(LOG_TAG, "Encryption key pair generation was successful.");
			return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);
		} catch (PelladexException ex) {
			DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(ex);
			Log.e(LOG_TAG, "Encryption key pair generation failed: Error " + responseCode.name() + ".");
			return new DreiCloudResponse(responseCode);
		}
	}
	
	private List<UserKeyPairAlgorithm> getUserKeyPairAlgorithms() throws PelladexException {
		return mApplication.getPelladexClient().server().settings().getAvailableUserKeyPairAlgorithms();
	}
	
	private void setUserKeyPairPassword(Version version, String password) throws PelladexException {
		PelladexClient client = mApplication.getPelladexClient();
		// The password is set on the client first because setUserKeyPair receives only the
		// version.
		client.setEncryptionPassword(password);
		client.account().setUserKeyPair(version);
	}
	
	private void updateEncryptionData(Version version, String password) {
		EncryptionData encryptionData = new EncryptionData();
		encryptionData.setVersion(version.getValue());
		encryptionData.setPassword(password);
		mApplication.storeEncryptionData(encryptionData);
	}
	
	private void updateUserData() {
		// Requires user data to be stored already, for example by an earlier fetch; every field is
		// copied except the encryption flag, which is forced to true.
		UserData userData = mApplication.getUserData();
		userData = toUserData(userData.getId(), userData.getFirstName(), userData.getLastName(), 
				userData.getUsername(), userData.getEMail(), true, userData.getAvatarUuid(), 
				userData.getNpmNextDisplayAt());
		mApplication.storeUserData(userData);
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
