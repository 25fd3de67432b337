/*
 * Posts Android notifications for document provider events: an upload success, upload and download
 * failures, and a general error. The title and body come from string resources, with the body
 * formatted with the file name. Failures append the text resource of the DreiCloudResponseCode.
 * Every notification is built on the document_provider channel and posted under one fixed ID, so
 * each new one replaces the previous one.
 */
package at.drei.cloud.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;

public class DocumentsProviderNotifier {

    private Context mContext;

    private NotificationManager mNotificationManager;

    public DocumentsProviderNotifier(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    public void showUploadSuccess(String fileName) {
        notifyInfo(R.string.notify_upload_title, R.string.notify_upload_text_complete_1,
                fileName);
    }

    public void showError(String title, DreiCloudResponseCode code) {
        // Passing text resource 0 skips the body, so the notification shows the fixed error title
        // and only the code's text.
        notifyFailed(R.string.title_error, 0, title, code);
    }

    public void showUploadError(String fileName, DreiCloudResponseCode code) {
        notifyFailed(R.string.notify_upload_title, R.string.notify_upload_text_failed_1,
                fileName, code);
    }

    public void showDownloadError(String fileName, DreiCloudResponseCode code) {
        notifyFailed(R.string.notify_download_title, R.string.notify_download_text_failed,
                fileName, code);
    }

    private void notifyInfo(int titleId, int textId, String title) {

        // A resource ID of 0 means no string; otherwise the file name fills the format, e.g. a
        // text resource such as "%s done" with a.pdf gives "a.pdf done".
        String t = (titleId != 0) ? mContext.getString(titleId) : null;
        String text = (textId != 0) ?
                String.format(mContext.getString(textId), title) : null;

        Notification notification = buildNotification(mContext, t, text, null);

        // Show notification
        updateNotification(notification);
    }

    private void notifyFailed(int titleId, int textId, String title,
                              DreiCloudResponseCode code) {

        String t = (titleId != 0) ? mContext.getString(titleId) : null;
        String text = (textId != 0) ?
                String.format(mContext.getString(textId), title) : null;
        // The error text is always looked up through the code, so code must not be null.
        String textFailed = mContext.getString(code.getTextResId());

        Notification notification = buildNotification(mContext, t, text, textFailed);

        updateNotification(notification);
    }

    private Notification buildNotification(Context context, String title,
                                           String text, String textFailed) {

        // Create complete message
        String message = "";
        // Joins the parts with one space and drops whichever part is null, e.g. "a.pdf failed."
        // and "No connection" give "a.pdf failed. No connection", while two nulls give an empty
        // message.
        if (text == null) {
            if (textFailed == null) {
                message = "";
            } else {
                message = textFailed;
            }
        } else if (textFailed == null) {
            message = text;
        } else {
            message = text + " " + textFailed;
        }

        // Build notification
        return new NotificationCompat.Builder(context,
                "document_provider")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.ic_cloud_white_24dp)
                .build();
    }

    private void updateNotification(Notification notification) {
        // Posting with the same ID replaces any notification from this class that is still shown.
        mNotificationManager.notify(4,
                notification);
    }
}
