// Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.ExtractorSampleSource (reads the stream, extracts nothing).
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * The media at a Uri, read through a DataSource. The stand-in extracts no samples: it opens the
 * DataSpec of the Uri, reads to the end in chunks of the allocator's size and closes it. Any
 * non-empty stream is taken as playable; an empty one is not recognised.
 */
public final class ExtractorSampleSource implements SampleSource {

    /**
     * Load events, delivered on the event handler's thread.
     */
    public interface EventListener {

        void onLoadError(int sourceId, IOException e);
    }

    /**
     * No extractor could read the stream (in the stand-in: the stream is empty).
     */
    public static final class UnrecognizedInputFormatException extends ParserException {

        public UnrecognizedInputFormatException(String message) {
            super(message);
        }
    }

    private final Uri mUri;
    private final DataSource mDataSource;
    private final Allocator mAllocator;
    private final Handler mEventHandler;
    private final EventListener mEventListener;
    private final int mEventSourceId;

    private volatile boolean mLoadCanceled;

    /**
     * The requested buffer size and the extractors are not used: the stand-in keeps no samples
     * and parses no formats.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
                                 int requestedBufferSize, Handler eventHandler,
                                 EventListener eventListener, int eventSourceId,
                                 Extractor... extractors) {
        mUri = uri;
        mDataSource = dataSource;
        mAllocator = allocator;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
        mEventSourceId = eventSourceId;
    }

    @Override
    public long load() throws IOException {
        mLoadCanceled = false;
        long bytes = 0;
        try {
            byte[] buffer = new byte[mAllocator.getIndividualAllocationLength()];
            try {
                mDataSource.open(new DataSpec(mUri));
                int read;
                while (!mLoadCanceled
                        && (read = mDataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    bytes += read;
                }
            } finally {
                mDataSource.close();
            }
            if (bytes == 0 && !mLoadCanceled) {
                throw new UnrecognizedInputFormatException("The stream at " + mUri + " is empty.");
            }
        } catch (IOException e) {
            notifyLoadError(e);
            throw e;
        }
        return bytes;
    }

    @Override
    public void cancelLoad() {
        mLoadCanceled = true;
    }

    private void notifyLoadError(final IOException e) {
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onLoadError(mEventSourceId, e);
                }
            });
        }
    }
}
