/*
 * Builds the download notifications on the "downloads" channel and posts them through the system
 * notification manager. getDownloadNotification only returns its notification, while each notify
 * method posts under the one fixed id from getNotificationId. Each new post therefore replaces the
 * last, moving from an ongoing progress notification to a dismissable finished, canceled or failed
 * one. Progress notifications carry a cancel action that sends a CANCEL intent with the node id to
 * DownloadService.
 */
package at.drei.cloud.service.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;

public class DownloadNotifier {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = DownloadNotifier.class.getSimpleName();

    /**
     * The application serves as the context for string lookups, builders, the cancel intent and
     * the notification manager.
     */
    private DreiCloudApplication mApplication;

    public DownloadNotifier(DreiCloudApplication application) {
        mApplication = application;
    }

    /**
     * Returns the "preparing" notification without posting it, so the caller decides how to show
     * it.
     */
    public Notification getDownloadNotification() {
        String title = mApplication.getString(R.string.notify_download_title);
        String text = mApplication.getString(R.string.notify_download_text_prepare);
        return buildStartNotification(title, text);
    }

    /**
     * Shows an empty bar at 0 of 100 with node id 0 and cancelable false, so no cancel action is
     * attached yet.
     */
    public void notifyStarted(String fileName) {
        String title = mApplication.getString(R.string.notify_download_title);
        String text = String.format(mApplication.getString(R.string.notify_download_text_progress), fileName);
        updateNotification(buildProgressNotification(0, title, text, 0, 100, false));
    }

    /**
     * Percent is computed in long before the cast; for example, progress 512 of total 2048 gives
     * 512*100/2048 = 25. total must be non-zero, since integer division by zero throws
     * ArithmeticException.
     */
    public void notifyProgress(long nodeId, String fileName, long progress, long total) {
        String title = mApplication.getString(R.string.notify_download_title);
        String text = String.format(mApplication.getString(R.string.notify_download_text_progress), fileName);
        updateNotification(buildProgressNotification(nodeId, title, text, (int) (progress * 100 / total), 100, true));
    }

    public void notifyFinished(String fileName) {
        String title = mApplication.getString(R.string.notify_download_title);
        String text = String.format(mApplication.getString(R.string.notify_download_text_complete), fileName);
        updateNotification(buildEndNotification(title, text, null));
    }

    public void notifyCanceled(String fileName) {
        String title = mApplication.getString(R.string.notify_download_title);
        String text = String.format(mApplication.getString(R.string.notify_download_text_canceled), fileName);
        updateNotification(buildEndNotification(title, text, null));
    }

    public void notifyFailed(String fileName, DreiCloudResponseCode responseCode) {
        String title = mApplication.getString(R.string.notify_download_title);
        String text = String.format(mApplication.getString(R.string.notify_download_text_failed), fileName);
        // The response code supplies a string resource that explains the failure, and it is
        // appended to the text.
        String description = mApplication.getString(responseCode.getTextResId());
        updateNotification(buildEndNotification(title, text, description));
    }

    /**
     * Ongoing and without a bar, so the user cannot swipe it away while a download is being
     * prepared.
     */
    private Notification buildStartNotification(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplication, "downloads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setSmallIcon(R.drawable.ic_download_white_24dp);

        // Below Android O the priority is set per notification; from O on, the channel's
        // importance governs instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder.setPriority(Notification.PRIORITY_DEFAULT);

        return builder.build();
    }

    private Notification buildProgressNotification(long nodeId, String title, String text, int progress, int max, boolean cancelable) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplication, "downloads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setProgress(max, progress, false)
                .setSmallIcon(R.drawable.ic_download_white_24dp);

        if (cancelable) {
            String action = mApplication.getString(R.string.notify_download_action_cancel);

            Intent intent = new Intent(mApplication, DownloadService.class);
            intent.setAction("at.drei.cloud.action.CANCEL");
            // The node id travels as an extra, so DownloadService can tell which download to
            // cancel.
            intent.putExtra("NODE_ID", nodeId);

            // Extras do not count in PendingIntent matching, so every progress update reuses one
            // PendingIntent; FLAG_UPDATE_CURRENT replaces its NODE_ID with the latest node, and
            // FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getService(mApplication, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.ic_cancel_black_24dp, action, pendingIntent);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder.setPriority(Notification.PRIORITY_DEFAULT);

        return builder.build();
    }

    /**
     * Not ongoing, so the final notice can be dismissed. A non-null description is joined after a
     * space, for example "Download failed." plus "Timeout." becomes "Download failed. Timeout."
     */
    private Notification buildEndNotification(String title, String text, String description) {
        if (description != null)
            text = text + " " + description;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplication, "downloads")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setSmallIcon(R.drawable.ic_download_white_24dp);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder.setPriority(Notification.PRIORITY_DEFAULT);

        return builder.build();
    }

    private void updateNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces whatever download notification is showing, rather
        // than adding a new one.
        notificationManager.notify(getNotificationId(), notification);
    }

    /**
     * Public and static, so other code can post or cancel under the same id.
     */
    public static int getNotificationId() {
        return 3;
    }
}
