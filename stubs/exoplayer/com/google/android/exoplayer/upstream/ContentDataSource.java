// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.ContentDataSource (reads content:// through the ContentResolver).
package com.google.android.exoplayer.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.google.android.exoplayer.C;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a content:// Uri through the ContentResolver.
 */
public final class ContentDataSource implements UriDataSource {

    private final ContentResolver mResolver;
    private final TransferListener mListener;

    private AssetFileDescriptor mAssetFileDescriptor;
    private InputStream mInputStream;
    private String mUri;
    private long mBytesRemaining;
    private boolean mOpened;

    public ContentDataSource(Context context, TransferListener listener) {
        mResolver = context.getContentResolver();
        mListener = listener;
    }

    /**
     * Failures to open or skip come out here as plain IOException, FileNotFoundException or
     * EOFException, unlike ExoPlayer, which wraps them in ContentDataSourceException.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mUri = dataSpec.uri.toString();
        mAssetFileDescriptor = mResolver.openAssetFileDescriptor(dataSpec.uri, "r");
        if (mAssetFileDescriptor == null) {
            throw new FileNotFoundException("Could not open a file descriptor for " + mUri);
        }
        mInputStream = mAssetFileDescriptor.createInputStream();
        long skipped = AssetDataSource.skipFully(mInputStream, dataSpec.position);
        if (skipped < dataSpec.position) {
            throw new EOFException("Position " + dataSpec.position + " is beyond the end of " + mUri);
        }
        if (dataSpec.length != C.LENGTH_UNBOUNDED) {
            mBytesRemaining = dataSpec.length;
        } else {
            long length = mAssetFileDescriptor.getLength();
            mBytesRemaining = length == AssetFileDescriptor.UNKNOWN_LENGTH
                    ? C.LENGTH_UNBOUNDED : length - dataSpec.position;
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
            try {
                if (mAssetFileDescriptor != null) {
                    mAssetFileDescriptor.close();
                }
            } finally {
                mAssetFileDescriptor = null;
                if (mOpened) {
                    mOpened = false;
                    if (mListener != null) {
                        mListener.onTransferEnd();
                    }
                }
            }
        }
    }
}
