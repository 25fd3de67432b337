/*
 * Renames legacy database files on disk in two ordered steps and records progress as an integer in
 * a private preferences file, so each step runs once. migrate first moves sds.db to pelladex.db.
 * Only once the stored version reaches 1 does it move pelladex.db to old_pelladex.db. A failed
 * copy leaves the version unchanged, so that step is retried on the next call.
 */
package at.drei.cloud.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileMigrator {
  private static final String LOG_TAG = FileMigrator.class.getSimpleName();

  private final DreiCloudApplication mApplication;
  /**
   * Holds KEY_VERSION: 0 before any step, 1 after the first step and 2 after both.
   */
  private final SharedPreferences mPreferences;

  private static final String KEY_VERSION = "file_version";
  private static final int DEFAULT_VERSION = 0;

  public FileMigrator(DreiCloudApplication application) {
    mApplication = application;

    mPreferences = mApplication.getSharedPreferences("at.drei.cloud_migration", Context.MODE_PRIVATE);
  }

  private int getVersion() {
    return mPreferences.getInt(KEY_VERSION, DEFAULT_VERSION);
  }

  /**
   * apply() updates the in-memory value at once and writes to disk in the background, so the
   * getVersion call in migrate sees the new value immediately.
   */
  private void setVersion(int version) {
    final SharedPreferences.Editor editor = mPreferences.edit();
    editor.putInt(KEY_VERSION, version);
    editor.apply();
  }

  /**
   * Order matters: step 1 leaves sds.db as pelladex.db, which step 2 then moves to old_pelladex.db.
   */
  public void migrate() {
    migrateSdsDatabaseFile();
    // If step 1's copy failed, the version is still 0, and step 2 is skipped until a later call
    // completes step 1.
    if (getVersion() < 1) return;
    migratePreRoomDatabaseFile();
  }

  private void migrateSdsDatabaseFile() {
    if (getVersion() >= 1) return;
    Log.i(LOG_TAG, "Started file migration 1. (sds.db -> pelladex.db)");

    final File oldDbFile = mApplication.getDatabasePath("sds.db");

    // A missing source file counts as done: the version advances, so this check is not repeated.
    if (oldDbFile == null || !oldDbFile.exists()) {
      setVersion(1);
      Log.i(LOG_TAG, "Skipped file migration 1. (sds.db -> pelladex.db)");
      return;
    }

    final File newDbFile = new File(oldDbFile.getParentFile(), "pelladex.db");

    try {
      // The file is copied before it is deleted, so if the copy throws, the original stays in
      // place and the version is not raised.
      FileUtils.copy(oldDbFile, newDbFile);
    } catch (IOException e) {
      Log.e(LOG_TAG, String.format("Could not copy %s to %s!", oldDbFile.getAbsolutePath(), newDbFile.getAbsolutePath()), e);
      return;
    }

    mApplication.deleteDatabase("sds.db");

    Log.i(LOG_TAG, "Finished file migration 1. (sds.db -> pelladex.db)");
    setVersion(1);
  }

  private void migratePreRoomDatabaseFile() {
    if (getVersion() >= 2) return;
    Log.i(LOG_TAG, "Started file migration 2. (pelladex.db -> old_pelladex.db)");

    final File oldDbFile = mApplication.getDatabasePath("pelladex.db");

    if (oldDbFile == null || !oldDbFile.exists()) {
      setVersion(2);
      Log.i(LOG_TAG, "Skipped file migration 2. (pelladex.db -> old_pelladex.db)");
      return;
    }

    // Moving the file aside frees the name pelladex.db, which DreiCloudDatabase opens.
    final File newDbFile = new File(oldDbFile.getParentFile(), "old_pelladex.db");

    try {
      // The same copy-then-delete order applies here: a failed copy keeps pelladex.db and leaves
      // the version at 1.
      FileUtils.copy(oldDbFile, newDbFile);
    } catch (IOException e) {
      Log.e(LOG_TAG, String.format("Could not copy %s to %s!", oldDbFile.getAbsolutePath(), newDbFile.getAbsolutePath()), e);
      return;
    }

    mApplication.deleteDatabase("pelladex.db");

    Log.i(LOG_TAG, "Finished file migration 2. (pelladex.db -> old_pelladex.db)");
    setVersion(2);
  }
}
