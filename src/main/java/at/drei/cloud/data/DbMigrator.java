/*
 * Copies the single rows of token, server, branding, user and encryption data from the pre-Room
 * SQLite database into the Room database, guarded by a version number kept in the private
 * "at.drei.cloud_migration" preferences. migrate calls migratePreRoomData, which returns at once
 * when that version is already 1 or more. Otherwise it opens both databases, runs the five table
 * copies, deletes the old database file, calls resetNodeSyncTime on the application states and
 * only then stores version 1. Each copy reads one row by position, closes its cursor and inserts
 * with CONFLICT_REPLACE, so a row with the same _id is replaced, not duplicated.
 */
package at.drei.cloud.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import at.drei.cloud.DreiCloudApplication;

public class DbMigrator {

    private static final String LOG_TAG = DbMigrator.class.getSimpleName();

    /**
     * A missing key reads as DEFAULT_VERSION 0, so with no stored version the migration in
     * migratePreRoomData always runs.
     */
    private final static String KEY_VERSION = "db_version";
    private final static int DEFAULT_VERSION = 0;

    private final DreiCloudApplication mApplication;
    private final SharedPreferences mPreferences;
    private final OldDbHelper mOldDbHelper;
    private final DreiCloudDatabase mDreiCloudDatabase;

    /**
     * The preferences, the old helper and the Room database are fetched from the application once
     * here, and every later call works on these same instances.
     */
    public DbMigrator(DreiCloudApplication application) {
        mApplication = application;
        mPreferences = mApplication.getSharedPreferences("at.drei.cloud_migration", Context.MODE_PRIVATE);
        mOldDbHelper = mApplication.getOldDbHelper();
        mDreiCloudDatabase = mApplication.getDatabase();
    }

    private int getVersion() {
        return mPreferences.getInt(KEY_VERSION, DEFAULT_VERSION);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later getVersion call in this process already sees the new value.
     */
    private void setVersion(int version) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_VERSION, version);
        editor.apply();
    }

    /**
     * Runs the migration steps in order; with only step 1 defined, this is migratePreRoomData
     * alone.
     */
    public void migrate() {
        migratePreRoomData();
    }

    private void migratePreRoomData() {
        // A stored 1 or higher means this step already finished, e.g. version 1 returns here while
        // the default 0 carries on.
        if (getVersion() >= 1) return;

        Log.i(LOG_TAG, "Started database migration 1.");

        SQLiteDatabase oldDatabase = mOldDbHelper.getReadableDatabase();
        SupportSQLiteDatabase newDatabase = mDreiCloudDatabase.getOpenHelper().getReadableDatabase();

        // If any copy throws, setVersion(1) is never reached, so the version stays 0 and the whole
        // step reruns on the next migrate call; CONFLICT_REPLACE keeps a rerun from duplicating
        // rows copied before the failure.
        migrateTokenData(oldDatabase, newDatabase);
        migrateServerData(oldDatabase, newDatabase);
        migrateBrandingData(oldDatabase, newDatabase);
        migrateUserData(oldDatabase, newDatabase);
        migratedEncryptionData(oldDatabase, newDatabase);

        // Delete the old database
        mApplication.getDatabasePath("old_pelladex.db").delete();
        // Called only on the run that performs this migration, after the old file has been
        // deleted.
        mApplication.getStates().resetNodeSyncTime();

        Log.i(LOG_TAG, "Finished database migration 1.");
        // Stored last, so version 1 marks that every step above has completed.
        setVersion(1);
    }

    /**
     * Copies the row with _id 1; if the old table has no such row, moveToFirst returns false,
     * values stays null and nothing is inserted.
     */
    private static void migrateTokenData(SQLiteDatabase oldDatabase, SupportSQLiteDatabase newDatabase) {
        ContentValues values = null;
        Cursor cursor = oldDatabase.rawQuery("SELECT " +
                DbContract.AuthTokenEntry.COLUMN_ACCESS_TOKEN + ", " +
                DbContract.AuthTokenEntry.COLUMN_REFRESH_TOKEN +
                " FROM " + DbContract.AuthTokenEntry.TABLE + " WHERE _id = 1", null);
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            values.put("_id", 1);
            values.put("access_token", cursor.getString(0));
            values.put("refresh_token", cursor.getString(1));
        }
        // Closed before inserting, on both the found and the not-found path.
        cursor.close();
        if (values != null) {
            newDatabase.insert("auth_token", SQLiteDatabase.CONFLICT_REPLACE, values);
        }
    }

    private static void migrateServerData(SQLiteDatabase oldDatabase, SupportSQLiteDatabase newDatabase) {
        ContentValues values = null;
        // These column names are literals, and their order fixes the index read below. The Room
        // database keeps only the version.
        Cursor cursor = oldDatabase.rawQuery("SELECT version, auth_methods, allow_weak_passwords, eula_active" +
                " FROM " + DbContract.ServerDataEntry.TABLE + " WHERE _id = 1", null);
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            values.put("_id", 1);
            // Only index 0, the version, is carried over, and the new row always gets _id 1.
            values.put("version", cursor.getString(0));
        }
        cursor.close();
        if (values != null) {
            newDatabase.insert("server_data", SQLiteDatabase.CONFLICT_REPLACE, values);
        }
    }

    /**
     * Reads fifteen branding columns by SELECT position, index 0 server_url through 14
     * support_url; the two timestamps at 1 and 2 are read as long and colorize_ui_bars at 7 as
     * int.
     */
    private static void migrateBrandingData(SQLiteDatabase oldDatabase, SupportSQLiteDatabase newDatabase) {
        ContentValues values = null;
        Cursor cursor = oldDatabase.rawQuery("SELECT " +
                DbContract.BrandingDataEntry.COLUMN_SERVER_URL + ", " +
                DbContract.BrandingDataEntry.COLUMN_CHANGED_AT + ", " +
                DbContract.BrandingDataEntry.COLUMN_DOWNLOADED_AT + ", " +
                DbContract.BrandingDataEntry.COLUMN_PRODUCT_NAME + ", " +
                DbContract.BrandingDataEntry.COLUMN_PRIMARY_COLOR + ", " +
                DbContract.BrandingDataEntry.COLUMN_PRIMARY_DARK_COLOR + ", " +
                DbContract.BrandingDataEntry.COLUMN_ACCENT_COLOR + ", " +
                DbContract.BrandingDataEntry.COLUMN_COLORIZE_UI_BARS + ", " +
                DbContract.BrandingDataEntry.COLUMN_START_BACKGROUND + ", " +
                DbContract.BrandingDataEntry.COLUMN_START_LOGO + ", " +
                DbContract.BrandingDataEntry.COLUMN_START_INGREDIENT_LOGO + ", " +
                DbContract.BrandingDataEntry.COLUMN_DRAWER_HEADER_LOGO + ", " +
                DbContract.BrandingDataEntry.COLUMN_IMPRINT_URL + ", " +
                DbContract.BrandingDataEntry.COLUMN_PRIVACY_URL + ", " +
                DbContract.BrandingDataEntry.COLUMN_SUPPORT_URL +
                " FROM " + DbContract.BrandingDataEntry.TABLE + " WHERE _id = 1", null);
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            values.put("_id", 1);
            values.put("server_url", cursor.getString(0));
            values.put("changed_at", cursor.getLong(1));
            values.put("downloaded_at", cursor.getLong(2));
            values.put("product_name", cursor.getString(3));
            values.put("primary_color", cursor.getString(4));
            values.put("primary_dark_color", cursor.getString(5));
            values.put("accent_color", cursor.getString(6));
            values.put("colorize_ui_bars", cursor.getInt(7));
            values.put("start_background", cursor.getString(8));
            values.put("start_logo", cursor.getString(9));
            values.put("start_ingredient_logo", cursor.getString(10));
            values.put("drawer_header_logo", cursor.getString(11));
            values.put("imprint_url", cursor.getString(12));
            values.put("privacy_url", cursor.getString(13));
            values.put("support_url", cursor.getString(14));
        }
        cursor.close();
        if (values != null) {
            newDatabase.insert("branding_data", SQLiteDatabase.CONFLICT_REPLACE, values);
        }
    }

    /**
     * Unlike the other copies there is no _id filter: LIMIT 1 takes the first row the old table
     * returns, and that row keeps its own _id instead of a forced 1.
     */
    private static void migrateUserData(SQLiteDatabase oldDatabase, SupportSQLiteDatabase newDatabase) {
        ContentValues values = null;
        Cursor cursor = oldDatabase.rawQuery("SELECT " +
                DbContract.UserEntry._ID + ", " +
                DbContract.UserEntry.COLUMN_FIRST_NAME + ", " +
                DbContract.UserEntry.COLUMN_LAST_NAME + ", " +
                DbContract.UserEntry.COLUMN_EMAIL + ", " +
                "needs_accept_eula, " +
                "needs_change_user_name, " +
                "needs_change_password, " +
                DbContract.UserEntry.COLUMN_HAS_ENCRYPTION_ENABLED +
                " FROM " + DbContract.UserEntry.TABLE + " LIMIT 1", null);
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("first_name", cursor.getString(1));
            values.put("last_name", cursor.getString(2));
            values.put("email", cursor.getString(3));
            // Index 7 because has_encryption_enabled is the eighth name in the SELECT list above.
            values.put("has_encryption_enabled", cursor.getInt(7));
        }
        cursor.close();
        if (values != null) {
            newDatabase.insert("user", SQLiteDatabase.CONFLICT_REPLACE, values);
        }
    }

    /**
     * Reads the password from the old encryption_password table and writes it to encryption_data
     * as _id 1 with the version set to the fixed value "A".
     */
    private static void migratedEncryptionData(SQLiteDatabase oldDatabase, SupportSQLiteDatabase newDatabase) {
        ContentValues values = null;
        Cursor cursor = oldDatabase.rawQuery("SELECT password FROM encryption_password WHERE _id = 1", null);
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            values.put("_id", 1);
            values.put("version", "A");
            values.put("password", cursor.getString(0));
        }
        cursor.close();
        if (values != null) {
            newDatabase.insert("encryption_data", SQLiteDatabase.CONFLICT_REPLACE, values);
        }
    }
}
