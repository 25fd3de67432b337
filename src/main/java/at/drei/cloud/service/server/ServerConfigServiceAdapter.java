/*
 * Lets a client use ServerConfigService. While a listener is set, it starts and binds the service
 * and registers itself as the service callback. It turns each response code into a success or
 * error call on the listener. Fetch requests go into a WaitingExecutor, which is started when the
 * service connects and stopped on disconnect or unbind.
 */
package at.drei.cloud.service.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.WaitingExecutor;

public class ServerConfigServiceAdapter implements ServerConfigService.Callback {

    public interface Listener {

        void onFetchServerConfigSuccess();

        void onFetchServerConfigError(DreiCloudResponseCode code);
    }

    private Context mContext;
    private ServerConfigService mService;
    private Listener mListener;
    /**
     * Records that a bind was requested, not that it has connected. It is set before binding, so
     * repeated setListener calls do not bind twice.
     */
    private boolean mBound;

    private WaitingExecutor mExecutor;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast matches because onBind returns this service's own Binder instance.
            ServerConfigService.Binder binder = (ServerConfigService.Binder) service;
            mService = binder.getService();
            // The callback is registered before the executor starts, so results of queued fetches
            // reach this adapter.
            mService.setCallback(ServerConfigServiceAdapter.this);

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

    public ServerConfigServiceAdapter(Context context) {
        mContext = context;

        // Create executor
        mExecutor = new WaitingExecutor();
    }

    public void setListener(Listener listener) {
        // A new non-null listener while bound only replaces the old one; null unbinds first and
        // then clears the listener.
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
            mBound = true;
            // Starting the service as well as binding it keeps it running after unbind, so its
            // stored results and fetch time survive.
            mContext.startService(new Intent(mContext, ServerConfigService.class));
            mContext.bindService(new Intent(mContext, ServerConfigService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindService() {
        if (mBound) {
            mBound = false;
            // Detaching the callback makes the service hold later results instead of calling this
            // adapter.
            if (mService != null) mService.setCallback(null);

            // Stop executor for now
            mExecutor.stop();

            mService = null;
            mContext.unbindService(mServiceConnection);
        }
    }

    @Override
    public void onServerConfigFetched(DreiCloudResponseCode code) {
        if (mListener == null) return;

        // Any code whose isSuccess is true is reported as success; every other code is passed on
        // to onFetchServerConfigError.
        if (code.isSuccess()) {
            mListener.onFetchServerConfigSuccess();
        } else {
            mListener.onFetchServerConfigError(code);
        }
    }

    public void fetchServerConfig(final boolean ignoreFetchInterval) {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
            @Override
            public void execute() {
                // mService is set before mExecutor.start() and cleared only after
                // mExecutor.stop(), so this call relies on the executor running it only in
                // between.
                mService.fetchServerConfig(ignoreFetchInterval);
            }
        });
    }
}
