/*
 * Streams the data of one DataSpec over HTTP with okhttp3. open() sends the GET, rejects a failed
 * status or an unwanted content type, and works out how many leading bytes to discard and how many
 * to deliver; read() first discards that prefix, then reads no further than the length open()
 * returned; close() reports the end of the transfer and releases the response body. The response,
 * its stream and the four byte counters are shared by these methods, so the calls must come in the
 * order open, read, close. The listener is told of the start, of every byte batch and of the end.
 */
package at.drei.cloud.media;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HttpDataSource on okhttp3: a GET of the DataSpec's Uri with the given user agent and cache
 * control, with a Range header when only a part of the data is wanted.
 */
public class OkHttpDataSource implements HttpDataSource {

    /**
     * Size of the scratch buffer used to discard the prefix; a new one is made on each
     * skipInternal call that still has bytes to skip.
     */
    private static final int SKIP_BUFFER_SIZE = 4096;

    private final OkHttpClient mOkHttpClient;
    private final String mUserAgent;
    private final Predicate<String> mContentTypePredicate;
    private final TransferListener mListener;
    private final CacheControl mCacheControl;

    private DataSpec mDataSpec;
    private Response mResponse;
    private InputStream mResponseByteStream;
    private boolean mOpened;

    /**
     * Nonzero only when a 200 answer arrives for a DataSpec position other than 0.
     */
    private long mBytesToSkip;
    /**
     * The count open() returned, or C.LENGTH_UNBOUNDED when neither the DataSpec nor the response
     * gives a length.
     */
    private long mBytesToRead;
    /**
     * Both progress counters are reset at each open(); skipped bytes never count towards
     * mBytesRead.
     */
    private long mBytesSkipped;
    private long mBytesRead;

    /**
     * @param contentTypePredicate rejects a response by its content type when it returns false;
     *                             null accepts every type.
     * @param listener             told about the transfers, or null.
     * @param cacheControl         sent with every request, or null.
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent,
                            Predicate<String> contentTypePredicate, TransferListener listener,
                            CacheControl cacheControl) {
        mOkHttpClient = client;
        mUserAgent = userAgent;
        mContentTypePredicate = contentTypePredicate;
        mListener = listener;
        mCacheControl = cacheControl;
    }

    @Override
    public String getUri() {
        // Null before open() and after closeConnection().
        return mResponse == null ? null : mResponse.request().url().toString();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mDataSpec = dataSpec;
        mBytesRead = 0;
        mBytesSkipped = 0;

        try {
            mResponse = mOkHttpClient.newCall(makeRequest(dataSpec)).execute();
            mResponseByteStream = mResponse.body().byteStream();
        } catch (IOException e) {
            // Only connection failures are wrapped here; the status and content type checks below
            // throw their own exceptions.
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e);
        }

        int responseCode = mResponse.code();
        if (!mResponse.isSuccessful()) {
            // The body is released before throwing; mOpened stays false, so a later close() does
            // nothing.
            closeConnection();
            throw new InvalidResponseCodeException(responseCode);
        }

        MediaType mediaType = mResponse.body().contentType();
        // A response without a content type passes null to the predicate.
        String contentType = mediaType != null ? mediaType.toString() : null;
        if (mContentTypePredicate != null && !mContentTypePredicate.evaluate(contentType)) {
            closeConnection();
            throw new HttpDataSourceException("Invalid content type: " + contentType);
        }

        // A server that ignores the Range header answers 200 with all the data, so the part
        // before the position is skipped.
        mBytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;

        // Example: position 1000, unbounded length, a 200 answer with content length 5000 gives
        // skip 1000 and read 4000; a 206 answer with content length 4000 gives skip 0 and read
        // 4000.
        if (dataSpec.length != C.LENGTH_UNBOUNDED) {
            mBytesToRead = dataSpec.length;
        } else {
            long contentLength = mResponse.body().contentLength();
            mBytesToRead = contentLength != -1 ? contentLength - mBytesToSkip : C.LENGTH_UNBOUNDED;
        }

        // Set only after every check passed, so onTransferEnd is reported only for a transfer
        // whose start was reported.
        mOpened = true;
        if (mListener != null) {
            mListener.onTransferStart();
        }
        return mBytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            // Runs before every read but returns at once once the prefix is consumed; the skipped
            // bytes are reported to the listener.
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read " + mDataSpec.uri, e);
        }
    }

    @Override
    public void close() throws IOException {
        if (mOpened) {
            mOpened = false;
            if (mListener != null) {
                mListener.onTransferEnd();
            }
            closeConnection();
        }
    }

    private Request makeRequest(DataSpec dataSpec) {
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        if (mCacheControl != null) {
            builder.cacheControl(mCacheControl);
        }
        // Example: position 100 and length 50 send "bytes=100-149"; position 100 unbounded sends
        // "bytes=100-"; position 0 unbounded sends no Range header.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNBOUNDED) {
            String rangeRequest = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNBOUNDED) {
                rangeRequest += (dataSpec.position + dataSpec.length - 1);
            }
            builder.addHeader("Range", rangeRequest);
        }
        builder.addHeader("User-Agent", mUserAgent);
        return builder.build();
    }

    private void skipInternal() throws IOException {
        if (mBytesSkipped == mBytesToSkip) {
            return;
        }
        byte[] skipBuffer = new byte[SKIP_BUFFER_SIZE];
        // Stops only when exactly mBytesToSkip bytes are consumed; a short read simply loops
        // again.
        while (mBytesSkipped != mBytesToSkip) {
            int readLength = (int) Math.min(mBytesToSkip - mBytesSkipped, skipBuffer.length);
            int read = mResponseByteStream.read(skipBuffer, 0, readLength);
            // Checked after each blocking read, so an interrupted loading thread stops skipping.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            mBytesSkipped += read;
            if (mListener != null) {
                mListener.onBytesTransferred(read);
            }
        }
    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (mBytesToRead != C.LENGTH_UNBOUNDED) {
            long bytesRemaining = mBytesToRead - mBytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // Example: with 10 bytes left and readLength 4096, only 10 are asked for.
            readLength = (int) Math.min(readLength, bytesRemaining);
        }

        int read = mResponseByteStream.read(buffer, offset, readLength);
        if (read == -1) {
            // With a known length, an early end of the stream is an error; only an unbounded read
            // treats -1 as the normal end.
            if (mBytesToRead != C.LENGTH_UNBOUNDED) {
                // The body ended before the length the server announced.
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }

        mBytesRead += read;
        if (mListener != null) {
            mListener.onBytesTransferred(read);
        }
        return read;
    }

    /**
     * Needs an open response; clearing the fields makes getUri() return null afterwards.
     */
    private void closeConnection() {
        mResponse.body().close();
        mResponse = null;
        mResponseByteStream = null;
    }
}
