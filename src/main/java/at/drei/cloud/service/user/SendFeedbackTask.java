/*
 * Sends a rating and a comment as general feedback on a background thread, using the general
 * feedback API key rather than the NPS key. An interruption yields a cancellation code, while a
 * failed request is logged and reported as a generic error. No callback is invoked here.
 */
package at.drei.cloud.service.user;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;

public class SendFeedbackTask extends UsersnapTask<Object, Void, DreiCloudResponse> {
	
	private static final String USERSNAP_API_KEY = "YOUR_USERSNAP_FEEDBACK_API_KEY";
	
	private static final String LOG_TAG = SendFeedbackTask.class.getSimpleName();
	
	public SendFeedbackTask(DreiCloudApplication application) {
		super(application);
	}
	
	@Override
	protected DreiCloudResponse doInBackground(Object... params) {
		// params[0] must be an Integer rating and params[1] a String comment, as passed by the
		// service's sendFeedback; any other types throw ClassCastException.
		UsersnapRequest request = createRequest((Integer) params[0], (String) params[1]);
		DreiCloudResponseCode responseCode = DreiCloudResponseCode.SUCCESS;
		try {
			Log.i(LOG_TAG, "Trying to send feedback ...");
			super.sendRequest(request);
			Log.i(LOG_TAG, "Feedback was sent successfully.");
		} catch (InterruptedException ex) {
			// An interruption returns immediately with a distinct cancellation code instead of the
			// generic error.
			return new DreiCloudResponse(DreiCloudResponseCode.CANCELLATION);
		} catch (UsersnapException ex) {
			Log.e(LOG_TAG, ex.getMessage());
			responseCode = DreiCloudResponseCode.ERROR;
		}
		return new DreiCloudResponse(responseCode);
	}
	
	private UsersnapRequest createRequest(Integer rating, String comment) {
		return super.createRequest(USERSNAP_API_KEY, rating, comment);
	}
	
}
