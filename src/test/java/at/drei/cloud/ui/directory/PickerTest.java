/*
 * Drives DirectoryActivity and PickerActivity under Robolectric against the test server from
 * ServerTestCase. Each test creates rooms, folders and files through the admin client, works the
 * screens, then checks both the screens and the server. Robolectric only records started
 * activities, so startPicker takes the intent the main screen started for a result, stops the main
 * screen and builds the picker from that intent. returnPick then restarts the main screen and
 * gives it the picker's result code and intent. mController, mActivity and mPickRequest carry this
 * state between the helpers, so open must run before startPicker, and startPicker before
 * returnPick.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.ui.setting.SettingsActivity;

import com.google.android.material.navigation.NavigationView;
import com.pelladex.sdk.model.CreateFolderRequest;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.MoveNodesRequest;
import com.pelladex.sdk.model.Node;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

/**
 * Copying and moving nodes to a folder picked in PickerActivity, and picking a folder
 * for the settings; then the picker's rules and the server's errors shown for these requests.
 */
public class PickerTest extends ServerTestCase {

    /**
     * Controller of the main screen, built by open; startPicker and returnPick move it through
     * pause, stop, restart and resume around the picker.
     */
    private ActivityController<DirectoryActivity> mController;
    private DirectoryActivity mActivity;
    /**
     * Request recorded by startPicker; returnPick hands its intent back together with the picker's
     * result, so it must be set before returnPick runs.
     */
    private ShadowActivity.IntentForResult mPickRequest;

    @Test
    public void copyFileFromMoreSheet() throws Exception {
        long sourceId = room("Source");
        long targetId = room("Target");
        upload(sourceId, "report.txt");
        open();

        clickRow(mActivity, "Source");
        more("report.txt", R.id.container_copy);
        PickerActivity picker = startPicker();
        assertEquals(PickerActivity.ACTION_PICK_COPY_TARGET, picker.getIntent().getAction());
        clickRow(picker, "Target");
        // The picker's button picks the folder it currently shows, here Target, not a selected
        // row.
        returnPick(picker);

        AppDriver.waitFor(() -> snackbar(R.string.message_i_copied));
        assertNotNull(child(targetId, "report.txt"));
        assertNotNull(child(sourceId, "report.txt"));
        // The copy leaves the original in Source, so the main screen, still in Source, keeps
        // listing it.
        assertTrue(nodePosition(mActivity, "report.txt") >= 0);
    }

    @Test
    public void moveSelectedFiles() throws Exception {
        long sourceId = room("Source");
        long targetId = room("Target");
        upload(sourceId, "a.txt");
        upload(sourceId, "b.txt");
        upload(sourceId, "c.txt");
        // Wide enough for the selection's actions to show in its bar, not in the overflow menu.
        RuntimeEnvironment.setQualifiers("w600dp-h900dp");
        open();

        clickRow(mActivity, "Source");
        // Waits until the listing of Source has loaded, since row positions are only valid after
        // that.
        AppDriver.waitFor(() -> nodePosition(mActivity, "c.txt") >= 0);
        // Checks the rows directly on the ListView; the test then waits for action_move to appear
        // before clicking it.
        nodeList(mActivity).setItemChecked(nodePosition(mActivity, "a.txt"), true);
        nodeList(mActivity).setItemChecked(nodePosition(mActivity, "b.txt"), true);
        AppDriver.waitFor(() -> mActivity.findViewById(R.id.action_move) != null);
        mActivity.findViewById(R.id.action_move).performClick();
        PickerActivity picker = startPicker();
        assertEquals(PickerActivity.ACTION_PICK_MOVE_TARGET, picker.getIntent().getAction());
        clickRow(picker, "Target");
        returnPick(picker);

        AppDriver.waitFor(() -> snackbar(R.string.message_i_moved));
        // The moved rows leave the Source listing, while the unchecked c.txt stays in Source on
        // the server.
        AppDriver.waitFor(() -> nodePosition(mActivity, "a.txt") < 0 && nodePosition(mActivity, "b.txt") < 0);
        assertNotNull(child(targetId, "a.txt"));
        assertNotNull(child(targetId, "b.txt"));
        assertNull(child(sourceId, "a.txt"));
        assertNotNull(child(sourceId, "c.txt"));
    }

    @Test
    public void pickFolderForSettings() throws Exception {
        long roomId = room("Photos");
        folder(roomId, "Camera");
        PickerActivity picker = settingsPicker();

        clickRow(picker, "Photos");
        clickRow(picker, "Camera");
        // Back from Camera returns to Photos, and the wait confirms its listing shows again; the
        // expected roomId proves that the button picks the folder shown, not the last one clicked.
        picker.onBackPressed();
        AppDriver.waitFor(() -> nodePosition(picker, "Camera") >= 0);
        picker.findViewById(R.id.fab).performClick();

        AppDriver.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // target_node_id carries the id of the folder shown when the button was tapped; 0 is only
        // the default for a missing extra.
        assertEquals(roomId, shadowOf(picker).getResultIntent().getLongExtra("target_node_id", 0));
    }

    @Test
    public void noTargetInTheSourceOrBelowIt() throws Exception {
        long roomId = room("Team");
        long docsId = folder(roomId, "Docs");
        folder(docsId, "Old");
        folder(roomId, "Other");
        open();

        clickRow(mActivity, "Team");
        more("Docs", R.id.container_move);
        PickerActivity picker = startPicker();
        View pick = picker.findViewById(R.id.fab);
        // The button stays disabled at the top level, in Team where Docs already is, in Docs
        // itself and in any folder below it; only a sibling such as Other enables it.
        assertFalse("root", pick.isEnabled());
        clickRow(picker, "Team");
        assertFalse("source's parent", pick.isEnabled());
        clickRow(picker, "Docs");
        assertFalse("source", pick.isEnabled());
        clickRow(picker, "Old");
        assertFalse("below the source", pick.isEnabled());
        picker.onBackPressed();
        assertFalse("source again", pick.isEnabled());
        // The second back returns to Team, whose listing holds Other.
        picker.onBackPressed();
        clickRow(picker, "Other");
        assertTrue(pick.isEnabled());
    }

    @Test
    public void encryptedTargetNeedsEncryptionSetupWhenAsked() throws Exception {
        long vaultId = room("Vault");
        long plainId = room("Plain");
        encrypt(vaultId);
        PickerActivity picker = settingsPicker();

        clickRow(picker, "Vault");
        // Picking the encrypted room opens the encryption set-up dialog instead of finishing the
        // picker.
        picker.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(() -> fragment(picker, "encryption_setup_fragment") != null);
        assertFalse(picker.isFinishing());

        ((DialogFragment) fragment(picker, "encryption_setup_fragment")).dismiss();
        // With the dialog dismissed, back leads to the top level, where a plain room can still be
        // picked.
        picker.onBackPressed();
        clickRow(picker, "Plain");
        picker.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(picker::isFinishing);
        assertEquals(plainId, shadowOf(picker).getResultIntent().getLongExtra("target_node_id", 0));
    }

    @Test
    public void serverValidationErrorsShowTheirText() throws Exception {
        long roomId = room("Team");
        long docsId = folder(roomId, "Docs");
        long otherId = folder(roomId, "Other");
        open();

        // The name is taken, in other letter case.
        mActivity.findViewById(R.id.fab).performClick();
        // At the top level the main screen's button opens the create-room dialog; TEAM clashes
        // with the existing room Team.
        AlertDialog create = dialog(mActivity, "create_room_fragment");
        ((EditText) create.findViewById(R.id.view_name)).setText("TEAM");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error dialog shows the text of string resource E340 for this rejection.
        assertEquals(mActivity.getString(R.string.E340), errorText());
        dialog(mActivity, "error_fragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first error dialog must be gone before the next step, so that the later errorText
        // reads the second error and not this one.
        AppDriver.waitFor(() -> fragment(mActivity, "error_fragment") == null);

        // Meanwhile, someone else moved the picked target into the folder being moved.
        clickRow(mActivity, "Team");
        more("Docs", R.id.container_move);
        PickerActivity picker = startPicker();
        clickRow(picker, "Team");
        clickRow(picker, "Other");
        // The admin moves Other into Docs after the picker has browsed to it, so the request the
        // main screen sends would move Docs into a folder inside itself, and the server refuses
        // it.
        admin().nodes().moveNodes(new MoveNodesRequest.Builder(docsId).addSourceNode(otherId).build());
        returnPick(picker);
        assertEquals(mActivity.getString(R.string.E330), errorText());
        // Docs stays in Team after the refused move.
        assertNotNull(child(roomId, "Docs"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the main screen and waits, as a user would, until it shows the account in the drawer. */
    private void open() throws Exception {
        mController = openDirectory();
        mActivity = mController.get();
        AppDriver.waitFor(() -> userShown(mActivity));
    }

    /**
     * Reads the name view in the drawer's first header view; empty text means the account is not
     * shown yet.
     */
    private static boolean userShown(DirectoryActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        TextView name = drawer.getHeaderView(0).findViewById(R.id.view_name);
        return name.getText().length() > 0;
    }

    /** Opens the More sheet of the row and taps the action. */
    private void more(String name, int actionId) throws Exception {
        // Waits for the row, then for the sheet fragment and its view, because the action views
        // exist only after the fragment has created its view.
        AppDriver.waitFor(() -> nodePosition(mActivity, name) >= 0);
        row(mActivity, name).findViewById(R.id.icon_more).performClick();
        AppDriver.waitFor(() -> fragment(mActivity, "more_fragment") != null
                && fragment(mActivity, "more_fragment").getView() != null);
        fragment(mActivity, "more_fragment").getView().findViewById(actionId).performClick();
    }

    /** Opens the picker that the main screen started, which covers the main screen meanwhile. */
    private PickerActivity startPicker() throws Exception {
        // Passes only when the next intent started for a result targets PickerActivity; peek
        // leaves it queued, so the get below takes the same one.
        AppDriver.waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null
                && isPicker(shadowOf(mActivity).peekNextStartedActivityForResult().intent));
        mPickRequest = shadowOf(mActivity).getNextStartedActivityForResult();
        // Stopping the main screen lets its later restart and resume run the lifecycle of an
        // activity that returns to the front.
        mController.pause().stop();
        // setup runs create, start and resume on the picker with the exact intent, so its action
        // and extras match what the main screen asked for.
        return Robolectric.buildActivity(PickerActivity.class, mPickRequest.intent).setup().get();
    }

    private static boolean isPicker(Intent intent) {
        // Expects an explicit intent; getComponent returns null for an implicit one.
        return PickerActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Taps the picker's button and hands its result back to the main screen. */
    private void returnPick(PickerActivity picker) throws Exception {
        picker.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(picker::isFinishing);
        // Restart, then the result, then resume follows Android's order for a returning activity,
        // in which onActivityResult arrives before onResume.
        mController.restart();
        shadowOf(mActivity).receiveResult(mPickRequest.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        mController.resume();
    }

    /**
     * Opens the settings from the main screen's drawer, and the picker as the settings screen does
     * for the camera-upload folder.
     */
    private PickerActivity settingsPicker() throws Exception {
        open();
        NavigationView drawer = mActivity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer action starts SettingsActivity; the test checks the intent and builds that
        // activity itself.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        mController.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Calls the settings screen's folder-selection handler directly instead of tapping its
        // preference, then builds the picker from the intent it started for a result.
        settings.onSelectCameraUploadFolder();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The settings screen never gets the result back, so these tests read the picker's result
        // from its shadow.
        return Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
    }

    /** The message of the error dialog, once it shows. */
    private String errorText() throws Exception {
        // android.R.id.message is the standard message view of an AlertDialog.
        TextView message = dialog(mActivity, "error_fragment").findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Waits for both the fragment and its Dialog, since a DialogFragment creates its Dialog only
     * after it has been added.
     */
    private static AlertDialog dialog(AppCompatActivity activity, String tag) throws Exception {
        AppDriver.waitFor(() -> fragment(activity, tag) != null
                && ((DialogFragment) fragment(activity, tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) fragment(activity, tag)).getDialog();
    }

    /**
     * False while no snackbar view exists; true only when its text equals the string resource, so
     * a different message keeps waitFor retrying.
     */
    private boolean snackbar(int messageResId) {
        TextView text = mActivity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null && mActivity.getString(messageResId).equals(text.getText().toString());
    }

    private static Fragment fragment(AppCompatActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Builds a fresh row view from the adapter instead of finding the one on screen, so the name
     * must already be listed.
     */
    private static View row(AppCompatActivity activity, String name) {
        ListView list = nodeList(activity);
        return list.getAdapter().getView(nodePosition(activity, name), null, list);
    }

    private static void clickRow(AppCompatActivity activity, String name) throws Exception {
        AppDriver.waitFor(() -> nodePosition(activity, name) >= 0);
        int position = nodePosition(activity, name);
        ListView list = nodeList(activity);
        list.performItemClick(row(activity, name), position, list.getAdapter().getItemId(position));
        // Waits until the clicked row is gone, which marks that the screen has moved into that
        // folder.
        AppDriver.waitFor(() -> nodePosition(activity, name) < 0);
    }

    private long room(String name) throws Exception {
        return admin().nodes().createRoom(new CreateRoomRequest.Builder(name).build()).getId();
    }

    private long folder(long parentId, String name) throws Exception {
        return admin().nodes().createFolder(new CreateFolderRequest.Builder(parentId, name).build()).getId();
    }

    /** Encrypts the room on the server, as its administrator would. */
    private void encrypt(long roomId) throws Exception {
        adminRequest("PUT", "/admin/rooms/" + roomId + "/encryption", "{\"encrypted\": true}");
    }

    private void upload(long parentId, String name) throws Exception {
        // Encodes as UTF-8 so that bytes.length, passed as the upload size, matches what the
        // stream delivers.
        byte[] bytes = ("content of " + name).getBytes("UTF-8");
        admin().nodes().uploadFile(name, new FileUploadRequest.Builder(parentId, name).build(),
                new ByteArrayInputStream(bytes), bytes.length, null);
    }

    /** The server's child of the parent with this name, null if there is none. */
    private Node child(long parentId, String name) throws Exception {
        // Looks only at the items of this single getNodes call and compares names exactly, so
        // letter case counts.
        for (Node node : admin().nodes().getNodes(parentId, 0, 500).getItems()) {
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }
}
