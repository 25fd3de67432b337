/*
 * Builds and updates one custom-layout player notification under the fixed id 5, so each show call
 * replaces the previous one and hideNotification removes it. showNotification shows the play/pause
 * state, and showDownloadNotification swaps the toggle for a spinner while a track loads. Tapping
 * the name or type icon opens AudioPlayerActivity. The previous, next and pause/resume buttons
 * start PlayerService with an action string.
 */
package at.drei.cloud.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import at.drei.cloud.R;

public class PlayerNotifier  {

    private NotificationManager mNotificationManager;
    private Context mContext;

    public PlayerNotifier(Context context) {

        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(boolean isPlaying, String name) {

        // Both show methods reuse this layout, so the spinner and toggle visibility is set
        // explicitly each time to undo the other state.
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_view);
        remoteViews.setViewVisibility(R.id.spinner, View.GONE);
        remoteViews.setViewVisibility(R.id.icon_pause_resume, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.icon_type, createActivityIntent());
        remoteViews.setTextViewText(R.id.view_name, name);
        remoteViews.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
        remoteViews.setOnClickPendingIntent(R.id.icon_previous, createPreviousIntent());

        int icon = isPlaying ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp;
        remoteViews.setImageViewResource(R.id.icon_pause_resume, icon);
        // For example, isPlaying true shows the pause icon and sends PAUSE, while false shows the
        // play arrow and sends RESUME.
        remoteViews.setOnClickPendingIntent(R.id.icon_pause_resume, isPlaying ? createPauseIntent() : createResumeIntent());

        remoteViews.setOnClickPendingIntent(R.id.icon_next, createNextIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "player");
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setAutoCancel(false);
        // The notification is ongoing only while playing, so a paused player's notification can be
        // swiped away.
        builder.setOngoing(isPlaying);
        builder.setOnlyAlertOnce(true); //need to set this for repeated update of the same notification to not disturbing the user
        Notification notification = builder.build();
        // The custom view is assigned after build(), replacing the standard content the builder
        // would show.
        notification.contentView = remoteViews;

        // This id is shared with showDownloadNotification and hideNotification, so all three act
        // on the same notification.
        mNotificationManager.notify(5, notification);
    }

    public void showDownloadNotification(String name) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_view);
        // INVISIBLE rather than GONE keeps the toggle's space, so the row does not shift while
        // loading. The toggle gets no click intent in this state.
        remoteViews.setViewVisibility(R.id.icon_pause_resume, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.spinner, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.icon_type, createActivityIntent());
        remoteViews.setTextViewText(R.id.view_name, "Loading: " + name);
        remoteViews.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
        remoteViews.setOnClickPendingIntent(R.id.icon_previous, createPreviousIntent());

        remoteViews.setOnClickPendingIntent(R.id.icon_next, createNextIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "player");
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setAutoCancel(false);
        // The loading notification is never ongoing, so the user can dismiss it.
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true); //need to set this for repeated update of the same notification to not disturbing the user
        Notification notification = builder.build();
        notification.contentView = remoteViews;

        mNotificationManager.notify(5, notification);
    }

    public void hideNotification() {
        mNotificationManager.cancel(5);
    }

    private PendingIntent createActivityIntent() {
        Intent intent = new Intent(mContext, AudioPlayerActivity.class);
        return PendingIntent.getActivity(mContext, 0, intent, 0);
    }

    private PendingIntent createPreviousIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("at.drei.cloud.action.PREVIOUS");
        // Each service action uses its own request code (1 to 4) and action string. PlayerService
        // receives that action string in its start intent.
        return PendingIntent.getService(mContext, 1, intent, 0);
    }

    private PendingIntent createPauseIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("at.drei.cloud.action.PAUSE");
        return PendingIntent.getService(mContext, 2, intent, 0);
    }

    private PendingIntent createResumeIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("at.drei.cloud.action.RESUME");
        return PendingIntent.getService(mContext, 3, intent, 0);
    }

    private PendingIntent createNextIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("at.drei.cloud.action.NEXT");
        return PendingIntent.getService(mContext, 4, intent, 0);
    }
}
