package at.drei.cloud.media;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.TransferListener;

/**
 * Measures the transfers of a data source: after each transfer its listener, if any, gets the
 * bytes and the time of that transfer on the handler's thread.
 */
public class TrafficControl implements TransferListener {

    /**
     * Receives one sample per finished transfer.
     */
    public interface EventListener {

        void onTrafficSample(long elapsedMs, long bytes);
    }

    private final Handler mEventHandler;
    private final EventListener mEventListener;

    private long mTransferStartMs;
    private long mTransferBytes;

    public TrafficControl(Handler eventHandler, EventListener eventListener) {
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart() {
        mTransferStartMs = SystemClock.elapsedRealtime();
        mTransferBytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytesTransferred) {
        mTransferBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd() {
        final long elapsedMs = SystemClock.elapsedRealtime() - mTransferStartMs;
        final long bytes = mTransferBytes;
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onTrafficSample(elapsedMs, bytes);
                }
            });
        }
    }
}
