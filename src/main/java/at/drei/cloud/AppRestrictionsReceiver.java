/*
 * Reacts to a change of the app's managed restrictions by reading the current bundle from
 * RestrictionsManager. When it holds a server URL different from the one in use, the user is
 * logged out, the app is sent back to its start screen and the new URL is stored. A missing
 * bundle, a missing key or an unchanged URL leaves everything as it is.
 */
package at.drei.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import at.drei.cloud.service.auth.LogoutTask;
import at.drei.cloud.ui.auth.StartActivity;

public class AppRestrictionsReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // The broadcast carries no extras; the new configuration is read from the manager.
        Bundle appRestrictions = ((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .getApplicationRestrictions();
        updateRestrictions(context, appRestrictions);
    }

    private void updateRestrictions(Context context, Bundle appRestrictions) {
        if (appRestrictions == null) {
            return;
        }

        String serverUrl = appRestrictions.getString(DreiCloudConstants.AppRestrictionKeys.SERVER_URL);
        // Without the key the current server stays, even if the restriction was removed.
        if (serverUrl == null) {
            return;
        }

        DreiCloudApplication application = (DreiCloudApplication) context.getApplicationContext();

        // An equal URL does nothing, so a repeated broadcast with the same configuration does not
        // log the user out again.
        if (!application.getServerUrl().equals(serverUrl)) {
            // The logout takes its OAuth client first, so the tokens are revoked where they were issued.
            logoutUser(application);
            application.setPreconfiguredServerUrl(serverUrl);
        }
    }

    private void logoutUser(DreiCloudApplication application) {
        // The task is started and the restart below follows right after execute returns.
        LogoutTask task = new LogoutTask(application);
        task.execute();

        // Directly restart app.
        Intent intent = new Intent(application, StartActivity.class);
        // Required because the start is made from the Application context, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

}
