/*
 * Builds and posts the upload notifications. Each public notify method picks a title and a text
 * from string resources and hands them to one of three builders on the "uploads" channel: a start
 * notification, a progress notification or an end notification. Every notification is posted under
 * the same id, so each call replaces the one before it, including the notification the service
 * shows while in the foreground. Only the progress notification can carry a cancel action. That
 * action sends ACTION_CANCEL with the batch id back to UploadService.
 */
package at.drei.cloud.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;

public class UploadNotifier {
    private static final String LOG_TAG = UploadNotifier.class.getSimpleName();

    /**
     * Application context used for string lookup, the notification builders, the cancel
     * PendingIntent and the NotificationManager.
     */
    private DreiCloudApplication mApplication;

    public UploadNotifier(DreiCloudApplication application) {
        mApplication = application;
    }

    /**
     * Shown by startForeground when the first batch is queued, before any task has reported a file
     * name. It is ongoing and has no progress bar.
     */
    public Notification getUploadNotification() {
        String title = mApplication.getString(R.string.notify_upload_title);
        String text = mApplication.getString(R.string.notify_upload_text_prepare);

        return buildStartNotification(title, text);
    }

    /**
     * Shows the bar at 0 of 100 with cancelable false, so no cancel button is built yet. The batch
     * argument 0 therefore never reaches an intent; in UploadService a cancel with batch 0 would
     * cancel every upload.
     */
    public void notifyStarted(final String fileName) {
        String title = mApplication.getString(R.string.notify_upload_title);
        String text = String.format(mApplication.getString(R.string.notify_upload_text_progress),
                fileName);

        Notification notification = buildProgressNotification(0, title, text, 0, 100, false);
        updateNotification(notification);
    }

    public void notifyProgress(final int batch, final String fileName, final long bytesSent,
                               final long bytesTotal) {
        String title = mApplication.getString(R.string.notify_upload_title);
        String text = String.format(mApplication.getString(R.string.notify_upload_text_progress),
                fileName);

        // Example: 512 of 2048 bytes gives 25. An empty file has nothing left to send and shows
        // as complete, as long division by zero would throw ArithmeticException.
        int progress = bytesTotal > 0 ? (int) (bytesSent * 100 / bytesTotal) : 100;
        // The cancel action carries this batch id, so pressing it cancels only the batch of the
        // file shown.
        Notification notification = buildProgressNotification(batch, title, text, progress, 100, true);
        updateNotification(notification);
    }

    public void notifyFinished(final int pos, final int total, final String fileName) {
        // total > 1 picks the text without a file name, and a single upload names its file.
        // Example: total 3 gives notify_upload_text_complete_2, and total 1 gives
        // notify_upload_text_complete_1 formatted with fileName.
        boolean finished = total > 1;

        String title = mApplication.getString(R.string.notify_upload_title);
        String text = finished ? mApplication
                .getString(R.string.notify_upload_text_complete_2)
                : String.format(mApplication.getString(R.string.notify_upload_text_complete_1),
                fileName);

        Notification notification = buildEndNotification(title, text, null);
        updateNotification(notification);
    }

    public void notifyCanceled(final int pos, final int total, final String fileName) {
        // Same rule as notifyFinished: a batch of more than one file gets the generic canceled
        // text, and a single file is named.
        boolean finished = total > 1;

        String title = mApplication.getString(R.string.notify_upload_title);
        String text = finished ? mApplication
                .getString(R.string.notify_upload_text_canceled_2)
                : String.format(mApplication.getString(R.string.notify_upload_text_canceled_1),
                fileName);

        Notification notification = buildEndNotification(title, text, null);
        updateNotification(notification);
    }

    public void notifyFailed(@Nullable final String fileName, final DreiCloudResponseCode errorCode) {
        String title = mApplication.getString(R.string.notify_upload_title);
        // fileName is null when the encryption check fails before any task exists, so the text
        // without a file name is used.
        String text = fileName != null
                ? String.format(mApplication
                        .getString(R.string.notify_upload_text_failed_1),
                fileName)
                : mApplication.getString(R.string.notify_upload_text_failed_2);
        // The response code supplies a string resource. buildEndNotification appends that text
        // after the main message.
        String error = mApplication.getString(errorCode.getTextResId());

        Notification notification = buildEndNotification(title, text, error);
        updateNotification(notification);
    }

    private Notification buildStartNotification(final String title, final String text) {
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplication, "uploads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        if (Build.VERSION.SDK_INT < 26) {
            // API level < 26 depends on priority
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return notificationBuilder.build();
    }

    private Notification buildProgressNotification(final int batch, final String title, final String text,
                                                   final int progress, final int max, final boolean cancelable) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplication, "uploads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setProgress(max, progress, false)
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        if (cancelable) {
            String cancelTitle = mApplication
                    .getString(R.string.notify_upload_action_cancel);
            Intent cancelAction = new Intent(mApplication, UploadService.class);
            cancelAction.setAction(UploadService.ACTION_CANCEL);
            cancelAction.putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, batch);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every progress notification reuse one
            // PendingIntent and overwrite its batch extra with the current batch. FLAG_ONE_SHOT
            // lets it fire only once.
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;
            PendingIntent cancelIntent = PendingIntent
                    .getService(mApplication, 0, cancelAction, flags);
            notificationBuilder.addAction(R.drawable.ic_cancel_black_24dp, cancelTitle,
                    cancelIntent);
        }

        if (Build.VERSION.SDK_INT < 26) {
            // API level < 26 depends on priority
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return notificationBuilder.build();
    }

    private Notification buildEndNotification(final String title, String text,
                                              @Nullable final String errorText) {
        // Append error text
        if (errorText != null) {
            // Example: a failure text "Upload of a.jpg failed." and an error text "No connection."
            // become "Upload of a.jpg failed. No connection.".
            text += " " + errorText;
        }

        // Not ongoing and without a progress bar, so the final result stays visible and can be
        // dismissed once the service leaves the foreground with STOP_FOREGROUND_DETACH.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplication, "uploads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        if (Build.VERSION.SDK_INT < 26) {
            // API level < 26 depends on priority
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return notificationBuilder.build();
    }

    private void updateNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) mApplication
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 1, so each call replaces whatever upload notification is showing.
        // startForeground uses the same id through getNotificationId, which keeps the foreground
        // notification in step with these updates.
        notificationManager.notify(1, notification);
    }

    /**
     * Must match the id passed to notify above, or the foreground notification and the progress
     * notifications would appear as two separate entries.
     */
    public static int getNotificationId() {
        return 1;
    }
}
