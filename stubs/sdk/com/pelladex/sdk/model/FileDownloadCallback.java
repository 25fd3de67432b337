// Stand-in for com.pelladex.sdk.model.FileDownloadCallback of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.error.PelladexException;

/**
 * onStarted comes first, then any number of onRunning, then exactly one of onFinished,
 * onCanceled and onFailed, all on the thread that does the transfer.
 */
public interface FileDownloadCallback {

    void onStarted(String id);

    void onRunning(String id, long bytesDone, long bytesTotal);

    void onFinished(String id);

    void onCanceled(String id);

    void onFailed(String id, PelladexException e);
}
