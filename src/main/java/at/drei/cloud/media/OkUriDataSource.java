/*
 * Routes each URI to a file, asset, content or HTTP source and, while reading, keeps a copy of the
 * bytes so that a complete download can be handed to CacheWriter under its node id. open picks the
 * delegate by scheme, decides from the reported length and start position whether to buffer, and
 * allocates the buffer. read passes bytes through and appends them to that buffer. close writes
 * the buffer only when the byte count matches the opened length, then closes and releases the
 * delegate. Calls must run open, read, close in that order, because open asserts that no delegate
 * is set and close clears it.
 */
package at.drei.cloud.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.upstream.AssetDataSource;
import com.google.android.exoplayer.upstream.ContentDataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

public final class OkUriDataSource implements UriDataSource {
    private static final String TAG = "OkUriDataSource";

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_ASSET = "asset";
    private static final String SCHEME_CONTENT = "content";

    /**
     * Largest reported length, 20,000,000 bytes, that is buffered for the cache; longer streams
     * play without a copy.
     */
    private static final long MAX_FILE_SIZE = 20000000L;


    private final UriDataSource httpDataSource;
    private final UriDataSource fileDataSource;
    private final UriDataSource assetDataSource;
    private final UriDataSource contentDataSource;

    /**
     * Delegate chosen by open for the current stream; null between close and the next open.
     */
    private UriDataSource dataSource;
    private boolean storeCache = false;
    /**
     * Whole-file copy filled by read; null when nothing is being cached.
     */
    private byte[] storage;
    /**
     * Bytes copied into storage since the last open, used as the write offset and compared with
     * targetLength in close.
     */
    private long totalRead = 0;
    private long nodeId;
    private long targetLength;

    /**
     * Shared by every instance built through the userAgent constructors and created on first use.
     */
    private static OkHttpClient sOkHttpClient;
    private Context mContext;


    public OkUriDataSource(Context context, TransferListener listener, UriDataSource httpUriDataSource, long nodeId) {
        mContext = context;
        this.nodeId = nodeId;
        // node ids -1 and -2 are never cached
        if (nodeId != -1L && nodeId != -2L) {
            storeCache = true;
        } else {
            storeCache = false;
        }
        httpDataSource = Assertions.checkNotNull(httpUriDataSource);
        fileDataSource = new FileDataSource(listener);
        assetDataSource = new AssetDataSource(context, listener);
        contentDataSource = new ContentDataSource(context, listener);
    }


    public OkUriDataSource(Context context, String userAgent, long nodeId) {
        this(context, null, userAgent, true, nodeId);
    }


    public OkUriDataSource(Context context, TransferListener transferListener, String userAgent, long nodeId) {
        this(context, transferListener, userAgent, true, nodeId);
        Log.i("OkUri", "call constructor");
    }


    /**
     * Builds an HTTP source on the shared OkHttp client with a cache-control of max-age 60 seconds
     * and max-stale 365 days, then passes it to the main constructor.
     */
    public OkUriDataSource(Context context, TransferListener transferListener, String userAgent,
                           boolean filterRedirectToHttps, long nodeId) {
        this(context, transferListener, new OkHttpDataSource(getDefaultOkHttpClient(filterRedirectToHttps), userAgent,
                null, transferListener, new CacheControl.Builder()
                .maxAge(60, TimeUnit.SECONDS)
                .maxStale(365, TimeUnit.DAYS)
                .build()), nodeId);
    }


    /**
     * Allocates a byte array of the reported length. open calls this only after capping the length
     * at MAX_FILE_SIZE, so the int cast fits. A length at or above Integer.MAX_VALUE leaves
     * storage unchanged and only logs.
     */
    private void initialise(long length) {

        targetLength = length;
        if (length < Integer.MAX_VALUE) {
            storage = new byte[(int) (length)];
            Log.i(TAG, "initialised with length " + (int) (length));
        } else {
            Log.e(TAG, "initialise failed");
        }
    }


    /**
     * Returns the static client, creating it with 8-second connect and read timeouts on the first
     * call. The redirect flag takes effect only on that first call, because later calls return the
     * existing client.
     */
    private static OkHttpClient getDefaultOkHttpClient(boolean filterRedirectToHttps) {
        Log.i(TAG, "call get default client");
        if (sOkHttpClient != null) {
            return sOkHttpClient;
        } else {
            sOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(8000, TimeUnit.MILLISECONDS)
                    .readTimeout(8000, TimeUnit.MILLISECONDS)
                    .followSslRedirects(filterRedirectToHttps)
                    .build();

            return sOkHttpClient;
        }
    }


    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Fails if the previous stream was not closed.
        Assertions.checkState(dataSource == null);
        String scheme = dataSpec.uri.getScheme();
        if (SCHEME_FILE.equals(scheme) || TextUtils.isEmpty(scheme)) {
            if (dataSpec.uri.getPath().startsWith("/android_asset/")) {
                dataSource = assetDataSource;
            } else {
                dataSource = fileDataSource;
            }
        } else if (SCHEME_ASSET.equals(scheme)) {
            dataSource = assetDataSource;
        } else if (SCHEME_CONTENT.equals(scheme)) {
            dataSource = contentDataSource;
        } else {
            dataSource = httpDataSource;
        }
        long bytesToReadValue = dataSource.open(dataSpec);

        // A length of zero or less, or one over 20,000,000 bytes, turns caching off for this
        // instance, including its later opens.
        if (bytesToReadValue <= 0 || bytesToReadValue > MAX_FILE_SIZE) {
            storeCache = false;
        }

        totalRead = 0;
        // Buffering only from position 0 keeps storage offsets equal to file offsets; an open that
        // starts mid-file drops any buffer.
        if (storeCache && dataSpec.position == 0) {
            Log.d(TAG, "bytesToRead " + bytesToReadValue);
            initialise(bytesToReadValue);
        } else {
            storage = null;
        }
        return bytesToReadValue;

    }


    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {

        int readIntoBuffer = dataSource.read(buffer, offset, readLength);
        if (readIntoBuffer > 0) {
            if (storage != null) {
                // Copies the chunk just read into storage at the running offset; e.g. after three
                // reads of 4096 bytes, the next chunk lands at index 12288.
                System.arraycopy(buffer, offset, storage, (int) totalRead, readIntoBuffer);
                totalRead = totalRead + readIntoBuffer;
            }
        }
        return readIntoBuffer;

    }


    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }


    @Override
    public void close() throws IOException {
        Log.d(TAG, "total Read " + totalRead);
        // Only a complete read, e.g. 1,500,000 of 1,500,000 bytes, is written to the cache; a
        // stream closed early is not written.
        if (totalRead == targetLength) {
            if (storage != null) {
                Log.d(TAG, "write output to cache");

                CacheWriter writer = new CacheWriter(mContext);
                writer.writeToCache(nodeId, storage);
                storage = null;
            }
        }
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {

                // Clearing the delegate in finally lets open be called again even if closing the
                // delegate throws.
                dataSource = null;
            }
        }

    }
}
