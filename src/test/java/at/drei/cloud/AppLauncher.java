package at.drei.cloud;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher would: the application from the manifest, its server-URL setting
 * pointed at the stand-in server (system property "server"), the enabled launcher alias; then
 * prints the texts the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        DreiCloudApplication app = AppDriver.app();
        app.setServerUrl(System.getProperty("server", "http://127.0.0.1:8080"));
        AppDriver.bindServices();

        Class<? extends Activity> target = Class.forName(app.getPackageManager()
                .getActivityInfo(AppDriver.launcherIntent().getComponent(), 0).targetActivity)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(target, AppDriver.launcherIntent()).setup().get();

        System.out.println("== " + activity.getClass().getSimpleName() + " (server " + app.getServerUrl() + ")");
        print(activity.getWindow().getDecorView());
        AppDriver.closeDatabase();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
