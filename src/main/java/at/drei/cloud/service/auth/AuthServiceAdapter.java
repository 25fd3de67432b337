/*
 * Gives a screen a small client for AuthService. It starts and binds the service, splits each
 * result code into separate success and error listener calls, and hands every request to a
 * WaitingExecutor. A non-null setListener binds; a null one detaches the adapter from the service
 * and unbinds. The connection sets mService before starting the executor and stops the executor
 * before clearing mService, and the queued executions call mService when they run.
 */
package at.drei.cloud.service.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.WaitingExecutor;

public class AuthServiceAdapter implements AuthService.Callback {


    // Listener

    public interface Listener {

        void onCheckServerVersionSuccess();

        void onCheckServerVersionError(DreiCloudResponseCode code);

        void onLoginSuccess();

        void onLoginError(DreiCloudResponseCode code);

        void onLogoutSuccess();

        void onLogoutError(DreiCloudResponseCode code);

        void onCheckAuthSuccess();

        void onCheckAuthError(DreiCloudResponseCode code);
    }


    // Variables

    private Context mContext;

    /**
     * Non-null only between onServiceConnected and disconnect or unbind; every queued execution
     * dereferences it.
     */
    private AuthService mService;

    /**
     * True from bindService until unbindService, even while the connection is still pending, so
     * unbind is issued even if mService was never set.
     */
    private boolean mBound;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because AuthService.onBind returns its own Binder and the service
            // runs in this process.
            AuthService.Binder authBinder = (AuthService.Binder) service;
            mService = authBinder.getService();
            // Registering the adapter replays results the service held while detached, and this
            // happens before the executor is started.
            mService.setCallback(AuthServiceAdapter.this);
            mExecutor.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The executor is stopped before mService is cleared, the reverse of the order used on
            // connect.
            mExecutor.stop();
            mService = null;
        }
    };

    private WaitingExecutor mExecutor = new WaitingExecutor();

    private Listener mListener;


    // Constructor

    public AuthServiceAdapter(Context context) {
        mContext = context;
    }


    // Binding

    public void setListener(Listener listener) {
        // If the adapter is already connected, bindService does nothing and only the listener is
        // replaced.
        if (listener != null) {
            mListener = listener;
            bindService();
        } else {
            unbindService();
            mListener = null;
        }
    }

    private void bindService() {
        if (mService == null) {
            Intent serviceWeak = new Intent(mContext, AuthService.class);
            // Starting the service as well as binding keeps it running after unbind, so tasks
            // already running can finish and hold their results.
            mContext.startService(serviceWeak);
            Intent serviceStrong = new Intent(mContext, AuthService.class);
            mContext.bindService(serviceStrong, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    private void unbindService() {
        if (mBound) {
            if (mService != null) {
                // Detaching first makes the service hold later results instead of calling this
                // adapter; they are replayed on the next connection.
                mService.setCallback(null);

                mExecutor.stop();

                mService = null;
            }
            mContext.unbindService(mServiceConnection);
            mBound = false;
        }
    }



    // Callback

    @Override
    public void onServerDataFetched(DreiCloudResponseCode code) {
        // Only SUCCESS goes to the success method; any other code goes to the error method
        // unchanged. mListener is set here because setListener(null) detaches the service callback
        // before clearing the listener.
        if (code == DreiCloudResponseCode.SUCCESS) {
            mListener.onCheckServerVersionSuccess();
        } else {
            mListener.onCheckServerVersionError(code);
        }
    }

    @Override
    public void onLoginCompleted(DreiCloudResponseCode code) {
        if (code == DreiCloudResponseCode.SUCCESS) {
            mListener.onLoginSuccess();
        } else {
            mListener.onLoginError(code);
        }
    }

    @Override
    public void onLogoutCompleted(DreiCloudResponseCode code) {
        if (code == DreiCloudResponseCode.SUCCESS) {
            mListener.onLogoutSuccess();
        } else {
            mListener.onLogoutError(code);
        }
    }

    @Override
    public void onAuthChecked(DreiCloudResponseCode code) {
        if (code == DreiCloudResponseCode.SUCCESS) {
            mListener.onCheckAuthSuccess();
        } else {
            mListener.onCheckAuthError(code);
        }
    }


    // Server data methods

    public void checkServerVersion() {
        // The service is not called here; the execution calls mService when the executor runs it.
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.checkServerVersion();
            }
        });
    }

    public void cancelCheckServerVersion() {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.cancelCheckServerVersion();
            }
        });
    }


    // Auth methods

    public void login(final String authCode) {
        // authCode is final so the anonymous execution can capture it until it runs.
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.login(authCode);
            }
        });
    }

    public void cancelLogin() {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.cancelLogin();
            }
        });
    }

    public void logout() {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.logout();
            }
        });
    }

    public void cancelLogout() {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.cancelLogout();
            }
        });
    }

    /**
     * force is passed through unchanged to the service's five-minute throttle.
     */
    public void checkAuth(final boolean force) {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.checkAuth(force);
            }
        });
    }

    public void cancelCheckAuth() {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {

            @Override
            public void execute() {
                mService.cancelCheckAuth();
            }
        });
    }
}
