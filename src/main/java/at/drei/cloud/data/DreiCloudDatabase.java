/*
 * Opens one shared Room database for the app and keeps its schema current. getDatabase builds the
 * instance on its first call. It registers nine one-step migrations, which Room chains from the
 * file's stored version up to 10, and a callback that seeds a root room and a root node when the
 * file is first created. Each Migration object only forwards to an updateVn method that holds the
 * SQL for that step, and later calls reuse the same instance.
 */
package at.drei.cloud.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import at.drei.cloud.data.dao.BrandingDataDao;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.EncryptionDataDao;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.data.dao.PasswordPoliciesDataDao;
import at.drei.cloud.data.dao.RoomDataDao;
import at.drei.cloud.data.dao.ServerDataDao;
import at.drei.cloud.data.dao.TokenDataDao;
import at.drei.cloud.data.dao.UploadDataDao;
import at.drei.cloud.data.dao.UserDataDao;

/**
 * Room database stored in the file pelladex.db. Schema versions 1 to 10 are linked by the one-step
 * migrations below.
 */
public abstract class DreiCloudDatabase extends RoomDatabase {

    public abstract TokenDataDao tokenDataDao();

    public abstract NodeDataDao nodeDataDao();

    public abstract RoomDataDao roomDataDao();

    public abstract DownloadDataDao downloadDataDao();

    public abstract UploadDataDao uploadDataDao();

    public abstract UserDataDao userDataDao();

    public abstract ServerDataDao serverDataDao();

    public abstract PasswordPoliciesDataDao passwordPoliciesDataDao();

    public abstract BrandingDataDao brandingDataDao();

    public abstract ImageDownloadDataDao imageDownloadDataDao();

    public abstract FileDataDao fileDataDao();

    public abstract EncryptionDataDao encryptionDataDao();

    private static final String DATABASE_NAME = "pelladex.db";

    /**
     * Single shared instance, created lazily under the class lock in getDatabase and reused by
     * every later call.
     */
    private static DreiCloudDatabase sInstance = null;

    /**
     * Returns the shared database, building it on the first call; the synchronized block ensures
     * that concurrent first calls build it only once.
     */
    public static DreiCloudDatabase getDatabase(Context context) {
        synchronized (DreiCloudDatabase.class) {
            if (sInstance == null) {
                createDatabase(context);
            }
        }

        return sInstance;
    }

    private static void createDatabase(Context context) {
        // The application context is passed so that the singleton holds no shorter-lived context.
        // Room runs the registered steps in order from the file's stored version; for example, a
        // version-7 file gets V8, then V9, then V10.
        sInstance = Room.databaseBuilder(context.getApplicationContext(), DreiCloudDatabase.class, DATABASE_NAME)
            .addMigrations(MIGRATION_V2)
            .addMigrations(MIGRATION_V3)
            .addMigrations(MIGRATION_V4)
            .addMigrations(MIGRATION_V5)
            .addMigrations(MIGRATION_V6)
            .addMigrations(MIGRATION_V7)
            .addMigrations(MIGRATION_V8)
            .addMigrations(MIGRATION_V9)
            .addMigrations(MIGRATION_V10)
            .addCallback(new Callback() {
                @Override
                public void onCreate(SupportSQLiteDatabase db) {
                    // Room calls onCreate only when the file is first created, after its tables
                    // exist, so a database that reaches version 10 through migrations gets no seed
                    // rows from here.
                    super.onCreate(db);
                    onDatabaseCreate(db);
                }

                @Override
                public void onOpen(SupportSQLiteDatabase db) {
                    super.onOpen(db);
                    onDatabaseOpen(db);
                }
            })
            .build();
    }

    // Inserts the root room and root node rows into a freshly created database.
    private static void onDatabaseCreate(SupportSQLiteDatabase db) {
        // Zero is written into every version, permission, flag, size and status column of both
        // seed rows.
        final int defaultValue = 0;

        final ContentValues roomValues = new ContentValues();
        // Both seed rows use the fixed _id 0 rather than an autoincremented one.
        roomValues.put("_id", 0L);
        roomValues.put("name", "");
        roomValues.put("parent_path", "");

        roomValues.put("client_version", defaultValue);
        roomValues.put("server_version", defaultValue);

        roomValues.put("manage", defaultValue);
        roomValues.put("read_node", defaultValue);
        roomValues.put("create_node", defaultValue);
        roomValues.put("change_node", defaultValue);
        roomValues.put("delete_node", defaultValue);

        roomValues.put("manage_ul_share", defaultValue);
        roomValues.put("manage_dl_share", defaultValue);

        roomValues.put("read_recycle_bin", defaultValue);
        roomValues.put("restore_recycle_bin", defaultValue);
        roomValues.put("delete_recycle_bin", defaultValue);

        // CONFLICT_NONE adds no ON CONFLICT clause, so SQLite's default ABORT handles any
        // constraint violation.
        db.insert("rooms", SQLiteDatabase.CONFLICT_NONE, roomValues);

        final ContentValues nodeValues = new ContentValues();
        nodeValues.put("_id", 0L);
        // The node row has the type root and the same zeroed permissions, plus the node-only
        // encryption, favorite, download, thumbnail and preview status columns.
        nodeValues.put("type", "root");
        nodeValues.put("name", "");
        nodeValues.put("extension", "");
        nodeValues.put("size", defaultValue);

        nodeValues.put("client_version", defaultValue);
        nodeValues.put("server_version", defaultValue);

        nodeValues.put("manage", defaultValue);
        nodeValues.put("is_encrypted", defaultValue);
        nodeValues.put("is_favorite", defaultValue);
        nodeValues.put("read_node", defaultValue);
        nodeValues.put("create_node", defaultValue);
        nodeValues.put("change_node", defaultValue);
        nodeValues.put("delete_node", defaultValue);

        nodeValues.put("manage_ul_share", defaultValue);
        nodeValues.put("manage_dl_share", defaultValue);

        nodeValues.put("read_recycle_bin", defaultValue);
        nodeValues.put("restore_recycle_bin", defaultValue);
        nodeValues.put("delete_recycle_bin", defaultValue);

        nodeValues.put("download_status", defaultValue);

        nodeValues.put("thumbnail_status", defaultValue);
        nodeValues.put("preview_status", defaultValue);

        db.insert("nodes", SQLiteDatabase.CONFLICT_NONE, nodeValues);
    }

    private static void onDatabaseOpen(SupportSQLiteDatabase db) {
    }

    /**
     * Each constant is named for the version it reaches; Room matches its Migration(from, to)
     * pair, and its migrate method only forwards to the matching updateVn.
     */
    private static final Migration MIGRATION_V2 = new Migration(1, 2) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV2(db);
        }
    };

    private static final Migration MIGRATION_V3 = new Migration(2, 3) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV3(db);
        }
    };

    private static final Migration MIGRATION_V4 = new Migration(3, 4) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV4(db);
        }
    };

    private static final Migration MIGRATION_V5 = new Migration(4, 5) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV5(db);
        }
    };

    private static final Migration MIGRATION_V6 = new Migration(5, 6) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV6(db);
        }
    };

    private static final Migration MIGRATION_V7 = new Migration(6, 7) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV7(db);
        }
    };

    private static final Migration MIGRATION_V8 = new Migration(7, 8) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV8(db);
        }
    };

    private static final Migration MIGRATION_V9 = new Migration(8, 9) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV9(db);
        }
    };

    private static final Migration MIGRATION_V10 = new Migration(9, 10) {

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            updateV10(db);
        }
    };

    private static void updateV2(SupportSQLiteDatabase db) {
        // Schema 2 drops auth_data; IF EXISTS keeps the step from failing when the table is
        // absent.
        db.execSQL("DROP TABLE IF EXISTS auth_data;");
    }

    private static void updateV3(SupportSQLiteDatabase db) {
        db.execSQL("ALTER TABLE nodes ADD COLUMN preview_status INTEGER NOT NULL DEFAULT 0;");
        // Existing rows get preview_status 0 from the column default. Image rows (bmp, gif, jpeg,
        // jpg, png) whose download_status is 5 are then set to download_status 0 and
        // preview_status 1, while a pdf row with status 5 is left as it was.
        db.execSQL("UPDATE nodes SET download_status = 0, preview_status = 1 WHERE download_status = 5 AND extension IN ('bmp', 'gif', 'jpeg', 'jpg', 'png');");
    }

    private static void updateV4(SupportSQLiteDatabase db) {
        // The user table is rebuilt by copying it into user_temp, dropping it, recreating it with
        // the target schema and copying back; _id keeps its values because it is copied
        // explicitly. Only the five listed columns survive, and any other column in the old user
        // table is discarded.
        db.execSQL("CREATE TABLE user_temp (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT, email TEXT, has_encryption_enabled INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("INSERT INTO user_temp (_id, first_name, last_name, email, has_encryption_enabled) SELECT _id, first_name, last_name, email, has_encryption_enabled FROM user;");
        db.execSQL("DROP TABLE IF EXISTS user;");
        db.execSQL("CREATE TABLE user (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT, email TEXT, has_encryption_enabled INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("INSERT INTO user (_id, first_name, last_name, email, has_encryption_enabled) SELECT _id, first_name, last_name, email, has_encryption_enabled FROM user_temp;");
        db.execSQL("DROP TABLE IF EXISTS user_temp;");
    }

    private static void updateV5(SupportSQLiteDatabase db) {
        db.execSQL("ALTER TABLE user ADD COLUMN nps_next_display_at INTEGER NOT NULL DEFAULT 0;");
        // 1000*60*60*24*14 is 14 days in milliseconds (1,209,600,000, within int range before it
        // is added to the long time). Every existing user row therefore gets the same value: the
        // migration time plus 14 days, concatenated into the SQL as a number.
        db.execSQL("UPDATE user SET nps_next_display_at = " + (System.currentTimeMillis() + 1000*60*60*24*14) + ";");
    }

    private static void updateV6(SupportSQLiteDatabase db) {
        // This uses the same copy-through-temp rebuild as updateV4, here to make version NOT NULL;
        // an existing row with a null version would make the copy back throw on that constraint.
        db.execSQL("CREATE TABLE server_data_temp (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, version TEXT);");
        db.execSQL("INSERT INTO server_data_temp (_id, version) SELECT _id, version FROM server_data;");
        db.execSQL("DROP TABLE IF EXISTS server_data;");
        db.execSQL("CREATE TABLE server_data (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, version TEXT NOT NULL);");
        db.execSQL("INSERT INTO server_data (_id, version) SELECT _id, version FROM server_data_temp;");
        db.execSQL("DROP TABLE IF EXISTS server_data_temp;");
    }

    private static void updateV7(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE password_policies_data (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, min_length INTEGER NOT NULL DEFAULT 0, character_types TEXT NOT NULL, reject_user_info INTEGER NOT NULL DEFAULT 0, reject_keyboard_patterns INTEGER NOT NULL DEFAULT 0, reject_dictionary_words INTEGER NOT NULL DEFAULT 0);");
        // The new table is seeded with two rows, ids 1 and 2, each with min_length 8,
        // character_types 'alpha' and all reject flags 0.
        db.execSQL("INSERT INTO password_policies_data (_id, min_length, character_types, reject_user_info, reject_keyboard_patterns, reject_dictionary_words) VALUES (1, 8, 'alpha', 0, 0, 0), (2, 8, 'alpha', 0, 0, 0);");
    }

    private static void updateV8(SupportSQLiteDatabase db) {
        // The column is added as nullable with no default, so existing rows read NULL until they
        // are written.
        db.execSQL("ALTER TABLE user ADD COLUMN username TEXT;");
    }

    private static void updateV9(SupportSQLiteDatabase db) {
        // As in updateV8, the column is nullable, so existing rows hold NULL.
        db.execSQL("ALTER TABLE user ADD COLUMN avatar_uuid TEXT;");
    }

    private static void updateV10(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE encryption_data (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, version TEXT NOT NULL, password TEXT NOT NULL);");
        // Every old encryption_password row is copied with its _id and password and tagged with
        // version 'A', which fills the NOT NULL version column; the old table is then dropped.
        db.execSQL("INSERT INTO encryption_data (_id, version, password) SELECT _id, 'A', password FROM encryption_password;");
        db.execSQL("DROP TABLE IF EXISTS encryption_password;");
    }

}
