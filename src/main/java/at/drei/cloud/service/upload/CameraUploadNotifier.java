package at.drei.cloud.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;

/**
 * Class used to notify user about the current upload process.
 */
public class CameraUploadNotifier extends BroadcastReceiver {

    /** Tag for log outputs. */
    private static final String LOG_TAG = CameraUploadNotifier.class.getSimpleName();

    /** Broadcast event object used to disable camera upload. */
    private static final String EVENT_UPLOAD_DISABLE =
            "at.drei.cloud.event.CAMERA_UPLOAD_DISABLE";

    /** Broadcast event object used to retry camera upload. */
    private static final String EVENT_UPLOAD_RETRY = "at.drei.cloud.event.CAMERA_UPLOAD_RETRY";

    /** Our application global state instance. */
    private DreiCloudApplication mApplication;

    /**
     * The receiver is registered as soon as the notifier is built, so the retry and disable
     * actions work from the first notification this instance shows.
     */
    public CameraUploadNotifier(DreiCloudApplication application) {
        mApplication = application;

        init();
    }

    private void init() {
        // Register events
        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENT_UPLOAD_RETRY);
        filter.addAction(EVENT_UPLOAD_DISABLE);
        // The receiver is registered on the application context, so it stays registered
        // independently of the service that created this notifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplication.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApplication.registerReceiver(this, filter);
        }
    }

    /**
     * To show user notification that the camera upload has started.
     */
    public void notifyStarted() {
        String title = mApplication.getString(R.string.notify_c_upload_title);
        String text  = mApplication.getString(R.string.notify_c_upload_text_started);

        // A maximum of 100 with progress 0 shows an empty bar without a stop action.
        updateNotification(buildNotification(title, text, null, 0, 100, false));
    }

    /**
     * To show user notification of the current upload progress.
     */
    public void notifyProgress(String filename, long bytesDone, long bytesTotal) {
        String title = mApplication.getString(R.string.notify_c_upload_title);
        String text  = mApplication.getString(R.string.notify_c_upload_text_progress);

        text = String.format(text, filename);

        // Percentage of the current file. For example, 512 of 2048 bytes gives 25. Multiplying
        // before dividing keeps integer precision, and the bytesTotal check avoids division by
        // zero, which shows 0.
        int progress = bytesTotal > 0 ? (int) (bytesDone * 100 / bytesTotal) : 0;

        // Only progress notifications get the stop action, and that action disables camera upload
        // in settings.
        updateNotification(buildNotification(title, text, null, progress, 100, true));
    }

    /**
     * To show user notification that the camera upload has finished.
     */
    public void notifyFinished() {
        String title = mApplication.getString(R.string.notify_c_upload_title);
        String text  = mApplication.getString(R.string.notify_c_upload_text_complete);

        // A maximum of 0 removes the progress bar from the replaced notification.
        updateNotification(buildNotification(title, text, null, 0, 0, false));
    }

    /**
     * To show user notification that the camera upload was canceled.
     */
    public void notifyCanceled() {
        // A cancellation removes the notification entirely instead of showing a final state.
        removeNotification();
    }

    /**
     * To show user notification that the camera upload has failed.
     */
    public void notifyFailed(String filename, DreiCloudResponseCode errorCode) {
        String title = mApplication.getString(R.string.notify_c_upload_title);
        String subtitle;
        String text;

        if (filename != null) {
            subtitle = String.format(mApplication.getString(
                    R.string.notify_c_upload_text_failed_1), filename);
        }
        else {
            subtitle = mApplication.getString(
                    R.string.notify_c_upload_text_failed_2);
        }

        // errorCode must not be null; its text resource becomes the second line.
        text = mApplication.getString(errorCode.getTextResId());

        // The file line goes into the text parameter and the error text into the subtitle
        // parameter. Because that subtitle is never null here, every failure notification gets the
        // retry action.
        updateNotification(buildNotification(title, subtitle, text, 0, 0, false));
    }

    /**
     * Handle broadcast events.
     *
     * @param context The context in which the receiver is running.
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter registered in init admits only these two actions; any other action falls
        // through with no effect.
        switch (intent.getAction()) {
            case EVENT_UPLOAD_DISABLE:
                disableUpload();
                break;
            case EVENT_UPLOAD_RETRY:
                retryUpload();
                break;
        }
    }

    /**
     * Disable camera upload.
     */
    private void disableUpload() {
        // Disable camera upload in settings
        mApplication.getSettings().setCameraUploadEnabled(false);
    }

    /**
     * Retry camera upload.
     */
    private void retryUpload() {
        mApplication.startCameraUpload();
    }

    /**
     * Construct a notification with the given values.
     *
     * @param title    Notification title.
     * @param text     Notification text.
     * @param subtitle Notification subtitle.
     * @param progress Progress bar level.
     * @param total    Progress bar range.
     * @param showStop Show stop-button if true.
     * @return The newly constructed notification.
     */
    private Notification buildNotification(String title, String text, String subtitle,
                                           int progress, int total, boolean showStop) {
        // Append subtitle to text if available
        String notificationText = text;
        // A char added to a String concatenates, so this yields "text subtitle" separated by one
        // space.
        if (subtitle != null) notificationText += ' ' + subtitle;

        // Build local notification for camera upload
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mApplication, "camera_uploads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setProgress(total, progress, false)
                .setSmallIcon(R.drawable.ic_photo_white_24dp);

        // Add retry action
        if (subtitle != null) {
            String retryText = mApplication.getString(R.string.notify_c_upload_action_retry);
            Intent retryIntent = new Intent(EVENT_UPLOAD_RETRY);
            // Both actions use request code 0 but differ in action, so they stay separate
            // PendingIntents. FLAG_ONE_SHOT lets each one fire only once.
            builder.addAction(R.drawable.ic_retry_black_24dp, retryText, PendingIntent.getBroadcast(
                    mApplication, 0, retryIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        }

        // Add stop action
        if (showStop) {
            String stopText = mApplication.getString(R.string.notify_c_upload_action_disable);
            Intent stopIntent = new Intent(EVENT_UPLOAD_DISABLE);
            builder.addAction(R.drawable.ic_stop_black_24dp, stopText, PendingIntent.getBroadcast(
                    mApplication, 0, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        }

        // Set notification priority for pre Oreo devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // From Oreo on, importance comes from the "camera_uploads" channel and this priority
            // is ignored.
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        return builder.build();
    }

    /**
     * Update the local notification with the given content.
     *
     * @param notification The new content to be displayed.
     */
    private void updateNotification(Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every state uses id 2, so each call replaces the previous notification.
        // removeNotification must cancel the same id.
        notificationManager.notify(2, notification);
    }

    /**
     * Remove the local notification.
     */
    private void removeNotification() {
        NotificationManager notificationManager =
                (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

}
