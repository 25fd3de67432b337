package at.drei.cloud.ui.directory;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the main screen's tests: acts on the stand-in server as its other user (through its
 * /admin API) or as the user's other device, and reads what the main screen shows.
 */
abstract class DirectoryTestCase extends ServerTestCase {

    private static final MediaType JSON = MediaType.parse("application/json");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final List<ActivityController<DirectoryActivity>> mScreens = new ArrayList<>();

    @Override
    protected ActivityController<DirectoryActivity> openDirectory() throws Exception {
        return open(login());
    }

    /**
     * Builds the main screen for the given intent; the screen is closed after the test.
     */
    protected ActivityController<DirectoryActivity> open(Intent intent) {
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class, intent);
        mScreens.add(controller);
        return controller.setup();
    }

    /**
     * Closes the screens, so that work still running in the app's threads reaches no screen of
     * the next test.
     */
    @After
    public void closeScreens() throws Exception {
        settle();
        for (ActivityController<DirectoryActivity> controller : mScreens) {
            Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                controller.stop();
            }
            if (state != Lifecycle.State.DESTROYED) {
                controller.destroy();
            }
        }
    }

    /**
     * Sends a request to the server's /admin API (as the other user) and returns its JSON answer.
     */
    protected JSONObject admin(String method, String path, String json) throws Exception {
        return call(new Request.Builder().url(mServer.url() + "/admin" + path)
                .method(method, json == null ? null : RequestBody.create(JSON, json)).build());
    }

    /**
     * Sends a request to the server's API as the signed-in user, as the user's other devices would.
     */
    protected JSONObject asUser(String method, String path, String json) throws Exception {
        return call(new Request.Builder().url(mServer.url() + path)
                .header("Authorization", "Bearer " + AppDriver.app().getTokenData().getAccessToken())
                .method(method, json == null ? null : RequestBody.create(JSON, json)).build());
    }

    private static JSONObject call(Request request) throws Exception {
        try (Response response = CLIENT.newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new AssertionError(request.method() + " " + request.url() + ": " + response.code() + " " + text);
            }
            return text.isEmpty() ? null : new JSONObject(text);
        }
    }

    protected long createRoom(String name) throws Exception {
        return admin("POST", "/api/v4/nodes/rooms",
                new JSONObject().put("name", name).toString()).getLong("id");
    }

    protected long createFolder(long parentId, String name) throws Exception {
        return admin("POST", "/api/v4/nodes/folders",
                new JSONObject().put("parentId", parentId).put("name", name).toString()).getLong("id");
    }

    protected long uploadFile(long parentId, String name, byte[] content) throws Exception {
        String uploadId = admin("POST", "/api/v4/nodes/files/uploads",
                new JSONObject().put("parentId", parentId).put("name", name).toString())
                .getString("uploadId");
        call(new Request.Builder().url(mServer.url() + "/admin/api/v4/uploads/" + uploadId)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), content)).build());
        return admin("PUT", "/api/v4/uploads/" + uploadId + "/complete", "{}").getLong("id");
    }

    /**
     * Lets the broadcasts that the app's services are about to send arrive before the screen
     * changes its lifecycle state (Robolectric would still hand them to receivers unregistered
     * in between, which Android does not).
     */
    protected static void settle() throws Exception {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The content fragment shown by the activity.
     */
    protected static DirectoryFragment shownFragment(DirectoryActivity activity) {
        return (DirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("directory_fragment");
    }

    protected static Fragment dialog(DirectoryActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The visible one of the shown fragment's list and grid.
     */
    protected static AbsListView shownList(DirectoryActivity activity) {
        View root = shownFragment(activity).getView();
        AbsListView list = root.findViewById(R.id.list);
        return list.getVisibility() == View.VISIBLE ? list : root.findViewById(R.id.grid);
    }

    /**
     * The names that the visible list or grid of the shown fragment shows, in order.
     */
    protected static List<String> shownNames(DirectoryActivity activity) {
        AbsListView list = shownList(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == null) {
                continue;   // the list's footer
            }
            row = adapter.getView(i, row, list);
            names.add(((TextView) row.findViewById(R.id.view_name)).getText().toString());
        }
        return names;
    }

    /**
     * Waits until the shown list holds the given names, in this order.
     */
    protected static void waitForNames(DirectoryActivity activity, List<String> names) throws Exception {
        try {
            AppDriver.waitFor(() -> shownFragment(activity) != null && shownFragment(activity).getView() != null
                    && shownNames(activity).equals(names));
        } catch (AssertionError e) {
            throw new AssertionError("Expected " + names + " but the screen shows "
                    + (shownFragment(activity) == null || shownFragment(activity).getView() == null
                    ? "no list" : shownNames(activity)), e);
        }
    }

    private static int position(DirectoryActivity activity, String name) {
        int position = shownNames(activity).indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " is not shown: " + shownNames(activity));
        }
        return position;
    }

    /**
     * The row that the shown list binds for the given name (a fresh view, as the list would
     * create it).
     */
    protected static View row(DirectoryActivity activity, String name) {
        AbsListView list = shownList(activity);
        return list.getAdapter().getView(position(activity, name), null, list);
    }

    /**
     * Taps the shown row with the given name.
     */
    protected static void clickName(DirectoryActivity activity, String name) {
        AbsListView list = shownList(activity);
        int position = position(activity, name);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /**
     * Taps the More icon of the row with the given name and returns the More sheet's view.
     */
    protected static View openMore(DirectoryActivity activity, String name) throws Exception {
        row(activity, name).findViewById(R.id.icon_more).performClick();
        AppDriver.waitFor(() -> dialog(activity, "more_fragment") != null
                && dialog(activity, "more_fragment").getView() != null);
        return dialog(activity, "more_fragment").getView();
    }

    /**
     * Pulls the main screen's content down at the top: the pull-to-refresh layout calls its
     * refresh listener, as a swipe does while the layout is enabled.
     */
    protected static void pullToRefresh(DirectoryActivity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        if (layout.isEnabled()) {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        }
    }

    /**
     * Taps a drawer item.
     */
    protected static void drawer(DirectoryActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
    }
}
