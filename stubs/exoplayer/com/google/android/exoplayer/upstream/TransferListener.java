// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.TransferListener.
package com.google.android.exoplayer.upstream;

/**
 * Told about the transfers of a data source. Calls come on the thread that reads.
 */
public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
