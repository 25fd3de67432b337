/*
 * Verifies a key pair password on a background thread by trying it against each key pair algorithm
 * version the account reports, in list order, and stopping at the first version that accepts it.
 * On a match, that version and the password are stored on the application as encryption data, so
 * later code knows which version unlocks the key pair. SDK exceptions are mapped to a response
 * code instead of propagating, and onPostExecute passes the outcome to the callback when one is
 * set.
 */
package at.drei.cloud.service.user;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.EncryptionData;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.UserKeyPairAlgorithm.Version;

import java.util.Iterator;
import java.util.List;

public class CheckKeyPairTask extends UserAccountTask<String, Void, DreiCloudResponse> {
	
	private static final String LOG_TAG = CheckKeyPairTask.class.getSimpleName();
	
	public CheckKeyPairTask(DreiCloudApplication application) {
		super(application);
	}
	
	@Override
	protected DreiCloudResponse doInBackground(String... params) {
		// The password must be params[0]; it is read outside the try, so an empty params array
		// throws here rather than yielding a response.
		final String password = params[0];
		try {
			boolean passwordValid = false;
			
			Log.d(LOG_TAG, "Checking encryption key pair ...");
			
			Version version = null;
			List<Version> versions = getUserKeyPairAlgorithmVersions();
			
			Iterator<Version> iterator = versions.iterator();
			// The loop ends at the first accepting version, so version holds that one afterwards;
			// an empty list leaves passwordValid false and returns the invalid-password code
			// without any check.
			while (!passwordValid && iterator.hasNext()) {
				version = iterator.next();
				passwordValid = checkUserKeyPairPassword(version, password);
			}
			
			if (!passwordValid) {
				Log.e(LOG_TAG, "Invalid encryption key pair password!");
				return new DreiCloudResponse(DreiCloudResponseCode.CRYPTO_PASSWORD_INVALID);
			}
			
			// Reached only with the version that accepted the password, so the stored version
			// always matches the stored password.
			updateEncryptionDate(version, password);
			
			Log.d(LOG_TAG, "Encryption key pair check was successful.");
			return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);
		} catch (PelladexException ex) {
			DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(ex);
			Log.e(LOG_TAG, "Encryption key pair check failed: Error " + responseCode.name() + ".");
			return new DreiCloudResponse(responseCode);
		}
	}
	
	private List<Version> getUserKeyPairAlgorithmVersions() throws PelladexException {
		return mApplication.getPelladexClient().account().getUserKeyPairAlgorithmVersions();
	}
	
	private boolean checkUserKeyPairPassword(Version version, String password) throws PelladexException {
		return mApplication.getPelladexClient().account().checkUserKeyPairPassword(version, password);
	}
	
	private void updateEncryptionDate(Version version, String password) {
		EncryptionData encryptionData = new EncryptionData();
		encryptionData.setVersion(version.getValue());
		encryptionData.setPassword(password);
		mApplication.storeEncryptionData(encryptionData);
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
