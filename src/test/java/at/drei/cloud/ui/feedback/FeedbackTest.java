/*
 * Exercises FeedbackActivity, NpsActivity and the in-app review request under Robolectric, with
 * the feedback endpoint preference pointed at the test server before each test. The survey and the
 * review follow a file upload through DirectoryActivity, so uploadFile drives the whole path: the
 * room, the loaded account, the create sheet, the ACTION_GET_CONTENT result and the new row.
 * npsDueSince sets the survey time both in the server's user attribute and in the app's stored
 * UserData, and results are checked by polling the server's feedback list and that attribute.
 * Robolectric only records started activities, so started and nextStarted take intents from the
 * shadow's queue and the tests build the next screens themselves.
 */
package at.drei.cloud.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.OtherAppFiles;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.ui.directory.DirectoryActivity;
import at.drei.cloud.util.FileUtils;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

/**
 * Feedback from the drawer, the NPS survey and the in-app review that follow an upload.
 */
public class FeedbackTest extends ServerTestCase {

    /**
     * One day in milliseconds; survey times on the server are whole seconds, so values are divided
     * or multiplied by 1000 where the two meet.
     */
    private static final long DAY = 86400000L;

    @Before
    public void pointFeedbackAtServer() {
        // commit writes synchronously, so the preference is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putString("pref_usersnap_api_url", mServer.url() + "/feedback/api/v1/feedback").commit();
    }

    @Test
    public void sendFeedbackFromDrawer() throws Exception {
        DirectoryActivity directory = openDirectory().get();
        NavigationView navigation = directory.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        Intent intent = shadowOf(directory).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        // Sending needs a feedback type first
        assertFalse(menu(feedback).findItem(R.id.action_feedback_send).isEnabled());
        // The negative type is the one the server later shows as rating -1.
        feedback.findViewById(R.id.icon_feedback_type_negative).performClick();
        ((EditText) feedback.findViewById(R.id.view_feedback)).setText("Uploads are slow");
        send(feedback, R.id.action_feedback_send);

        assertTrue(feedback.isFinishing());
        JSONObject received = waitForFeedback(1).getJSONObject(0);
        assertEquals(-1, received.getInt("rating"));
        assertEquals("Uploads are slow", received.getString("comment"));
    }

    @Test
    public void npsShownAfterUploadSendsScore() throws Exception {
        // The intent from login is the one uploadFile builds the main screen from.
        Intent login = login();
        // Makes the survey due as of a day ago, so the upload below triggers it.
        npsDueSince(DAY);
        DirectoryActivity directory = uploadFile(login, "a.txt");
        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class, nextStarted(directory, NpsActivity.class))
                .setup().get();

        assertFalse(menu(nps).findItem(R.id.action_nps_send).isEnabled());
        nps.findViewById(R.id.button_score_9).performClick();
        ((EditText) nps.findViewById(R.id.view_feedback)).setText("Nice");
        // before is taken just ahead of sending and serves as the lower bound for the next survey
        // time.
        long before = System.currentTimeMillis();
        send(nps, R.id.action_nps_send);

        assertTrue(nps.isFinishing());
        JSONObject received = waitForFeedback(1).getJSONObject(0);
        assertEquals(9, received.getInt("rating"));
        assertEquals("Nice", received.getString("comment"));
        // The next survey is in 90 days, on the server (seconds) and locally
        long next = Long.parseLong(waitForNpsAttribute(before)) * 1000;
        // The server keeps whole seconds, so the lower bound truncates before to a second: before
        // 1000500 gives 1000000 plus 90 days, and the upper bound allows for the time spent until
        // now.
        assertTrue(next >= before / 1000 * 1000 + 90 * DAY && next <= System.currentTimeMillis() + 90 * DAY);
        // The app's own copy of the account must also hold a time at least 90 days after before,
        // in milliseconds.
        assertTrue(AppDriver.inBackground(() -> AppDriver.app().getUserData().getNpmNextDisplayAt()) >= before + 90 * DAY);
    }

    @Test
    public void appReviewRequestedWhenDue() throws Exception {
        // Fresh account: the survey waits 14 days; the review (14 days after install) is due
        Intent login = login();
        long before = System.currentTimeMillis();
        // Makes the review due a day ago; npsDueSince is not called, so the survey is not due.
        AppDriver.app().getStates().setAppReviewNextTime(before - DAY);
        // This host has no store app, so its review service can't be bound
        shadowOf(AppDriver.app()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        DirectoryActivity directory = uploadFile(login, "a.txt");

        // The review flow is requested; without the store it fails, and the app asks again in a day
        AppDriver.waitFor(() -> AppDriver.app().getStates().getAppReviewNextTime() > before);
        long next = AppDriver.app().getStates().getAppReviewNextTime();
        // After the failure the next try is one day on, so the time lies between before plus a day
        // and now plus a day.
        assertTrue(next >= before + DAY && next <= System.currentTimeMillis() + DAY);
        Intent intent;
        // Drains every started activity and fails if any of them was the survey.
        while ((intent = shadowOf(directory).getNextStartedActivity()) != null) {
            assertNotEquals(new ComponentName(directory, NpsActivity.class), intent.getComponent());
        }
    }

    /**
     * Skipping the survey (back or close) moves the next one without sending feedback; with both
     * the survey and the review due, the survey is shown and the review waits a day.
     */
    @Test
    public void npsSkipAndPostponedReview() throws Exception {
        Intent login = login();
        npsDueSince(DAY);
        long before = System.currentTimeMillis();
        AppDriver.app().getStates().setAppReviewNextTime(before - DAY);
        DirectoryActivity directory = uploadFile(login, "a.txt");
        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class, nextStarted(directory, NpsActivity.class))
                .setup().get();
        // With the survey shown, the review time has already been pushed about one day ahead.
        long review = AppDriver.app().getStates().getAppReviewNextTime();
        assertTrue(review >= before + DAY && review <= System.currentTimeMillis() + DAY);

        // Back is the skip and finishes the survey.
        nps.onBackPressed();
        assertTrue(nps.isFinishing());
        // After a skip the server's survey time still moves 90 days on, while the feedback list
        // stays empty.
        waitForNpsAttribute(before);
        assertEquals(0, feedback().length());
    }

    // Helpers

    /**
     * Sets the user's next survey time in the past, on the server and in the app's copy of the
     * account (which signing in has loaded).
     */
    private void npsDueSince(long ago) throws Exception {
        // at is in milliseconds; the server attribute gets whole seconds (at / 1000), the local
        // copy gets the milliseconds.
        long at = System.currentTimeMillis() - ago;
        DreiCloudApplication app = AppDriver.app();
        // Waits for the account that signing in loads, since the local copy is changed and stored
        // back.
        AppDriver.waitFor(() -> AppDriver.inBackground(app::getUserData) != null);
        // Both writes run through inBackground, off the main thread; the null is only the
        // callable's return value.
        AppDriver.inBackground(() -> {
            app.getPelladexClient().account().setUserProfileAttribute("pelladex_nps_nextdisplay",
                    Long.toString(at / 1000));
            UserData user = app.getUserData();
            user.setNpmNextDisplayAt(at);
            app.storeUserData(user);
            return null;
        });
    }

    /**
     * Opens the main screen, goes into a room and uploads a file picked from another app.
     */
    private DirectoryActivity uploadFile(Intent login, String name) throws Exception {
        // The room is created before the main screen is built, so the first listing already shows
        // it.
        adminRequest("POST", "/admin/api/v4/nodes/rooms", "{\"name\": \"Room\"}");
        // Grants READ_EXTERNAL_STORAGE up front so the upload does not depend on a permission
        // prompt.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class, login).setup().get();
        // Signing in has loaded the account (with the survey time)
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> AppDriver.app().getUserData()) != null);

        AppDriver.waitFor(() -> rowOf(directory, "Room") >= 0);
        ListView list = list(directory);
        int row = rowOf(directory, "Room");
        list.performItemClick(null, row, list.getItemIdAtPosition(row));

        directory.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(() -> directory.getSupportFragmentManager().findFragmentByTag("create_fragment") != null);
        DialogFragment sheet = (DialogFragment) directory.getSupportFragmentManager().findFragmentByTag("create_fragment");
        sheet.getView().findViewById(R.id.container_upload_file).performClick();
        // The upload action starts an ACTION_GET_CONTENT intent; started waits for it and drops
        // other intents started before it.
        Intent picker = started(directory, intent -> Intent.ACTION_GET_CONTENT.equals(intent.getAction()));

        File file = mFolder.newFile(name);
        Files.write(file.toPath(), "shared content".getBytes());
        Robolectric.setupContentProvider(OtherAppFiles.class, OtherAppFiles.AUTHORITY);
        // Answers that request with the provider's content URI for the temporary file, as another
        // app would.
        shadowOf(directory).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + OtherAppFiles.AUTHORITY + file.getPath())));

        // The file's row appears once the upload is listed; idle then runs the main-thread work
        // queued after it.
        AppDriver.waitFor(() -> rowOf(directory, name) >= 0);
        shadowOf(Looper.getMainLooper()).idle();
        return directory;
    }

    private static ListView list(DirectoryActivity directory) {
        Fragment fragment = directory.getSupportFragmentManager().findFragmentByTag("directory_fragment");
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
    }

    private static int rowOf(DirectoryActivity directory, String name) {
        ListView list = list(directory);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Compares with the name FileUtils.buildName makes from type, name and extension, so
            // both the room and the uploaded file are found by the names the tests use.
            if (item instanceof NodeData && name.equals(FileUtils.buildName(((NodeData) item).getType(),
                    ((NodeData) item).getName(), ((NodeData) item).getExtension()))) {
                return i;
            }
        }
        return -1;
    }

    private static Intent nextStarted(Activity activity, Class<?> expected) throws Exception {
        // Matches only explicit intents whose class is the expected one.
        return started(activity, intent -> intent.getComponent() != null
                && expected.getName().equals(intent.getComponent().getClassName()));
    }

    /**
     * Waits until the activity has started an activity that matches, passing over others.
     */
    private static Intent started(Activity activity, Predicate<Intent> match) throws Exception {
        Intent[] found = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent intent;
            // Takes intents off the queue one by one; each one that does not match is dropped, so
            // later lookups never see it.
            while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                found[0] = match.test(intent) ? intent : null;
            }
            // found is an array so the lambda can store the match; waitFor retries until one turns
            // up.
            return found[0] != null;
        });
        return found[0];
    }

    private static Menu menu(Activity activity) {
        // Idles first so that the toolbar menu shows the latest enabled state.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Taps the toolbar action, which must be enabled.
     */
    private static void send(Activity activity, int itemId) {
        assertTrue(menu(activity).findItem(itemId).isEnabled());
        menu(activity).performIdentifierAction(itemId, 0);
        // Idles so that the work triggered by the action runs before the test checks whether the
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray feedback() throws Exception {
        return new JSONArray(adminRequest("GET", "/admin/feedback", null));
    }

    private JSONArray waitForFeedback(int count) throws Exception {
        // Waits until at least count items are on the server, then reads the list once more.
        AppDriver.waitFor(() -> feedback().length() >= count);
        return feedback();
    }

    /**
     * Waits until the user's next survey time on the server lies 90 days after the given time.
     */
    private String waitForNpsAttribute(long after) throws Exception {
        String[] value = new String[1];
        AppDriver.waitFor(() -> {
            value[0] = AppDriver.inBackground(() -> AppDriver.app().getPelladexClient().account()
                    .getUserProfileAttribute("pelladex_nps_nextdisplay"));
            // Turns seconds into milliseconds and compares with after truncated to whole seconds
            // plus 90 days, since the server keeps no milliseconds.
            return value[0] != null && Long.parseLong(value[0]) * 1000 >= after / 1000 * 1000 + 90 * DAY;
        });
        return value[0];
    }
}
