/*
 * Builds and migrates a local SQLite schema through Android's SQLiteOpenHelper callbacks. A new
 * database gets the version 1 tables from createOriginal. Each private method annotated with
 * OldDbUpdate whose newVersion falls in the requested range is then found by reflection, sorted by
 * its order value and invoked in turn. Upgrades run only the scripts above the stored version,
 * while downgrades drop the listed tables and replay from version 1 up to the target. Foreign key
 * enforcement is switched on each time a connection opens.
 */
package at.drei.cloud.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * {@link SQLiteOpenHelper} implementation to provide schema.
 * <p>
 *   Schema changes are handled in onCreate, onUpgrade and onDowngrade, please read more at
 *   {@link SQLiteOpenHelper}.
 * </p>
 * <p>
 *   The schema is always built by creating the original (version 1) schema and then executing
 *   every update script in order up to the targeted version. On a downgrade all tables are
 *   dropped and the schema is rebuilt the same way up to the targeted version.
 * </p>
 * <p>
 *   Each update is implemented as an "update script" which must be annotated with
 *   {@link OldDbUpdate}; {@link #update(SQLiteDatabase, int, int)} will execute these methods.
 * </p>
 */
public class OldDbHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = OldDbHelper.class.getSimpleName();

	/**
	 * File name passed to SQLiteOpenHelper, which opens or creates the database under this name in
	 * the app's database directory.
	 */
	private static final String DATABASE_NAME = "old_pelladex.db";
	/**
	 * Target schema version: onCreate replays scripts up to it, so it has to equal the highest
	 * newVersion among the OldDbUpdate scripts (8, from updateV8). Raising it makes existing
	 * databases go through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 8;

	public OldDbHelper(Context context) {
		// A null cursor factory makes SQLiteOpenHelper use the default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database is built like an upgrade from version 1; with version 8 the range (1, 8]
		// selects updateV2 through updateV8.
		createOriginal(db);
		update(db, 1, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Going from 5 to 8 runs updateV6, updateV7 and updateV8, in their order values 5, 6 and
		// 7.
		update(db, oldVersion, newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No step-down scripts exist, so stored data is discarded and the schema is rebuilt from
		// scratch up to newVersion.
		clean(db);
		createOriginal(db);
		update(db, 1, newVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// SQLite leaves foreign keys off by default; enabling them makes REFERENCES clauses, such
		// as ON DELETE CASCADE from downloads and files to nodes, take effect on this connection.
		db.setForeignKeyConstraintsEnabled(true);
	}

    /**
     * Drops the listed tables so onDowngrade starts from an empty schema; IF EXISTS lets it run
     * whatever version was stored, since older versions lack some of these tables.
     */
    private void clean(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS server_data");
        db.execSQL("DROP TABLE IF EXISTS branding_data");
        db.execSQL("DROP TABLE IF EXISTS auth_data");
        db.execSQL("DROP TABLE IF EXISTS auth_token");
        db.execSQL("DROP TABLE IF EXISTS rooms");
        db.execSQL("DROP TABLE IF EXISTS nodes");
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS uploads");
        db.execSQL("DROP TABLE IF EXISTS downloads");
        db.execSQL("DROP TABLE IF EXISTS image_downloads");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS encryption_password");
    }

    /**
     * Creates the version 1 schema, which the OldDbUpdate scripts take as their starting point,
     * and seeds nodes with a root row.
     */
    private void createOriginal(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE auth_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, password TEXT, method TEXT, language TEXT);");
        db.execSQL("CREATE TABLE auth_token (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT);");

        db.execSQL("CREATE TABLE nodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT COLLATE LOCALIZED, extension TEXT, size INTEGER, download_status INTEGER NOT NULL DEFAULT 0, count_children INTEGER, parent_id INTEGER REFERENCES nodes (_id) ON UPDATE CASCADE, parent_path TEXT, hash TEXT, created_at TEXT, created_by TEXT, changed_at TEXT, changed_by TEXT, classification INTEGER, notes TEXT, count_upload_shares INTEGER NOT NULL DEFAULT 0, count_download_shares INTEGER NOT NULL DEFAULT 0, is_encrypted INTEGER NOT NULL DEFAULT 0, is_favorite INTEGER NOT NULL DEFAULT 0, has_thumbnail INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, created_at INTEGER NOT NULL, status INTEGER NOT NULL, bytes_read INTEGER, bytes_total INTEGER, error_code INTEGER, is_pinned INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, file_uri TEXT, file_name TEXT, classification INTEGER, status INTEGER NOT NULL DEFAULT 0, bytes_send INTEGER, bytes_total INTEGER, error_code INTEGER);");
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT, email TEXT, needs_accept_eula INTEGER NOT NULL DEFAULT 0, needs_change_user_name INTEGER NOT NULL DEFAULT 0, needs_change_password INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE server_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, auth_methods TEXT NOT NULL DEFAULT '',allow_weak_passwords INTEGER NOT NULL DEFAULT 0, eula_active INTEGER NOT NULL DEFAULT 0);");

        ContentValues values = new ContentValues();
        // Root node with _id 0, so top-level nodes can store parent_id 0 and still satisfy the
        // self reference on nodes(_id).
        values.put("_id", 0L);
        values.put("type", "root");
        values.put("name", "");
        values.put("extension", "");
        values.put("parent_path", "");
        db.insert("nodes", null, values);
    }

    /**
     * Database update factory; handles actual schema modifications (i.e. update is after each schema change).
     *
     * @param db DB to update
     * @param oldVersion Old DB version the update is starting from
     * @param newVersion DB version the update is targeting
     */
    private void update(SQLiteDatabase db, int oldVersion, int newVersion) {

        //Gather all methods annotated as update script and use them to upgrade the DB
        ArrayList<Method> updateMethods = new ArrayList<Method>();

        //Gather all update methods within the requested version range
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(OldDbUpdate.class)) {
                OldDbUpdate annotation = method.getAnnotation(OldDbUpdate.class);
                // A script qualifies when its newVersion lies in (oldVersion, newVersion];
                // updating from 2 to 4 picks updateV3 (3) and updateV4 (4) but not updateV2 (2).
                if (annotation.newVersion() > oldVersion && annotation.newVersion() <= newVersion) {
                    updateMethods.add(method);
                }
            }
        }

        //Sort all update methods based on their order
        Collections.sort(updateMethods, new Comparator<Method>() {
            @Override
            public int compare(Method lhs, Method rhs) {
                // Returns a negative value when lhs has the lower order, so lower order runs
                // first; getDeclaredMethods returns methods in no defined order, which is why the
                // sort is needed.
                return lhs.getAnnotation(OldDbUpdate.class).order() -
                        rhs.getAnnotation(OldDbUpdate.class).order();
            }
        });

        Log.i(LOG_TAG, String.format("Executing updates from V%d.", oldVersion));
        for (Method updateMethod : updateMethods) {
            try {
                OldDbUpdate annotation = updateMethod.getAnnotation(OldDbUpdate.class);
                Log.i(LOG_TAG, String.format("Executing update V%d.", annotation.newVersion()));
                // Each script receives the same open database; only the annotation, not the method
                // name, decides whether and when it runs.
                updateMethod.invoke(this, db);
                Log.i(LOG_TAG, String.format("Completed update V%d.", annotation.newVersion()));
            } catch (Exception e) {
                // A failing script, which invoke wraps in an InvocationTargetException, is only
                // printed; the loop goes on with the next script.
                e.printStackTrace();
            }
        }
    }

	/**
	 * Recreates nodes so that parent_id cascades on delete instead of on update; dropping the
	 * table discards its rows, so the root row is inserted again below.
	 */
	@OldDbUpdate(oldVersion = 1, newVersion = 2, order = 1)
	private void updateV2(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS nodes;");
        db.execSQL("CREATE TABLE nodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT COLLATE LOCALIZED, extension TEXT, size INTEGER, count_children INTEGER, parent_id INTEGER REFERENCES nodes (_id) ON DELETE CASCADE, parent_path TEXT, hash TEXT, created_at TEXT, created_by TEXT, changed_at TEXT, changed_by TEXT, classification INTEGER, notes TEXT, count_upload_shares INTEGER NOT NULL DEFAULT 0, count_download_shares INTEGER NOT NULL DEFAULT 0, is_encrypted INTEGER NOT NULL DEFAULT 0, is_favorite INTEGER NOT NULL DEFAULT 0, download_status INTEGER NOT NULL DEFAULT 0, has_thumbnail INTEGER NOT NULL DEFAULT 0);");

        // Holds one row of permission flags per node, sharing the node's _id and deleted along
        // with it.
        db.execSQL("CREATE TABLE node_permissions (_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, manage INTEGER NOT NULL DEFAULT 0, read_node INTEGER NOT NULL DEFAULT 0, create_node INTEGER NOT NULL DEFAULT 0, change_node INTEGER NOT NULL DEFAULT 0, delete_node INTEGER NOT NULL DEFAULT 0, manage_ul_share INTEGER NOT NULL DEFAULT 0, manage_dl_share INTEGER NOT NULL DEFAULT 0, read_recycle_bin INTEGER NOT NULL DEFAULT 0, restore_recycle_bin INTEGER NOT NULL DEFAULT 0, delete_recycle_bin INTEGER NOT NULL DEFAULT 0);");

        ContentValues values = new ContentValues();
        values.put("_id", 0L);
        values.put("type", "root");
        values.put("name", "");
        values.put("extension", "");
        values.put("parent_path", "");
        db.insert("nodes", null, values);
	}

    @OldDbUpdate(oldVersion = 2, newVersion = 3, order = 2)
    private void updateV3(SQLiteDatabase db) {
        // SQLite only accepts adding a NOT NULL column with a non-null default, and DEFAULT 0 also
        // fills the existing user rows.
        db.execSQL("ALTER TABLE user ADD COLUMN has_encryption_enabled INTEGER NOT NULL DEFAULT 0;");

        db.execSQL("CREATE TABLE encryption_password (_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT);");
    }

    @OldDbUpdate(oldVersion = 3, newVersion = 4, order = 3)
    private void updateV4(SQLiteDatabase db) {
        // Nullable version columns are added in place, and existing nodes keep NULL in them.
        db.execSQL("ALTER TABLE nodes ADD COLUMN client_version INTEGER;");
        db.execSQL("ALTER TABLE nodes ADD COLUMN server_version INTEGER;");

        // Rows share the _id of their node and are deleted with it.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, path TEXT, name TEXT, extension TEXT, server_version INTEGER NOT NULL DEFAULT 0, hash TEXT);");
    }

    @OldDbUpdate(oldVersion = 4, newVersion = 5, order = 4)
    private void updateV5(SQLiteDatabase db) {
        // The single token column is replaced by renaming the old table, creating the new layout
        // and copying the rows across.
        db.execSQL("ALTER TABLE auth_token RENAME TO auth_token_old;");
        db.execSQL("CREATE TABLE auth_token (_id INTEGER PRIMARY KEY AUTOINCREMENT, access_token TEXT, refresh_token TEXT);");
        // Columns match by position: _id is kept, token becomes access_token and refresh_token
        // starts as NULL.
        db.execSQL("INSERT INTO auth_token "
                +"SELECT _id, token, NULL FROM auth_token_old;");

        db.execSQL("DROP TABLE IF EXISTS auth_token_old;");
    }

    @OldDbUpdate(oldVersion = 5, newVersion = 6, order = 5)
    private void updateV6(SQLiteDatabase db) {
        // node_permissions references nodes, so it is dropped first; its flags move into columns
        // of the new nodes and rooms tables.
        db.execSQL("DROP TABLE IF EXISTS node_permissions;");
        db.execSQL("DROP TABLE IF EXISTS nodes;");

        // rooms is a second self-referencing tree that carries the same permission flags as nodes.
        db.execSQL("CREATE TABLE rooms (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE LOCALIZED, client_version INTEGER, server_version INTEGER, parent_id INTEGER REFERENCES rooms (_id) ON DELETE CASCADE, parent_path TEXT, manage INTEGER NOT NULL DEFAULT 0, read_node INTEGER NOT NULL DEFAULT 0, create_node INTEGER NOT NULL DEFAULT 0, change_node INTEGER NOT NULL DEFAULT 0, delete_node INTEGER NOT NULL DEFAULT 0, manage_ul_share INTEGER NOT NULL DEFAULT 0, manage_dl_share INTEGER NOT NULL DEFAULT 0, read_recycle_bin INTEGER NOT NULL DEFAULT 0, restore_recycle_bin INTEGER NOT NULL DEFAULT 0, delete_recycle_bin INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE nodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT COLLATE LOCALIZED, extension TEXT, size INTEGER, client_version INTEGER, server_version INTEGER, count_children INTEGER, parent_id INTEGER REFERENCES nodes (_id) ON DELETE CASCADE, parent_path TEXT, hash TEXT, created_at TEXT, created_by TEXT, changed_at TEXT, changed_by TEXT, classification INTEGER, notes TEXT, count_upload_shares INTEGER NOT NULL DEFAULT 0, count_download_shares INTEGER NOT NULL DEFAULT 0, is_encrypted INTEGER NOT NULL DEFAULT 0, is_favorite INTEGER NOT NULL DEFAULT 0, manage INTEGER NOT NULL DEFAULT 0, read_node INTEGER NOT NULL DEFAULT 0, create_node INTEGER NOT NULL DEFAULT 0, change_node INTEGER NOT NULL DEFAULT 0, delete_node INTEGER NOT NULL DEFAULT 0, manage_ul_share INTEGER NOT NULL DEFAULT 0, manage_dl_share INTEGER NOT NULL DEFAULT 0, read_recycle_bin INTEGER NOT NULL DEFAULT 0, restore_recycle_bin INTEGER NOT NULL DEFAULT 0, delete_recycle_bin INTEGER NOT NULL DEFAULT 0, download_status INTEGER NOT NULL DEFAULT 0, has_thumbnail INTEGER NOT NULL DEFAULT 0);");

        // Both trees get a root row with _id 0; the rooms root sets only _id, name and
        // parent_path.
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", 0L);
        contentValues.put("name", "");
        contentValues.put("parent_path", "");

        ContentValues values = new ContentValues();
        values.put("_id", 0L);
        values.put("type", "root");
        values.put("name", "");
        values.put("extension", "");
        values.put("parent_path", "");
        db.insert("rooms", null, contentValues);
        db.insert("nodes", null, values);
    }

    @OldDbUpdate(oldVersion = 6, newVersion = 7, order = 6)
    private void updateV7(SQLiteDatabase db) {
        // Same layout as downloads without is_pinned, keyed by the node's _id and deleted with the
        // node.
        db.execSQL("CREATE TABLE image_downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, created_at INTEGER NOT NULL, status INTEGER NOT NULL, bytes_read INTEGER, bytes_total INTEGER, error_code INTEGER);");

        // batch_id is nullable, so earlier uploads keep NULL.
        db.execSQL("ALTER TABLE uploads "
                +"ADD COLUMN batch_id INTEGER;");
    }

    @OldDbUpdate(oldVersion = 7, newVersion = 8, order = 7)
    private void updateV8(SQLiteDatabase db) {
        // changed_at and downloaded_at default to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE branding_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_url TEXT, changed_at INTEGER NOT NULL DEFAULT 0, downloaded_at INTEGER NOT NULL DEFAULT 0, product_name TEXT, primary_color TEXT, primary_dark_color TEXT, accent_color TEXT, colorize_ui_bars INTEGER NOT NULL DEFAULT 0, start_background TEXT, start_logo TEXT, start_ingredient_logo TEXT, drawer_header_logo TEXT, imprint_url TEXT, privacy_url TEXT, support_url TEXT);");
    }
}
