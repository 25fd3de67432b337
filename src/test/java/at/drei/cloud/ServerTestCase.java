package at.drei.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.drei.cloud.model.NodeData;
import at.drei.cloud.util.FileUtils;

import at.drei.cloud.ui.auth.LoginActivity;
import at.drei.cloud.ui.auth.StartActivity;
import at.drei.cloud.ui.directory.DirectoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.pelladex.sdk.PelladexAuth;
import com.pelladex.sdk.PelladexClient;

import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.server.StandInServer;

/**
 * Base of the tests that talk to the stand-in server: starts it in-process on a free port, points
 * the app's server-URL setting at it, and signs in as a new user would.
 */
public abstract class ServerTestCase extends AppTestCase {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    protected StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.start(0, mFolder.newFolder("server"));
        AppDriver.app().setServerUrl(mServer.url());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Signs in from the launcher: the login button, the server check, the authorization page
     * (whose redirect the WebView would follow) and the code exchange. Returns the intent that
     * opens the main screen.
     */
    protected Intent login() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, AppDriver.launcherIntent())
                .setup().get();
        start.findViewById(R.id.button).performClick();
        AppDriver.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        Fragment fragment = login.getSupportFragmentManager().findFragmentByTag("login_fragment");
        String location = authorize(fragment.getArguments().getString("authorization_url"));
        WebView webView = fragment.getView().findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);

        AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Logs in and opens the main screen.
     */
    protected ActivityController<DirectoryActivity> openDirectory() throws Exception {
        return Robolectric.buildActivity(DirectoryActivity.class, login()).setup();
    }

    /**
     * The server's second user (its /admin API), who prepares or changes what the signed-in user
     * finds.
     */
    protected PelladexClient admin() throws Exception {
        return new PelladexClient.Builder(new URL(mServer.url() + "/admin"))
                .auth(new PelladexAuth(null, null, "any", null)).build();
    }

    /**
     * Sends a request to the server's admin part (a path from its root, such as "/admin/config")
     * and returns the answer's text; the request must succeed.
     */
    protected String adminRequest(String method, String path, String json) throws Exception {
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(mServer.url() + path).method(method, body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            assertTrue(response + " " + text, response.isSuccessful());
            return text;
        }
    }

    /**
     * Requests the authorization page as the WebView would, without following its redirect, and
     * returns where it redirects to.
     */
    protected static String authorize(String url) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.header("Location");
        }
    }

    /**
     * The list of the directory that the main screen or the picker shows, null while none is
     * shown.
     */
    protected static ListView nodeList(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("directory_fragment");
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
    }

    /** The position of the node with this name in the shown list, -1 if it isn't there. */
    protected static int nodePosition(FragmentActivity activity, String name) {
        ListView list = nodeList(activity);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NodeData && name.equals(FileUtils.buildName(((NodeData) item).getType(),
                    ((NodeData) item).getName(), ((NodeData) item).getExtension()))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the node with this name in the shown list and taps it. */
    protected static void tapNode(FragmentActivity activity, String name) throws Exception {
        AppDriver.waitFor(() -> nodePosition(activity, name) >= 0);
        ListView list = nodeList(activity);
        int position = nodePosition(activity, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
