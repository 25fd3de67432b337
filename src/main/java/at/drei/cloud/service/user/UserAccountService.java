/*
 * Bound service that starts the user account tasks and relays their results to a single registered
 * callback. Fetch, key pair generation and key pair check each report through their own notify
 * method. When no callback is set, the latest result of each kind is kept, delivered when a
 * callback is next registered, and then cleared. User data fetches are throttled to one per five
 * minutes unless forced, while NPS and feedback tasks run without reporting an outcome.
 */
package at.drei.cloud.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponseCode;

public class UserAccountService extends Service {
	
	/**
	 * 300000 ms is five minutes.
	 */
	private static final long FETCH_USER_DATA_INTERVAL = 300000; // in milliseconds
	
	private DreiCloudApplication mApplication;
	
	private final IBinder mBinder = new Binder();
	
	private Callback mCallback;
	
	/**
	 * Starting at 0 lets the first fetch pass the throttle.
	 */
	private long mFetchUserDataTime = 0;
	
	/**
	 * These hold results that arrived while no callback was set; null means nothing is pending.
	 */
	private DreiCloudResponseCode mLastUserDataFetchResult;
	private DreiCloudResponseCode mLastKeyPairGenerateResult;
	private DreiCloudResponseCode mLastKeyPairCheckResult;
	
	public class Binder extends android.os.Binder {
		public UserAccountService getService() {
            return UserAccountService.this;
        }
	}
	
	public interface Callback {
		void onUserDataFetched(DreiCloudResponseCode result);
		void onKeyPairGenerated(DreiCloudResponseCode result);
		void onKeyPairChecked(DreiCloudResponseCode result);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (DreiCloudApplication) getApplication();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Pending results are replayed in the order fetch, generate, check; passing null makes later
	 * results pending again.
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
		
		if (mLastUserDataFetchResult != null) {
			notifyUserDataFetched(mLastUserDataFetchResult);
		}
		if (mLastKeyPairGenerateResult != null) {
			notifyKeyPairGenerated(mLastKeyPairGenerateResult);
		}
		if (mLastKeyPairCheckResult != null) {
			notifyKeyPairChecked(mLastKeyPairCheckResult);
		}
	}
	
	public void fetchUserData(boolean forceFetch) {
		// For example, after a fetch starts at t=1,000,000, any unforced call before t=1,300,000
		// is ignored.
		if (!forceFetch && (mFetchUserDataTime + FETCH_USER_DATA_INTERVAL > System.currentTimeMillis())) {
			return;
		}
		// The time is recorded when the task starts, not when it succeeds, so a failed fetch also
		// blocks unforced calls for the interval.
		mFetchUserDataTime = System.currentTimeMillis();
		
		FetchUserDataTask fetchUserDataTask = new FetchUserDataTask(mApplication);
		fetchUserDataTask.setCallback(new UserAccountTask.Callback() {
			@Override
			public void onSuccess() {
				notifyUserDataFetched(DreiCloudResponseCode.SUCCESS);
			}
			@Override
			public void onFailure(DreiCloudResponseCode responseCode) {
				notifyUserDataFetched(responseCode);
			}
		});
		
		fetchUserDataTask.execute();
	}
	
	public void generateKeyPair(String password) {
		GenerateKeyPairTask generateKeyPairTask = new GenerateKeyPairTask(mApplication);
		generateKeyPairTask.setCallback(new UserAccountTask.Callback() {
			@Override
			public void onSuccess() {
				notifyKeyPairGenerated(DreiCloudResponseCode.SUCCESS);
			}
			@Override
			public void onFailure(DreiCloudResponseCode responseCode) {
				notifyKeyPairGenerated(responseCode);
			}
		});
		
		generateKeyPairTask.execute(password);
	}
	
	public void checkKeyPair(String password) {
		CheckKeyPairTask checkKeyPairTask = new CheckKeyPairTask(mApplication);
		checkKeyPairTask.setCallback(new UserAccountTask.Callback() {
			@Override
			public void onSuccess() {
				notifyKeyPairChecked(DreiCloudResponseCode.SUCCESS);
			}
			@Override
			public void onFailure(DreiCloudResponseCode responseCode) {
				notifyKeyPairChecked(responseCode);
			}
		});
		
		checkKeyPairTask.execute(password);
	}
	
	public void skipNpsFeedback() {
		SkipNpsTask task = new SkipNpsTask(mApplication);
		task.execute();
	}
	
	public void sendNpsFeedback(int rating, String comment) {
		SendNpsTask task = new SendNpsTask(mApplication);
		// The rating is autoboxed to Integer, which matches the cast in the task.
		task.execute(rating, comment);
	}
	
	public void sendFeedback(int rating, String comment) {
		SendFeedbackTask task = new SendFeedbackTask(mApplication);
		task.execute(rating, comment);
	}
	
	/**
	 * With no callback set, only the newest result is kept, overwriting an older pending one; a
	 * delivery clears the pending slot.
	 */
	private void notifyUserDataFetched(DreiCloudResponseCode result) {
		if (mCallback != null) {
			mCallback.onUserDataFetched(result);
			mLastUserDataFetchResult = null;
		} else {
			mLastUserDataFetchResult = result;
		}
	}
	
	private void notifyKeyPairGenerated(DreiCloudResponseCode result) {
		if (mCallback != null) {
			mCallback.onKeyPairGenerated(result);
			mLastKeyPairGenerateResult = null;
		} else {
			mLastKeyPairGenerateResult = result;
		}
	}
	
	private void notifyKeyPairChecked(DreiCloudResponseCode result) {
		if (mCallback != null) {
			mCallback.onKeyPairChecked(result);
			mLastKeyPairCheckResult = null;
		} else {
			mLastKeyPairCheckResult = result;
		}
	}

}
