package at.drei.cloud.service.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.WaitingExecutor;

/**
 * Connects a Listener to UserAccountService. Requests are queued in mExecutor until the service is
 * connected.
 */
public class UserAccountServiceAdapter implements UserAccountService.Callback {
	
	public interface Listener {
		void onFetchUserDataSuccess();
		void onFetchUserDataError(DreiCloudResponseCode code);
		void onCheckKeyPairSuccess();
		void onCheckKeyPairError(DreiCloudResponseCode code);
		void onGenerateKeyPairSuccess();
		void onGenerateKeyPairError(DreiCloudResponseCode code);
	}
	
	private Context mContext;
	private UserAccountService mService;
	private Listener mListener;
	private boolean mBound;
	
	private WaitingExecutor mExecutor;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UserAccountService.Binder binder = (UserAccountService.Binder) service;
			mService = binder.getService();
			// May deliver pending results straight away.
			mService.setCallback(UserAccountServiceAdapter.this);
			
			// Run enqueued executions
			mExecutor.start();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Stop executor for now
			mExecutor.stop();
			
			mService = null;
		}
	};
	
	public UserAccountServiceAdapter(Context context) {
		mContext = context;
		
		// Create executor
		mExecutor = new WaitingExecutor();
	}
	
	public void setListener(Listener listener) {
		if (listener != null) {
			mListener = listener;
			bindService();
		} else {
			unbindService();
			mListener = null;
		}
	}
	
	private void bindService() {
		if (!mBound) {
			// Also started, not only bound, so unbinding does not destroy the service with its
			// fetch time and pending results.
			mContext.startService(new Intent(mContext, UserAccountService.class));
			mContext.bindService(new Intent(mContext, UserAccountService.class), 
					mServiceConnection, Context.BIND_AUTO_CREATE);
			mBound = true;
		}
	}
	
	private void unbindService() {
		if (mBound) {
			// Results arriving while unbound stay in the service until the next setCallback.
			if (mService != null) mService.setCallback(null);
			
			// Stop executor for now
			mExecutor.stop();
			
			mService = null;
			mContext.unbindService(mServiceConnection);
			mBound = false;
		}
	}
	
	@Override
	public void onUserDataFetched(DreiCloudResponseCode result) {
		// A result that arrives after the listener was removed is dropped.
		if (mListener == null) return;
		
		if (result.isSuccess()) {
			mListener.onFetchUserDataSuccess();
		} else {
			mListener.onFetchUserDataError(result);
		}
	}
	
	@Override
	public void onKeyPairGenerated(DreiCloudResponseCode result) {
		if (mListener == null) return;
		
		if (result.isSuccess()) {
			mListener.onGenerateKeyPairSuccess();
		} else {
			mListener.onGenerateKeyPairError(result);
		}
	}
	
	@Override
	public void onKeyPairChecked(DreiCloudResponseCode result) {
		if (mListener == null) return;
		
		if (result.isSuccess()) {
			mListener.onCheckKeyPairSuccess();
		} else {
			mListener.onCheckKeyPairError(result);
		}
	}
	
	public void fetchUserData(final boolean forceFetch) {
		mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
			@Override
			public void execute() {
				mService.fetchUserData(forceFetch);
			}
		});
	}
	
	public void generateKeyPair(final String password) {
		mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
			@Override
			public void execute() {
				mService.generateKeyPair(password);
			}
		});
	}
	
	public void checkKeyPair(final String password) {
		mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
			@Override
			public void execute() {
				mService.checkKeyPair(password);
			}
		});
	}
	
	public void skipNpsFeedback() {
		mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
			@Override
			public void execute() {
				mService.skipNpsFeedback();
			}
		});
	}
	
	public void sendNpsFeedback(final int score, final String text) {
		mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
			@Override
			public void execute() {
				mService.sendNpsFeedback(score, text);
			}
		});
	}
	
	/**
	 * The service takes the feedback type as its rating: -1 negative, 0 unknown, 1 positive.
	 */
	public void sendFeedback(final DreiCloudConstants.FeedbackType feedbackType, final String text) {
		mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
			@Override
			public void execute() {
				mService.sendFeedback(feedbackType.getRating(), text);
			}
		});
	}
	
}
