/*
 * Sends an NPS rating and comment, then moves the next survey display 90 days ahead whether or not
 * the send succeeded. A failure in either step sets the error code but does not stop the other
 * step. The one exception is an interruption during sending, which returns at once.
 */
package at.drei.cloud.service.user;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;

public class SendNpsTask extends NpsTask<Object, Void, DreiCloudResponse> {
	
	private static final String USERSNAP_API_KEY = "YOUR_USERSNAP_NPS_API_KEY";
	
	private static final String LOG_TAG = SendNpsTask.class.getSimpleName();
	
	public SendNpsTask(DreiCloudApplication application) {
		super(application);
	}
	
	@Override
	protected DreiCloudResponse doInBackground(Object... params) {
		// Expects an Integer rating and a String comment in that order, as passed by the service's
		// sendNpsFeedback.
		UsersnapRequest request = createRequest((Integer) params[0], (String) params[1]);
		DreiCloudResponseCode responseCode = DreiCloudResponseCode.SUCCESS;
		try {
			Log.i(LOG_TAG, "Trying to send NPS feedback ...");
			super.sendNpsRequest(request);
			Log.i(LOG_TAG, "NPS feedback was sent successfully.");
		} catch (InterruptedException ex) {
			// Returning here skips the schedule update, so an interrupted send leaves the
			// next-display time unchanged.
			return new DreiCloudResponse(DreiCloudResponseCode.CANCELLATION);
		} catch (NpsFeedbackException ex) {
			Log.e(LOG_TAG, ex.getMessage());
			responseCode = DreiCloudResponseCode.ERROR;
		}
		// delay next NPS survey display for 90 days
		long nextDisplayTimeMillis = System.currentTimeMillis() + (90L * 24 * 60 * 60 * 1000);
		try {
			Log.i(LOG_TAG, "Trying to set NPS user profile attribute ...");
			updateNpsUserProfileAttribute(nextDisplayTimeMillis);
			Log.i(LOG_TAG, "NPS user profile attribute was set successfully.");
		} catch (NpsFeedbackException ex) {
			Log.e(LOG_TAG, ex.getMessage());
			responseCode = DreiCloudResponseCode.ERROR;
		}
		return new DreiCloudResponse(responseCode);
	}
	
	private UsersnapRequest createRequest(Integer rating, String comment) {
		return super.createRequest(USERSNAP_API_KEY, rating, comment);
	}
	
}
