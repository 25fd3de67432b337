/*
 * Postpones the next NPS survey by 90 days without sending any feedback, updating local user data
 * and then the server profile attribute. A failed server update is reported as a generic error,
 * although the local time has already been saved by then.
 */
package at.drei.cloud.service.user;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;

public class SkipNpsTask extends NpsTask<Void, Void, DreiCloudResponse> {
	
	private static final String LOG_TAG = SkipNpsTask.class.getSimpleName();
	
	public SkipNpsTask(DreiCloudApplication application) {
		super(application);
	}
	
	@Override
	protected DreiCloudResponse doInBackground(Void... params) {
		// delay next NPS survey display for 90 days
		long nextDisplayTimeMillis = System.currentTimeMillis() + (90L * 24 * 60 * 60 * 1000);
		try {
			Log.i(LOG_TAG, "Trying to set NPS user profile attribute ...");
			updateNpsUserProfileAttribute(nextDisplayTimeMillis);
			Log.i(LOG_TAG, "NPS user profile attribute was set successfully.");
		} catch (NpsFeedbackException ex) {
			Log.e(LOG_TAG, ex.getMessage());
			return new DreiCloudResponse(DreiCloudResponseCode.ERROR);
		}
		return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);
	}
	
}
