/*
 * Base class for tasks that send NPS feedback or postpone the next NPS survey. It turns failures
 * from the feedback request and from the profile attribute update into one checked exception, so
 * subclasses catch a single type. The attribute update writes local user data first and the server
 * second.
 */
package at.drei.cloud.service.user;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.UserData;

import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexNetIOException;

public abstract class NpsTask<T1, T2, T3> extends UsersnapTask<T1, T2, T3> {

	public NpsTask(DreiCloudApplication application) {
		super(application);
	}
	
	protected void sendNpsRequest(UsersnapRequest request) throws InterruptedException, NpsFeedbackException {
		try {
			super.sendRequest(request);
		} catch (UsersnapException ex) {
			throw new NpsFeedbackException(ex.getMessage());
		}
	}
	
	protected void updateNpsUserProfileAttribute(long nextDisplayTimeMillis) throws NpsFeedbackException {
		// update local user data immediately
		UserData localUserData = mApplication.getUserData();
		// Assumes user data is already stored locally.
		localUserData.setNpmNextDisplayAt(nextDisplayTimeMillis);
		mApplication.storeUserData(localUserData);
		
		// The local time is saved before this point, so it keeps the new value even when the
		// server update below throws; the server takes whole seconds, e.g. 1700000000123 ms
		// becomes 1700000000.
		long nextDisplayTimeSeconds = nextDisplayTimeMillis / 1000;
		try {
			mApplication.getPelladexClient().account()
					.setUserProfileAttribute("pelladex_nps_nextdisplay", 
							Long.toString(nextDisplayTimeSeconds));
		} catch (PelladexNetIOException ex) {
			throw new NpsFeedbackException("Could not set NPS user profile attribute!");
		} catch (PelladexApiException ex) {
			// The API error number is included in the message so that it survives the conversion
			// to the single exception type.
			throw new NpsFeedbackException(String.format("Could not set NPS " + 
					"user profile attribute! (API error code: %d)", 
					ex.getCode().getNumber()));
		}
	}
	
	protected static class NpsFeedbackException extends Exception {

		public NpsFeedbackException(String message) {
			super(message);
		}
		
	}
	
}
