/*
 * Callbacks the player service uses to report track changes, metadata, download progress,
 * cancellation, errors and controller refreshes to the screen.
 */
package at.drei.cloud.media;

import android.graphics.Bitmap;

import at.drei.cloud.service.DreiCloudResponseCode;

interface AudioPlayerListener {

    void onMediaChanged(String title, String artistAlbum, Bitmap bitmap);

    void onReceivedInfo(String title, String artistAlbum, Bitmap bitmap);

    void onDownloadProgress(int progress);

    void onDownloadCanceled();

    void onError(DreiCloudResponseCode errorCode);

    void onUpdateController();

}
