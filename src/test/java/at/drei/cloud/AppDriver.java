package at.drei.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests share: the app as the manifest creates it, its launcher entry, the part of the
 * Android host that Robolectric leaves out (it records started and bound services but runs
 * none), and waiting for the app's worker threads.
 */
public final class AppDriver {

    /** The services that the app binds to. */
    private static final Class<?>[] BOUND_SERVICES = {
            at.drei.cloud.service.auth.AuthService.class,
            at.drei.cloud.service.server.ServerConfigService.class,
            at.drei.cloud.service.user.UserAccountService.class,
            at.drei.cloud.service.branding.BrandingService.class,
            at.drei.cloud.media.PlayerService.class,
    };

    /** One running instance per service class, as Android keeps it. */
    private static final Map<String, Service> sServices = new HashMap<>();

    private AppDriver() {
    }

    /**
     * The database instance is static and would outlive the test's data folder, so each test
     * closes it and lets the next application open its own.
     */
    public static void closeDatabase() throws Exception {
        // The app's serial AsyncTasks (a logout wiping its tables, say) finish first: one cut off
        // by the closed database would retry forever and hold up every later test's tasks.
        java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        waitFor(() -> idle.getCount() == 0);
        java.lang.reflect.Field field = at.drei.cloud.data.DreiCloudDatabase.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        at.drei.cloud.data.DreiCloudDatabase database = (at.drei.cloud.data.DreiCloudDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
    }

    /**
     * Runs a database call off the main thread, as Room requires.
     */
    public static <T> T inBackground(Callable<T> call) throws Exception {
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Creates the bound services and hands their binders to whoever binds to them.
     */
    public static void bindServices() {
        sServices.clear();
        for (Class<?> cls : BOUND_SERVICES) {
            Service service = service(cls.getName());
            Intent intent = new Intent(app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), cls), service.onBind(intent));
        }
    }

    public static Service service(String className) {
        Service service = sServices.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            sServices.put(className, service);
        }
        return service;
    }

    /**
     * Delivers every intent that the app passed to startService to its service.
     */
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // Services of other apps (no component of ours) have no host here. Robolectric also
            // lists bindService intents here: the bound services take no action-less command.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())
                    && (intent.getAction() != null || !isBound(intent.getComponent().getClassName()))) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
        }
    }

    private static boolean isBound(String className) {
        for (Class<?> cls : BOUND_SERVICES) {
            if (cls.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static DreiCloudApplication app() {
        return (DreiCloudApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The MAIN/LAUNCHER intent of the enabled launcher alias, resolved through the manifest.
     */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> infos = app().getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo info = infos.get(0);
        return intent.setComponent(new ComponentName(app(), info.activityInfo.name));
    }

    /**
     * Runs the main looper until the condition holds, letting worker threads go on meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(10);
        }
    }

    /** Taps the row of a settings entry in the preference list. */
    public static void clickPreference(at.drei.cloud.ui.setting.SettingsActivity activity, String key) {
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                activity.getFragmentManager().findFragmentByTag("settings_fragment");
        android.widget.ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** Presses a button of the dialog fragment with this tag. */
    public static void clickDialogButton(androidx.fragment.app.FragmentActivity activity, String tag, int which) {
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
