/*
 * Base for the asynchronous user account tasks: it holds the application and a callback through
 * which a task reports success or a failure response code, and offers a helper that builds a
 * UserData from single profile fields.
 */
package at.drei.cloud.service.user;

import android.os.AsyncTask;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponseCode;

/**
 * Base of the user account tasks run by UserAccountService. Subclasses report their outcome to the
 * callback from onPostExecute.
 */
public abstract class UserAccountTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	protected final DreiCloudApplication mApplication;
	
	/**
	 * Stays null until setCallback is called.
	 */
	protected Callback mCallback;
	
	public interface Callback {
		void onSuccess();
		void onFailure(DreiCloudResponseCode responseCode);
	}
	
	public UserAccountTask(DreiCloudApplication application) {
		mApplication = application;
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * Creates a new UserData and sets each argument on it through its setter, with
	 * npsNextDisplayAt passed to setNpmNextDisplayAt.
	 */
	protected static UserData toUserData(long id, String firstName, String lastName, 
			String username, String email, boolean hasEncryptionEnabled, String avatarUuid, 
			long npsNextDisplayAt) {
		UserData userData = new UserData();
		userData.setId(id);
		userData.setFirstName(firstName);
		userData.setLastName(lastName);
		userData.setUsername(username);
		userData.setEMail(email);
		userData.setHasEncryptionEnabled(hasEncryptionEnabled);
		userData.setAvatarUuid(avatarUuid);
		userData.setNpmNextDisplayAt(npsNextDisplayAt);
		return userData;
	}
	
}
