// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.AssetDataSource (reads the app's asset).
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.exoplayer.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset of the app: asset:///name or file:///android_asset/name.
 */
public final class AssetDataSource implements UriDataSource {

    private static final String ANDROID_ASSET_PREFIX = "/android_asset/";

    private final AssetManager mAssetManager;
    private final TransferListener mListener;

    private InputStream mInputStream;
    private String mUri;
    private long mBytesRemaining;
    private boolean mOpened;

    public AssetDataSource(Context context, TransferListener listener) {
        mAssetManager = context.getAssets();
        mListener = listener;
    }

    /**
     * Failures to open or skip come out here as plain IOException or EOFException, unlike
     * ExoPlayer, which wraps them in AssetDataSourceException.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mUri = dataSpec.uri.toString();
        String path = dataSpec.uri.getPath();
        if (path.startsWith(ANDROID_ASSET_PREFIX)) {
            path = path.substring(ANDROID_ASSET_PREFIX.length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        mInputStream = mAssetManager.open(path, AssetManager.ACCESS_RANDOM);
        long skipped = skipFully(mInputStream, dataSpec.position);
        if (skipped < dataSpec.position) {
            throw new EOFException("Position " + dataSpec.position + " is beyond the end of " + mUri);
        }
        if (dataSpec.length != C.LENGTH_UNBOUNDED) {
            mBytesRemaining = dataSpec.length;
        } else {
            // An asset stream knows what is left of it, unless it reports the int maximum.
            int available = mInputStream.available();
            mBytesRemaining = available == Integer.MAX_VALUE ? C.LENGTH_UNBOUNDED : available;
        }
        mOpened = true;
        if (mListener != null) {
            mListener.onTransferStart();
        }
        return mBytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mBytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesToRead = mBytesRemaining == C.LENGTH_UNBOUNDED
                ? readLength : (int) Math.min(mBytesRemaining, readLength);
        int bytesRead = mInputStream.read(buffer, offset, bytesToRead);
        if (bytesRead > 0) {
            if (mBytesRemaining != C.LENGTH_UNBOUNDED) {
                mBytesRemaining -= bytesRead;
            }
            if (mListener != null) {
                mListener.onBytesTransferred(bytesRead);
            }
        }
        return bytesRead;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public void close() throws IOException {
        mUri = null;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } finally {
            mInputStream = null;
            if (mOpened) {
                mOpened = false;
                if (mListener != null) {
                    mListener.onTransferEnd();
                }
            }
        }
    }

    static long skipFully(InputStream in, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long step = in.skip(count - skipped);
            if (step <= 0) {
                // skip may stop early; a read tells whether the end was reached.
                if (in.read() == -1) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
