package at.drei.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import at.drei.cloud.service.auth.LogoutTask;
import at.drei.cloud.ui.auth.StartActivity;

/**
 * Applies a server URL pushed through app restrictions (managed configuration).
 */
public class AppRestrictionsReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle appRestrictions = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);
        updateRestrictions(context, appRestrictions);
    }

    private void updateRestrictions(Context context, Bundle appRestrictions) {
        if (appRestrictions == null) {
            return;
        }

        // If the key is missing, the current server and session stay as they are.
        String serverUrl = appRestrictions.getString(DreiCloudConstants.AppRestrictionKeys.SERVER_URL);
        if (serverUrl == null) {
            return;
        }

        DreiCloudApplication application = (DreiCloudApplication) context.getApplicationContext();

        // Only a different URL logs the user out. Receiving the same URL again does nothing.
        // getServerUrl() must not return null here.
        if (!application.getServerUrl().equals(serverUrl)) {
            application.setPreconfiguredServerUrl(serverUrl);
            logoutUser(application);
        }
    }

    private void logoutUser(DreiCloudApplication application) {
        LogoutTask task = new LogoutTask(application);
        task.execute();

        // Directly restart app.
        Intent intent = new Intent(application, StartActivity.class);
        application.startActivity(intent);
    }

}
