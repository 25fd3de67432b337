// Stand-in for com.pelladex.sdk.model.FileUploadCallback of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.error.PelladexException;

/**
 * onStarted comes first, then any number of onRunning, then exactly one of onFinished,
 * onCanceled and onFailed, all on the uploading thread.
 */
public interface FileUploadCallback {

    void onStarted(String id);

    void onRunning(String id, long bytesDone, long bytesTotal);

    void onFinished(String id, Node node);

    void onCanceled(String id);

    void onFailed(String id, PelladexException e);
}
