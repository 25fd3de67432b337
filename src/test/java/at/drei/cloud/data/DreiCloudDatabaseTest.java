/*
 * Tests the app's Room database through its DAOs: a user row stored, read back and deleted, a
 * folder deletion that cascades to its file and that file's download record, and a hand-built
 * version-1 file brought up by the migrations. Every DAO call runs through AppDriver.inBackground,
 * which returns the lambda's value. The database comes from the application, and AppTestCase
 * closes it after each test. The migration test closes and deletes it first, so the file it writes
 * by hand is the one opened.
 */
package at.drei.cloud.data;

import static at.drei.cloud.AppDriver.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import at.drei.cloud.AppTestCase;
import at.drei.cloud.AppDriver;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.UserData;

import org.junit.Test;

import java.io.File;

/**
 * The Room classes the start-up rests on: DAO round trips, the cascades, and the migrations.
 */
public class DreiCloudDatabaseTest extends AppTestCase {

    /**
     * Version-1 layout, one CREATE statement per table, run in order on an empty file by the
     * migration test. It includes encryption_password, whose row the test later expects to read
     * back through the encryption DAO.
     */
    private static final String[] SCHEMA_V1 = {
            "CREATE TABLE IF NOT EXISTS `rooms` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `client_version` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, `parent_id` INTEGER, `parent_path` TEXT, `manage` INTEGER NOT NULL, `read_node` INTEGER NOT NULL, `create_node` INTEGER NOT NULL, `change_node` INTEGER NOT NULL, `delete_node` INTEGER NOT NULL, `manage_ul_share` INTEGER NOT NULL, `manage_dl_share` INTEGER NOT NULL, `read_recycle_bin` INTEGER NOT NULL, `restore_recycle_bin` INTEGER NOT NULL, `delete_recycle_bin` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `nodes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `name` TEXT, `extension` TEXT, `size` INTEGER NOT NULL, `client_version` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, `count_children` INTEGER, `parent_id` INTEGER, `parent_path` TEXT, `hash` TEXT, `created_at` TEXT, `created_by` TEXT, `changed_at` TEXT, `changed_by` TEXT, `classification` INTEGER, `notes` TEXT, `count_upload_shares` INTEGER, `count_download_shares` INTEGER, `is_encrypted` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, `manage` INTEGER NOT NULL, `read_node` INTEGER NOT NULL, `create_node` INTEGER NOT NULL, `change_node` INTEGER NOT NULL, `delete_node` INTEGER NOT NULL, `manage_ul_share` INTEGER NOT NULL, `manage_dl_share` INTEGER NOT NULL, `read_recycle_bin` INTEGER NOT NULL, `restore_recycle_bin` INTEGER NOT NULL, `delete_recycle_bin` INTEGER NOT NULL, `download_status` INTEGER NOT NULL, `thumbnail_status` INTEGER NOT NULL, FOREIGN KEY(`parent_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE IF NOT EXISTS `auth_token` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `access_token` TEXT, `refresh_token` TEXT)",
            "CREATE TABLE IF NOT EXISTS `user` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `first_name` TEXT, `last_name` TEXT, `email` TEXT, `has_encryption_enabled` INTEGER NOT NULL DEFAULT 0, `needs_accept_eula` INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS `server_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` TEXT)",
            "CREATE TABLE IF NOT EXISTS `branding_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_url` TEXT, `changed_at` INTEGER NOT NULL, `downloaded_at` INTEGER NOT NULL, `product_name` TEXT, `primary_color` TEXT, `primary_dark_color` TEXT, `accent_color` TEXT, `colorize_ui_bars` INTEGER NOT NULL, `start_background` TEXT, `start_logo` TEXT, `start_ingredient_logo` TEXT, `drawer_header_logo` TEXT, `imprint_url` TEXT, `privacy_url` TEXT, `support_url` TEXT)",
            "CREATE TABLE IF NOT EXISTS `downloads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bytes_read` INTEGER, `bytes_total` INTEGER, `error_code` INTEGER, `is_pinned` INTEGER NOT NULL, FOREIGN KEY(`_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE IF NOT EXISTS `uploads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `batch_id` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL, `file_uri` TEXT, `file_name` TEXT, `classification` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bytes_send` INTEGER, `bytes_total` INTEGER, `error_code` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `image_downloads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bytes_read` INTEGER, `bytes_total` INTEGER, `error_code` INTEGER, FOREIGN KEY(`_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE IF NOT EXISTS `files` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `name` TEXT, `extension` TEXT, `server_version` INTEGER NOT NULL, `hash` TEXT, FOREIGN KEY(`_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE encryption_password (_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT)",
            "CREATE TABLE auth_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT)",
    };


    /**
     * Builds a node with the given id, parent and type, named after the type and id. For example,
     * node(11, 10, "folder") gives folder11 under parent 10. The parent path is fixed at "/"
     * because these tests check only ids and types.
     */
    private static NodeData node(long id, long parentId, String type) {
        NodeData node = new NodeData();
        node.setId(id);
        node.setParentId(parentId);
        node.setType(type);
        node.setName(type + id);
        node.setParentPath("/");
        return node;
    }

    /**
     * The id set here, 4711, is the one read returns, not one the table assigns. After delete,
     * read gives null.
     */
    @Test
    public void userRowKeepsServerIdAndIsRemovedWhole() throws Exception {
        DreiCloudDatabase db = AppDriver.app().getDatabase();
        UserData user = new UserData();
        user.setId(4711);
        user.setFirstName("Ann");
        user.setEMail("ann@example.org");
        user.setHasEncryptionEnabled(true);

        // Update returns nothing, so the lambda returns null to give inBackground a value.
        inBackground(() -> { db.userDataDao().update(user); return null; });
        UserData read = inBackground(() -> db.userDataDao().read());
        assertEquals(4711, read.getId());
        assertEquals("ann@example.org", read.getEMail());
        assertTrue(read.hasEncryptionEnabled());

        inBackground(() -> { db.userDataDao().delete(); return null; });
        assertNull(inBackground(() -> db.userDataDao().read()));
    }

    /**
     * Builds room 10 under root 0, folder 11 in the room and file 12 in the folder, and gives file
     * 12 a download record. Deleting the folder must remove the file and its download and leave
     * the room.
     */
    @Test
    public void deletingFolderRemovesItsFilesAndTheirDownloads() throws Exception {
        DreiCloudDatabase db = AppDriver.app().getDatabase();
        // The fresh database holds the root node 0 that rooms hang from.
        assertEquals("root", inBackground(() -> db.nodeDataDao().getNode(0)).getType());
        DownloadData download = new DownloadData();
        download.setId(12);
        download.setStatus(5);
        // Parents go in before children and the download after its node, so each parent_id and
        // download id points at an existing row when inserted.
        inBackground(() -> {
            db.nodeDataDao().insert(node(10, 0, "room"));
            db.nodeDataDao().insert(node(11, 10, "folder"));
            db.nodeDataDao().insert(node(12, 11, "file"));
            // The download's id 12 is the node's id, which ties the record to file 12.
            db.downloadDataDao().insert(download);
            db.nodeDataDao().delete(11);
            return null;
        });

        assertNull(inBackground(() -> db.nodeDataDao().getNode(12)));
        assertNull(inBackground(() -> db.downloadDataDao().getDownload(12)));
        assertEquals("room", inBackground(() -> db.nodeDataDao().getNode(10)).getType());
    }

    @Test
    public void versionOneDatabaseMigratesToTen() throws Exception {
        // The open application database is closed and its file deleted, so getDatabase must open
        // the file written below under the same name.
        AppDriver.closeDatabase();
        AppDriver.app().deleteDatabase("pelladex.db");
        File file = AppDriver.app().getDatabasePath("pelladex.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : SCHEMA_V1) {
            old.execSQL(sql);
        }
        // One password row, and one user row with id 4711 and only a first name. The other user
        // columns are nullable or default to 0, so the insert succeeds.
        ContentValues password = new ContentValues();
        password.put("_id", 1);
        password.put("password", "pw");
        old.insert("encryption_password", null, password);
        ContentValues user = new ContentValues();
        user.put("_id", 4711);
        user.put("first_name", "Ann");
        old.insert("user", null, user);
        // Room compares this stored version with its own on open, so version 1 makes it run the
        // migrations from 1 rather than treat the file as new.
        old.setVersion(1);
        old.close();

        // Room opens the file lazily, so the migrations run on the first DAO access below.
        DreiCloudDatabase db = DreiCloudDatabase.getDatabase(AppDriver.app());

        assertEquals("Ann", inBackground(() -> db.userDataDao().read()).getFirstName());
        // The encryption row gains the version A and keeps its password pw.
        assertEquals("A", inBackground(() -> db.encryptionDataDao().read()).getVersion());
        assertEquals("pw", inBackground(() -> db.encryptionDataDao().read()).getPassword());
        // The old file had no password-policies table, yet afterwards a row with key 2 and minimum
        // length 8 exists, so the migrations create and fill it.
        assertEquals(8, inBackground(() -> db.passwordPoliciesDataDao().read(2)).getMinLength());
    }
}
