package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;

import com.google.android.material.navigation.NavigationView;
import com.pelladex.sdk.model.CreateFolderRequest;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.Node;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * Creating rooms and folders, renaming rooms, folders and files and deleting nodes from
 * the main screen as a user would; then the name rules of the name dialogs. (The server's
 * validation errors are in PickerTest.)
 */
public class NodeEditTest extends ServerTestCase {

    private DirectoryActivity mActivity;

    @Test
    public void createRoomAtRootAndInRoom() throws Exception {
        open();

        // At the root the button asks for a room's name at once.
        mActivity.findViewById(R.id.fab).performClick();
        enterName("create_room_fragment", "Projects");
        AppDriver.waitFor(() -> nodePosition(mActivity, "Projects") >= 0);
        Node room = child(0, "Projects");
        assertEquals("room", room.getType().getValue());

        // In a room it opens the create sheet.
        clickRow("Projects");
        mActivity.findViewById(R.id.fab).performClick();
        sheet("create_fragment").findViewById(R.id.container_create_room).performClick();
        enterName("create_room_fragment", "Drafts");
        AppDriver.waitFor(() -> nodePosition(mActivity, "Drafts") >= 0);
        assertEquals("room", child(room.getId(), "Drafts").getType().getValue());
    }

    @Test
    public void createFolderFromCreateSheetInRoom() throws Exception {
        admin().nodes().createRoom(new CreateRoomRequest.Builder("Team").build());
        open();

        clickRow("Team");
        mActivity.findViewById(R.id.fab).performClick();
        sheet("create_fragment").findViewById(R.id.container_create_folder).performClick();
        enterName("create_folder_fragment", "Docs");

        AppDriver.waitFor(() -> nodePosition(mActivity, "Docs") >= 0);
        Node folder = child(child(0, "Team").getId(), "Docs");
        assertEquals("folder", folder.getType().getValue());
    }

    @Test
    public void renameRoomFolderAndFileFromMoreSheet() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Team").build()).getId();
        admin().nodes().createFolder(new CreateFolderRequest.Builder(roomId, "Docs").build());
        upload(roomId, "notes.txt");
        open();

        rename("Team", "edit_room_fragment", "Crew");
        clickRow("Crew");
        rename("Docs", "edit_folder_fragment", "Papers");
        rename("notes.txt", "edit_file_fragment", "minutes.txt");

        assertNotNull(child(0, "Crew"));
        assertNotNull(child(roomId, "Papers"));
        assertNotNull(child(roomId, "minutes.txt"));
        assertNull(child(roomId, "notes.txt"));
    }

    @Test
    public void deleteSelectedFiles() throws Exception {
        long roomId = admin().nodes().createRoom(new CreateRoomRequest.Builder("Team").build()).getId();
        upload(roomId, "a.txt");
        upload(roomId, "b.txt");
        upload(roomId, "c.txt");
        // Wide enough for the selection's actions to show in its bar, not in the overflow menu.
        RuntimeEnvironment.setQualifiers("w600dp-h900dp");
        open();

        clickRow("Team");
        AppDriver.waitFor(() -> nodePosition(mActivity, "c.txt") >= 0);
        nodeList(mActivity).setItemChecked(nodePosition(mActivity, "a.txt"), true);
        nodeList(mActivity).setItemChecked(nodePosition(mActivity, "b.txt"), true);
        actionItem(R.id.action_delete).performClick();
        dialog("delete_fragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.waitFor(() -> nodePosition(mActivity, "a.txt") < 0 && nodePosition(mActivity, "b.txt") < 0);
        assertNull(child(roomId, "a.txt"));
        assertNull(child(roomId, "b.txt"));
        assertNotNull(child(roomId, "c.txt"));
        assertTrue(nodePosition(mActivity, "c.txt") >= 0);
    }

    @Test
    public void nameRulesKeepTheCreateButtonDisabled() throws Exception {
        open();
        mActivity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = dialog("create_room_fragment");
        EditText nameView = dialog.findViewById(R.id.view_name);
        View create = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(create.isEnabled());
        String reserved = mActivity.getString(R.string.message_e_reserved_name);
        for (String name : new String[] {"CON", "lpt1.txt", "nul", ".hidden"}) {
            nameView.setText(name);
            assertFalse(name, create.isEnabled());
            assertEquals(name, reserved, String.valueOf(nameView.getError()));
        }
        for (String name : new String[] {"a:b", "x/y", "why?", "back\\slash", "pipe|d"}) {
            nameView.setText(name);
            assertFalse(name, create.isEnabled());
            assertTrue(name, String.valueOf(nameView.getError()).contains("<>:"));
        }
        // Emoji are dropped as they are typed.
        nameView.setText("Plans\uD83D\uDE00");
        assertEquals("", nameView.getText().toString());

        nameView.setText("Console");
        assertTrue(create.isEnabled());
        TextView remaining = dialog.findViewById(R.id.view_chars);
        assertTrue(remaining.getText().toString().contains("143"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the main screen and waits, as a user would, until it shows the account in the drawer. */
    private void open() throws Exception {
        mActivity = openDirectory().get();
        AppDriver.waitFor(() -> userShown(mActivity));
    }

    private static boolean userShown(DirectoryActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        TextView name = drawer.getHeaderView(0).findViewById(R.id.view_name);
        return name.getText().length() > 0;
    }

    /** Types the name into the name dialog shown under the tag and presses its positive button. */
    private void enterName(String tag, String name) throws Exception {
        AlertDialog dialog = dialog(tag);
        EditText nameView = dialog.findViewById(R.id.view_name);
        nameView.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the More sheet of the row, edits its name in the dialog and waits for the new name in the list. */
    private void rename(String name, String dialogTag, String newName) throws Exception {
        AppDriver.waitFor(() -> nodePosition(mActivity, name) >= 0);
        row(name).findViewById(R.id.icon_more).performClick();
        sheet("more_fragment").findViewById(R.id.container_edit).performClick();
        enterName(dialogTag, newName);
        AppDriver.waitFor(() -> nodePosition(mActivity, newName) >= 0 && nodePosition(mActivity, name) < 0);
    }

    /** Waits for the bottom sheet under the tag and returns its view. */
    private View sheet(String tag) throws Exception {
        AppDriver.waitFor(() -> fragment(tag) != null && fragment(tag).getView() != null);
        return fragment(tag).getView();
    }

    /** The item of the selection's action bar. */
    private View actionItem(int id) throws Exception {
        AppDriver.waitFor(() -> mActivity.findViewById(id) != null);
        return mActivity.findViewById(id);
    }

    private void clickRow(String name) throws Exception {
        AppDriver.waitFor(() -> nodePosition(mActivity, name) >= 0);
        int position = nodePosition(mActivity, name);
        nodeList(mActivity).performItemClick(row(name), position, nodeList(mActivity).getAdapter().getItemId(position));
        AppDriver.waitFor(() -> nodePosition(mActivity, name) < 0);
    }

    /** The row view the list shows for the node with this name. */
    private View row(String name) {
        int position = nodePosition(mActivity, name);
        return nodeList(mActivity).getAdapter().getView(position, null, nodeList(mActivity));
    }

    private AlertDialog dialog(String tag) throws Exception {
        AppDriver.waitFor(() -> fragment(tag) != null && ((DialogFragment) fragment(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) fragment(tag)).getDialog();
    }

    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void upload(long parentId, String name) throws Exception {
        byte[] bytes = ("content of " + name).getBytes("UTF-8");
        admin().nodes().uploadFile(name, new FileUploadRequest.Builder(parentId, name).build(),
                new ByteArrayInputStream(bytes), bytes.length, null);
    }

    /** The server's child of the parent with this name, null if there is none. */
    private Node child(long parentId, String name) throws Exception {
        for (Node node : admin().nodes().getNodes(parentId, 0, 500).getItems()) {
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }
}
