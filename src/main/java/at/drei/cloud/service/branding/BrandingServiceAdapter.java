package at.drei.cloud.service.branding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import at.drei.cloud.service.BrandingResponseCode;
import at.drei.cloud.util.WaitingExecutor;

/**
 * Keeps BrandingService bound while a listener is set, forwards its results, and queues requests
 * made before the connection exists.
 */
public class BrandingServiceAdapter implements BrandingService.Callback {

    /**
     * Member
     */

    private Context mContext;
    private Listener mListener;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BrandingService.Binder binder = (BrandingService.Binder) service;
            mService = binder.getService();
            // Registering may immediately replay a result the service held while unbound.
            mService.setCallback(BrandingServiceAdapter.this);

            // Started only after mService is assigned, because queued executions dereference
            // mService.
            mExecutor.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stopped before mService is cleared, so no execution runs against a null service.
            mExecutor.stop();

            mService = null;
        }
    };

    private BrandingService mService;
    private boolean mBound;
    private WaitingExecutor mExecutor = new WaitingExecutor();

    /**
     * Life cycle
     */

    /**
     * Creates new BrandingServiceAdapter instance.
     * @param context Context instance.
     */
    public BrandingServiceAdapter(Context context) {
        mContext = context;
    }

    /**
     * Sets listener.
     * @param listener Listener instance or null to remove listener.
     */
    public void setListener(Listener listener) {
        // A non-null listener binds the service. Null unbinds first and clears the listener
        // afterwards.
        if (listener != null) {
            mListener = listener;
            bindService();
        } else {
            unbindService();
            mListener = null;
        }
    }

    /**
     * Binds the downloading service.
     */
    private void bindService() {
        if (mService == null) {
            // Starting as well as binding keeps the service alive after unbind, so a running
            // download and its held result outlive this adapter's binding.
            mContext.startService(new Intent(mContext, BrandingService.class));
            mContext.bindService(new Intent(mContext, BrandingService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    /**
     * Unbinds the downloading service.
     */
    private void unbindService() {
        if (mService != null) {
            // Cleared first so later results are kept in the service instead of being sent to this
            // adapter.
            mService.setCallback(null);

            mExecutor.stop();

            mService = null;
        }
        if (mBound) {
            mBound = false;
            // Android does not call onServiceDisconnected for an explicit unbind, so the cleanup
            // above is done here.
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * Downloading
     */

    @Override
    public void onBrandingDownloadFinished() {
        if (mListener != null) {
            mListener.onBrandingDownloadFinished();
        }
    }

    @Override
    public void onBrandingDownloadFailed(BrandingResponseCode responseCode) {
        if (mListener != null) {
            mListener.onBrandingDownloadFailed(responseCode);
        }
    }

    /**
     * Starts the branding download.
     * @param force Forces a branding download even if the update time isn't exceeded yet.
     */
    public void downloadBranding(final boolean force) {
        // Runs only once the executor is started on connection, since it calls mService directly.
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
            @Override
            public void execute() {
                mService.downloadBranding(force);
            }
        });
    }

    /**
     * Cancels the branding download.
     */
    public void cancelDownloadBranding() {
        mExecutor.enqueueExecution(new WaitingExecutor.Execution() {
            @Override
            public void execute() {
                mService.cancelDownloadBranding();
            }
        });
    }

    /**
     * Listener interface.
     */

    public interface Listener {

        /**
         * Called when the branding download was finished.
         */
        void onBrandingDownloadFinished();

        /**
         * Called when the branding download was failed.
         * @param responseCode Response code.
         */
        void onBrandingDownloadFailed(BrandingResponseCode responseCode);
    }
}
