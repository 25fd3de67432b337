// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.FileDataSource (reads the local file).
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a local file; the Uri's path is the file's path.
 */
public final class FileDataSource implements UriDataSource {

    private final TransferListener mListener;

    private RandomAccessFile mFile;
    private String mUri;
    private long mBytesRemaining;
    private boolean mOpened;

    public FileDataSource(TransferListener listener) {
        mListener = listener;
    }

    /**
     * Failures here and in read and close reach the caller as a plain IOException or EOFException,
     * whereas ExoPlayer 1 wraps them in FileDataSource.FileDataSourceException.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mUri = dataSpec.uri.toString();
        mFile = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        mFile.seek(dataSpec.position);
        mBytesRemaining = dataSpec.length == C.LENGTH_UNBOUNDED
                ? mFile.length() - dataSpec.position : dataSpec.length;
        if (mBytesRemaining < 0) {
            throw new EOFException("Position " + dataSpec.position + " is beyond the end of " + mUri);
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
        int bytesRead = mFile.read(buffer, offset, (int) Math.min(mBytesRemaining, readLength));
        if (bytesRead > 0) {
            mBytesRemaining -= bytesRead;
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
            if (mFile != null) {
                mFile.close();
            }
        } finally {
            mFile = null;
            if (mOpened) {
                mOpened = false;
                if (mListener != null) {
                    mListener.onTransferEnd();
                }
            }
        }
    }
}
