/*
 * Provides the Room database for the app. It builds the SQLite open helper whose callback creates,
 * validates, drops and opens twelve tables, sets up the invalidation tracker that watches those
 * tables, wipes every table in bulk, and hands out DAO instances that are created lazily. On open,
 * RoomOpenHelper either runs createAllTables for a new file, or runs the migrations and then
 * checks every table against onValidateSchema. The identity hash written into room_master_table is
 * compared on later opens. The same twelve table names appear in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, so a table added to one list
 * belongs in all of them.
 */
package at.drei.cloud.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import at.drei.cloud.data.dao.BrandingDataDao;
import at.drei.cloud.data.dao.BrandingDataDao_Impl;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.DownloadDataDao_Impl;
import at.drei.cloud.data.dao.EncryptionDataDao;
import at.drei.cloud.data.dao.EncryptionDataDao_Impl;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.FileDataDao_Impl;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.ImageDownloadDataDao_Impl;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.data.dao.NodeDataDao_Impl;
import at.drei.cloud.data.dao.PasswordPoliciesDataDao;
import at.drei.cloud.data.dao.PasswordPoliciesDataDao_Impl;
import at.drei.cloud.data.dao.RoomDataDao;
import at.drei.cloud.data.dao.RoomDataDao_Impl;
import at.drei.cloud.data.dao.ServerDataDao;
import at.drei.cloud.data.dao.ServerDataDao_Impl;
import at.drei.cloud.data.dao.TokenDataDao;
import at.drei.cloud.data.dao.TokenDataDao_Impl;
import at.drei.cloud.data.dao.UploadDataDao;
import at.drei.cloud.data.dao.UploadDataDao_Impl;
import at.drei.cloud.data.dao.UserDataDao;
import at.drei.cloud.data.dao.UserDataDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of DreiCloudDatabase, found by Room.databaseBuilder through its name. It
 * holds schema version 10: the tables as the migrations in DreiCloudDatabase leave them, with the
 * columns named in DbContract.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DreiCloudDatabase_Impl extends DreiCloudDatabase {
  // Each DAO field stays null until its getter first runs, and then holds the one instance for
  // this database object. The fields are volatile so that the unsynchronized null check in a
  // getter sees either null or a fully constructed DAO, never a half-built one.
  private volatile TokenDataDao _tokenDataDao;

  private volatile NodeDataDao _nodeDataDao;

  private volatile RoomDataDao _roomDataDao;

  private volatile DownloadDataDao _downloadDataDao;

  private volatile UploadDataDao _uploadDataDao;

  private volatile UserDataDao _userDataDao;

  private volatile ServerDataDao _serverDataDao;

  private volatile PasswordPoliciesDataDao _passwordPoliciesDataDao;

  private volatile BrandingDataDao _brandingDataDao;

  private volatile ImageDownloadDataDao _imageDownloadDataDao;

  private volatile FileDataDao _fileDataDao;

  private volatile EncryptionDataDao _encryptionDataDao;

  // Room calls this once while it builds the database. The returned helper owns the actual SQLite
  // connection, and the callback wrapped inside it decides whether to create, migrate, validate or
  // simply open the file.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 10 passed to Delegate is the version RoomOpenHelper compares with the file's stored
    // user_version to choose between creating and migrating. The two hash strings after the
    // delegate are the identity hash and the legacy hash, and they must equal the value inserted
    // into room_master_table in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      // Runs only for a file that has no schema yet, inside the open helper's create step. Every
      // statement uses IF NOT EXISTS, so running it against a file that already has some of these
      // tables leaves those tables untouched.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // rooms declares no foreign key, although it has parent_id and parent_path. Deleting a
        // room row therefore removes nothing else in SQLite.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `client_version` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, `parent_id` INTEGER, `parent_path` TEXT, `manage` INTEGER NOT NULL, `read_node` INTEGER NOT NULL, `create_node` INTEGER NOT NULL, `change_node` INTEGER NOT NULL, `delete_node` INTEGER NOT NULL, `manage_ul_share` INTEGER NOT NULL, `manage_dl_share` INTEGER NOT NULL, `read_recycle_bin` INTEGER NOT NULL, `restore_recycle_bin` INTEGER NOT NULL, `delete_recycle_bin` INTEGER NOT NULL)");
        // parent_id references nodes._id in the same table with ON DELETE CASCADE, so deletes
        // recurse down a tree. For example, if node 5 holds node 7 and node 7 holds node 9,
        // deleting 5 removes 7 and then 9. Any downloads, image_downloads or files row with _id 9
        // goes too. preview_status is the only column here with a DEFAULT, and onValidateSchema
        // expects that default.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nodes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `name` TEXT, `extension` TEXT, `size` INTEGER NOT NULL, `client_version` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, `count_children` INTEGER, `parent_id` INTEGER, `parent_path` TEXT, `hash` TEXT, `created_at` TEXT, `created_by` TEXT, `changed_at` TEXT, `changed_by` TEXT, `classification` INTEGER, `notes` TEXT, `count_upload_shares` INTEGER, `count_download_shares` INTEGER, `is_encrypted` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, `manage` INTEGER NOT NULL, `read_node` INTEGER NOT NULL, `create_node` INTEGER NOT NULL, `change_node` INTEGER NOT NULL, `delete_node` INTEGER NOT NULL, `manage_ul_share` INTEGER NOT NULL, `manage_dl_share` INTEGER NOT NULL, `read_recycle_bin` INTEGER NOT NULL, `restore_recycle_bin` INTEGER NOT NULL, `delete_recycle_bin` INTEGER NOT NULL, `download_status` INTEGER NOT NULL, `thumbnail_status` INTEGER NOT NULL, `preview_status` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`parent_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Holds access and refresh token text. Both columns are nullable, and the table has no
        // foreign key to user.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `auth_token` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `access_token` TEXT, `refresh_token` TEXT)");
        // has_encryption_enabled and nps_next_display_at are NOT NULL with DEFAULT 0. An INSERT
        // that leaves them out therefore stores 0 instead of failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `first_name` TEXT, `last_name` TEXT, `email` TEXT, `has_encryption_enabled` INTEGER NOT NULL DEFAULT 0, `nps_next_display_at` INTEGER NOT NULL DEFAULT 0, `username` TEXT, `avatar_uuid` TEXT)");
        // version is NOT NULL without a default, so every insert must supply it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `server_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` TEXT NOT NULL)");
        // Every column except character_types has DEFAULT 0. character_types is NOT NULL and has
        // no default, so an insert without it fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `password_policies_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `min_length` INTEGER NOT NULL DEFAULT 0, `character_types` TEXT NOT NULL, `reject_user_info` INTEGER NOT NULL DEFAULT 0, `reject_keyboard_patterns` INTEGER NOT NULL DEFAULT 0, `reject_dictionary_words` INTEGER NOT NULL DEFAULT 0)");
        // changed_at, downloaded_at and colorize_ui_bars are NOT NULL with no default. The other
        // columns, including every logo and URL column, may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `branding_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_url` TEXT, `changed_at` INTEGER NOT NULL, `downloaded_at` INTEGER NOT NULL, `product_name` TEXT, `primary_color` TEXT, `primary_dark_color` TEXT, `accent_color` TEXT, `colorize_ui_bars` INTEGER NOT NULL, `start_background` TEXT, `start_logo` TEXT, `start_ingredient_logo` TEXT, `drawer_header_logo` TEXT, `imprint_url` TEXT, `privacy_url` TEXT, `support_url` TEXT)");
        // _id is both the primary key and a foreign key to nodes._id. A download row therefore
        // takes the id of its node, there can be at most one per node, and deleting the node
        // deletes it. An insert whose _id matches no node is rejected once foreign keys are on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bytes_read` INTEGER, `bytes_total` INTEGER, `error_code` INTEGER, `is_pinned` INTEGER NOT NULL, FOREIGN KEY(`_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // uploads has no foreign key. parent_id must be non-null but is not checked against nodes,
        // so deleting a node leaves uploads that point at it in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `uploads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `batch_id` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL, `file_uri` TEXT, `file_name` TEXT, `classification` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bytes_send` INTEGER, `bytes_total` INTEGER, `error_code` INTEGER)");
        // Shaped like downloads without is_pinned. Its _id is also the _id of an existing node,
        // and the row is deleted together with that node.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_downloads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER NOT NULL, `status` INTEGER NOT NULL, `bytes_read` INTEGER, `bytes_total` INTEGER, `error_code` INTEGER, FOREIGN KEY(`_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Also keyed by the node _id, with a cascading delete. Each node has at most one files
        // row, holding path, name, extension, server_version and hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `files` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `name` TEXT, `extension` TEXT, `server_version` INTEGER NOT NULL, `hash` TEXT, FOREIGN KEY(`_id`) REFERENCES `nodes`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Both version and password are NOT NULL with no default.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `encryption_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` TEXT NOT NULL, `password` TEXT NOT NULL)");
        // room_master_table is the table Room uses to check, on every later open, that the file
        // was built for this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash. INSERT OR REPLACE overwrites a stale hash that is
        // already in the file instead of failing on the duplicate key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7665d0355854b74c23f7dc0899446e88')");
      }

      // Runs when Room falls back to rebuilding the file instead of migrating it. The tables are
      // dropped, and Room then recreates them through createAllTables. Because every DROP uses IF
      // EXISTS, a table missing from an older file does not stop the sequence.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `rooms`");
        _db.execSQL("DROP TABLE IF EXISTS `nodes`");
        _db.execSQL("DROP TABLE IF EXISTS `auth_token`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `server_data`");
        _db.execSQL("DROP TABLE IF EXISTS `password_policies_data`");
        _db.execSQL("DROP TABLE IF EXISTS `branding_data`");
        _db.execSQL("DROP TABLE IF EXISTS `downloads`");
        _db.execSQL("DROP TABLE IF EXISTS `uploads`");
        _db.execSQL("DROP TABLE IF EXISTS `image_downloads`");
        _db.execSQL("DROP TABLE IF EXISTS `files`");
        _db.execSQL("DROP TABLE IF EXISTS `encryption_data`");
        // mCallbacks holds the callbacks given to the database builder and may be null when none
        // were added. Each callback is told that its data was discarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables for a new file only, so that registered callbacks can seed data
      // into the fresh tables.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration and after the identity hash check.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be assigned before the tracker and the callbacks below run, because both
        // reach the database through this object.
        mDatabase = _db;
        // SQLite leaves foreign keys off unless asked; the cascades from nodes to their children,
        // downloads, image_downloads and files, and from rooms to subrooms, depend on it.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the bookkeeping the invalidation tracker uses to notice writes to the tables
        // listed in createInvalidationTracker. Observers of those tables hear nothing until this
        // has run.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before the migrations. It removes Room's full-text sync triggers so that migrations
      // can reshape tables freely. The tables created here include no full-text tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty: after migrating, nothing beyond the schema check in onValidateSchema is
      // needed.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after the migrations: every table must match what createAllTables builds, or Room
      // refuses to open the file.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map capacity matches the column count: rooms has 16 columns. Each Column gives the
        // name, the type affinity, whether the column is NOT NULL, its position in the primary key
        // (0 when it is not part of the key) and its expected default.
        final HashMap<String, TableInfo.Column> _columnsRooms = new HashMap<String, TableInfo.Column>(16);
        // _id is primary key position 1, the only key column. Every table below follows the same
        // pattern.
        _columnsRooms.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("client_version", new TableInfo.Column("client_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("server_version", new TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("parent_path", new TableInfo.Column("parent_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("manage", new TableInfo.Column("manage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("read_node", new TableInfo.Column("read_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("create_node", new TableInfo.Column("create_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("change_node", new TableInfo.Column("change_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("delete_node", new TableInfo.Column("delete_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("manage_ul_share", new TableInfo.Column("manage_ul_share", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("manage_dl_share", new TableInfo.Column("manage_dl_share", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("read_recycle_bin", new TableInfo.Column("read_recycle_bin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("restore_recycle_bin", new TableInfo.Column("restore_recycle_bin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRooms.put("delete_recycle_bin", new TableInfo.Column("delete_recycle_bin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The empty sets state that rooms is expected to have no foreign keys and no indices. A
        // file whose rooms table had either would fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRooms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRooms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRooms = new TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms);
        // TableInfo.read reads the columns, foreign keys and indices that the file really has for
        // this table, for comparison with the expected description built above.
        final TableInfo _existingRooms = TableInfo.read(_db, "rooms");
        // The method returns on the first table that differs, so the error names only that table
        // even when several are wrong. The message lists both the expected and the found
        // description so the mismatch can be traced.
        if (! _infoRooms.equals(_existingRooms)) {
          return new RoomOpenHelper.ValidationResult(false, "rooms(at.drei.cloud.model.RoomData).\n"
                  + " Expected:\n" + _infoRooms + "\n"
                  + " Found:\n" + _existingRooms);
        }
        // nodes has 34 columns, hence the map capacity. The status columns and the permission
        // flags are NOT NULL. The counts, classification and all text columns may be null.
        final HashMap<String, TableInfo.Column> _columnsNodes = new HashMap<String, TableInfo.Column>(34);
        _columnsNodes.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("client_version", new TableInfo.Column("client_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("server_version", new TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("count_children", new TableInfo.Column("count_children", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("parent_path", new TableInfo.Column("parent_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("created_by", new TableInfo.Column("created_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("changed_at", new TableInfo.Column("changed_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("changed_by", new TableInfo.Column("changed_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("classification", new TableInfo.Column("classification", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("count_upload_shares", new TableInfo.Column("count_upload_shares", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("count_download_shares", new TableInfo.Column("count_download_shares", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("is_encrypted", new TableInfo.Column("is_encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("is_favorite", new TableInfo.Column("is_favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("manage", new TableInfo.Column("manage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("read_node", new TableInfo.Column("read_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("create_node", new TableInfo.Column("create_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("change_node", new TableInfo.Column("change_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("delete_node", new TableInfo.Column("delete_node", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("manage_ul_share", new TableInfo.Column("manage_ul_share", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("manage_dl_share", new TableInfo.Column("manage_dl_share", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("read_recycle_bin", new TableInfo.Column("read_recycle_bin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("restore_recycle_bin", new TableInfo.Column("restore_recycle_bin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("delete_recycle_bin", new TableInfo.Column("delete_recycle_bin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("download_status", new TableInfo.Column("download_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("thumbnail_status", new TableInfo.Column("thumbnail_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default "0" must match DEFAULT 0 in the CREATE statement. A migration that
        // adds preview_status without that default gives a table that fails here.
        _columnsNodes.put("preview_status", new TableInfo.Column("preview_status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNodes = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. This matches the self-reference from parent_id
        // to nodes._id, with CASCADE on delete and NO ACTION on update.
        _foreignKeysNodes.add(new TableInfo.ForeignKey("nodes", "CASCADE", "NO ACTION", Arrays.asList("parent_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesNodes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNodes = new TableInfo("nodes", _columnsNodes, _foreignKeysNodes, _indicesNodes);
        final TableInfo _existingNodes = TableInfo.read(_db, "nodes");
        if (! _infoNodes.equals(_existingNodes)) {
          return new RoomOpenHelper.ValidationResult(false, "nodes(at.drei.cloud.model.NodeData).\n"
                  + " Expected:\n" + _infoNodes + "\n"
                  + " Found:\n" + _existingNodes);
        }
        // auth_token has three columns: the key and two nullable text tokens.
        final HashMap<String, TableInfo.Column> _columnsAuthToken = new HashMap<String, TableInfo.Column>(3);
        _columnsAuthToken.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuthToken.put("access_token", new TableInfo.Column("access_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuthToken.put("refresh_token", new TableInfo.Column("refresh_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAuthToken = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAuthToken = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAuthToken = new TableInfo("auth_token", _columnsAuthToken, _foreignKeysAuthToken, _indicesAuthToken);
        final TableInfo _existingAuthToken = TableInfo.read(_db, "auth_token");
        if (! _infoAuthToken.equals(_existingAuthToken)) {
          return new RoomOpenHelper.ValidationResult(false, "auth_token(at.drei.cloud.model.TokenData).\n"
                  + " Expected:\n" + _infoAuthToken + "\n"
                  + " Found:\n" + _existingAuthToken);
        }
        // user has eight columns. The two defaulted INTEGER columns below are also checked for
        // their default, so a migration must add them with DEFAULT 0.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(8);
        _columnsUser.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default "0" here must match DEFAULT 0 in createAllTables for the check to pass.
        _columnsUser.put("has_encryption_enabled", new TableInfo.Column("has_encryption_enabled", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("nps_next_display_at", new TableInfo.Column("nps_next_display_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("avatar_uuid", new TableInfo.Column("avatar_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(at.drei.cloud.model.UserData).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // server_data has two columns.
        final HashMap<String, TableInfo.Column> _columnsServerData = new HashMap<String, TableInfo.Column>(2);
        _columnsServerData.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The third argument, true, requires version to be NOT NULL in the file as well.
        _columnsServerData.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerData = new TableInfo("server_data", _columnsServerData, _foreignKeysServerData, _indicesServerData);
        final TableInfo _existingServerData = TableInfo.read(_db, "server_data");
        if (! _infoServerData.equals(_existingServerData)) {
          return new RoomOpenHelper.ValidationResult(false, "server_data(at.drei.cloud.model.ServerData).\n"
                  + " Expected:\n" + _infoServerData + "\n"
                  + " Found:\n" + _existingServerData);
        }
        // password_policies_data has six columns. Four carry a default of "0", and character_types
        // carries none.
        final HashMap<String, TableInfo.Column> _columnsPasswordPoliciesData = new HashMap<String, TableInfo.Column>(6);
        _columnsPasswordPoliciesData.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordPoliciesData.put("min_length", new TableInfo.Column("min_length", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // NOT NULL with no expected default. A migration that gave this column a default would
        // still need to match this description.
        _columnsPasswordPoliciesData.put("character_types", new TableInfo.Column("character_types", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordPoliciesData.put("reject_user_info", new TableInfo.Column("reject_user_info", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordPoliciesData.put("reject_keyboard_patterns", new TableInfo.Column("reject_keyboard_patterns", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordPoliciesData.put("reject_dictionary_words", new TableInfo.Column("reject_dictionary_words", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPasswordPoliciesData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPasswordPoliciesData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPasswordPoliciesData = new TableInfo("password_policies_data", _columnsPasswordPoliciesData, _foreignKeysPasswordPoliciesData, _indicesPasswordPoliciesData);
        final TableInfo _existingPasswordPoliciesData = TableInfo.read(_db, "password_policies_data");
        if (! _infoPasswordPoliciesData.equals(_existingPasswordPoliciesData)) {
          return new RoomOpenHelper.ValidationResult(false, "password_policies_data(at.drei.cloud.model.PasswordPoliciesData).\n"
                  + " Expected:\n" + _infoPasswordPoliciesData + "\n"
                  + " Found:\n" + _existingPasswordPoliciesData);
        }
        // branding_data has 16 columns, all without expected defaults.
        final HashMap<String, TableInfo.Column> _columnsBrandingData = new HashMap<String, TableInfo.Column>(16);
        _columnsBrandingData.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("server_url", new TableInfo.Column("server_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("changed_at", new TableInfo.Column("changed_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("downloaded_at", new TableInfo.Column("downloaded_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("product_name", new TableInfo.Column("product_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("primary_color", new TableInfo.Column("primary_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("primary_dark_color", new TableInfo.Column("primary_dark_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("accent_color", new TableInfo.Column("accent_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // colorize_ui_bars is the only NOT NULL column here besides the two timestamps and the
        // key.
        _columnsBrandingData.put("colorize_ui_bars", new TableInfo.Column("colorize_ui_bars", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("start_background", new TableInfo.Column("start_background", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("start_logo", new TableInfo.Column("start_logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("start_ingredient_logo", new TableInfo.Column("start_ingredient_logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("drawer_header_logo", new TableInfo.Column("drawer_header_logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("imprint_url", new TableInfo.Column("imprint_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("privacy_url", new TableInfo.Column("privacy_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBrandingData.put("support_url", new TableInfo.Column("support_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBrandingData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBrandingData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBrandingData = new TableInfo("branding_data", _columnsBrandingData, _foreignKeysBrandingData, _indicesBrandingData);
        final TableInfo _existingBrandingData = TableInfo.read(_db, "branding_data");
        if (! _infoBrandingData.equals(_existingBrandingData)) {
          return new RoomOpenHelper.ValidationResult(false, "branding_data(at.drei.cloud.model.BrandingData).\n"
                  + " Expected:\n" + _infoBrandingData + "\n"
                  + " Found:\n" + _existingBrandingData);
        }
        // downloads has seven columns. Only bytes_read, bytes_total and error_code may be null.
        final HashMap<String, TableInfo.Column> _columnsDownloads = new HashMap<String, TableInfo.Column>(7);
        _columnsDownloads.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("bytes_read", new TableInfo.Column("bytes_read", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("bytes_total", new TableInfo.Column("bytes_total", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("error_code", new TableInfo.Column("error_code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("is_pinned", new TableInfo.Column("is_pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloads = new HashSet<TableInfo.ForeignKey>(1);
        // Here the local column and the referenced column are both _id, which is what ties a
        // download to exactly one node.
        _foreignKeysDownloads.add(new TableInfo.ForeignKey("nodes", "CASCADE", "NO ACTION", Arrays.asList("_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesDownloads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloads = new TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
        final TableInfo _existingDownloads = TableInfo.read(_db, "downloads");
        if (! _infoDownloads.equals(_existingDownloads)) {
          return new RoomOpenHelper.ValidationResult(false, "downloads(at.drei.cloud.model.DownloadData).\n"
                  + " Expected:\n" + _infoDownloads + "\n"
                  + " Found:\n" + _existingDownloads);
        }
        // uploads has ten columns, with progress and error columns that may be null.
        final HashMap<String, TableInfo.Column> _columnsUploads = new HashMap<String, TableInfo.Column>(10);
        _columnsUploads.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("batch_id", new TableInfo.Column("batch_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("file_uri", new TableInfo.Column("file_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("classification", new TableInfo.Column("classification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("bytes_send", new TableInfo.Column("bytes_send", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("bytes_total", new TableInfo.Column("bytes_total", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploads.put("error_code", new TableInfo.Column("error_code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected, matching the CREATE statement, so parent_id is never tied
        // to nodes by SQLite.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUploads = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUploads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUploads = new TableInfo("uploads", _columnsUploads, _foreignKeysUploads, _indicesUploads);
        final TableInfo _existingUploads = TableInfo.read(_db, "uploads");
        if (! _infoUploads.equals(_existingUploads)) {
          return new RoomOpenHelper.ValidationResult(false, "uploads(at.drei.cloud.model.UploadData).\n"
                  + " Expected:\n" + _infoUploads + "\n"
                  + " Found:\n" + _existingUploads);
        }
        // image_downloads has six columns: the downloads layout without is_pinned.
        final HashMap<String, TableInfo.Column> _columnsImageDownloads = new HashMap<String, TableInfo.Column>(6);
        _columnsImageDownloads.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageDownloads.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageDownloads.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageDownloads.put("bytes_read", new TableInfo.Column("bytes_read", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageDownloads.put("bytes_total", new TableInfo.Column("bytes_total", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageDownloads.put("error_code", new TableInfo.Column("error_code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImageDownloads = new HashSet<TableInfo.ForeignKey>(1);
        // Same cascading _id link to nodes as downloads.
        _foreignKeysImageDownloads.add(new TableInfo.ForeignKey("nodes", "CASCADE", "NO ACTION", Arrays.asList("_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesImageDownloads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImageDownloads = new TableInfo("image_downloads", _columnsImageDownloads, _foreignKeysImageDownloads, _indicesImageDownloads);
        final TableInfo _existingImageDownloads = TableInfo.read(_db, "image_downloads");
        if (! _infoImageDownloads.equals(_existingImageDownloads)) {
          return new RoomOpenHelper.ValidationResult(false, "image_downloads(at.drei.cloud.model.ImageDownloadData).\n"
                  + " Expected:\n" + _infoImageDownloads + "\n"
                  + " Found:\n" + _existingImageDownloads);
        }
        // files has six columns. server_version is the only NOT NULL column besides the key.
        final HashMap<String, TableInfo.Column> _columnsFiles = new HashMap<String, TableInfo.Column>(6);
        _columnsFiles.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("server_version", new TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFiles = new HashSet<TableInfo.ForeignKey>(1);
        // Same cascading _id link to nodes as downloads and image_downloads.
        _foreignKeysFiles.add(new TableInfo.ForeignKey("nodes", "CASCADE", "NO ACTION", Arrays.asList("_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFiles = new TableInfo("files", _columnsFiles, _foreignKeysFiles, _indicesFiles);
        final TableInfo _existingFiles = TableInfo.read(_db, "files");
        if (! _infoFiles.equals(_existingFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "files(at.drei.cloud.model.FileData).\n"
                  + " Expected:\n" + _infoFiles + "\n"
                  + " Found:\n" + _existingFiles);
        }
        // encryption_data has three columns, and both value columns are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsEncryptionData = new HashMap<String, TableInfo.Column>(3);
        _columnsEncryptionData.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncryptionData.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEncryptionData.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEncryptionData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEncryptionData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEncryptionData = new TableInfo("encryption_data", _columnsEncryptionData, _foreignKeysEncryptionData, _indicesEncryptionData);
        final TableInfo _existingEncryptionData = TableInfo.read(_db, "encryption_data");
        if (! _infoEncryptionData.equals(_existingEncryptionData)) {
          return new RoomOpenHelper.ValidationResult(false, "encryption_data(at.drei.cloud.model.EncryptionData).\n"
                  + " Expected:\n" + _infoEncryptionData + "\n"
                  + " Found:\n" + _existingEncryptionData);
        }
        // All twelve tables matched, so the open continues. The null message is only used on
        // failure.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7665d0355854b74c23f7dc0899446e88", "7665d0355854b74c23f7dc0899446e88");
    // The helper configuration carries the context, the file name from the builder and the
    // callback built above. With a null name, the support library opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the database builder, so the SQLite implementation in use can be
    // swapped without changing this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker records writes to the listed tables so that observable queries on them can rerun.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views for the
    // tracker to map back to base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The list must name every table in createAllTables. A table missing here would change without
    // its observers being notified.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rooms","nodes","auth_token","user","server_data","password_policies_data","branding_data","downloads","uploads","image_downloads","files","encryption_data");
  }

  // Empties every table but keeps the schema. The work runs in one transaction, and afterwards the
  // freed space is handed back to the file system.
  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless the builder allowed main thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // On API 21 and later, foreign key checks are deferred inside the transaction. Older versions
    // turn them off entirely around it.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // SQLite ignores a change to foreign_keys inside a transaction, so on old versions it is
        // switched off before beginTransaction.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      // Begins a transaction so that all twelve deletes either all happen or none do.
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys resets at the end of each transaction, so it has to be set after
        // beginTransaction. With it on, constraint checks wait until commit, when every table is
        // empty and none can fail.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With checks deferred or off, the order of the deletes does not matter. Deleting nodes here
      // also cascades into downloads, image_downloads and files before their own deletes run,
      // while foreign keys are on.
      _db.execSQL("DELETE FROM `rooms`");
      _db.execSQL("DELETE FROM `nodes`");
      _db.execSQL("DELETE FROM `auth_token`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `server_data`");
      _db.execSQL("DELETE FROM `password_policies_data`");
      _db.execSQL("DELETE FROM `branding_data`");
      _db.execSQL("DELETE FROM `downloads`");
      _db.execSQL("DELETE FROM `uploads`");
      _db.execSQL("DELETE FROM `image_downloads`");
      _db.execSQL("DELETE FROM `files`");
      _db.execSQL("DELETE FROM `encryption_data`");
      // Without this flag, endTransaction in the finally block rolls back, and every row stays in
      // place if any delete threw.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so that a failed delete still closes the transaction and, on old versions,
      // turns foreign keys back on.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores the setting that onOpen gives every connection, so later cascading deletes work
        // again.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller still has an outer transaction
      // open, the file is left at its old size rather than raising an error.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Each getter uses double-checked locking: a quick read of the volatile field, then a second
  // check under the database's lock. The DAO is therefore built once per database object, even
  // when several threads call at the same time.
  @Override
  public TokenDataDao tokenDataDao() {
    // Fast path: once the DAO exists, no lock is taken.
    if (_tokenDataDao != null) {
      return _tokenDataDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock because another thread may have built the DAO between the first
        // check and acquiring the lock.
        if(_tokenDataDao == null) {
          _tokenDataDao = new TokenDataDao_Impl(this);
        }
        return _tokenDataDao;
      }
    }
  }

  // Same once-per-database creation as tokenDataDao. The instance keeps a reference to this
  // database.
  @Override
  public NodeDataDao nodeDataDao() {
    if (_nodeDataDao != null) {
      return _nodeDataDao;
    } else {
      synchronized(this) {
        if(_nodeDataDao == null) {
          _nodeDataDao = new NodeDataDao_Impl(this);
        }
        return _nodeDataDao;
      }
    }
  }

  // Same once-per-database creation under the database's lock.
  @Override
  public RoomDataDao roomDataDao() {
    if (_roomDataDao != null) {
      return _roomDataDao;
    } else {
      synchronized(this) {
        if(_roomDataDao == null) {
          _roomDataDao = new RoomDataDao_Impl(this);
        }
        return _roomDataDao;
      }
    }
  }

  // Same double-checked creation. Every caller shares one instance.
  @Override
  public DownloadDataDao downloadDataDao() {
    if (_downloadDataDao != null) {
      return _downloadDataDao;
    } else {
      synchronized(this) {
        if(_downloadDataDao == null) {
          _downloadDataDao = new DownloadDataDao_Impl(this);
        }
        return _downloadDataDao;
      }
    }
  }

  // Same double-checked creation. Every caller shares one instance.
  @Override
  public UploadDataDao uploadDataDao() {
    if (_uploadDataDao != null) {
      return _uploadDataDao;
    } else {
      synchronized(this) {
        if(_uploadDataDao == null) {
          _uploadDataDao = new UploadDataDao_Impl(this);
        }
        return _uploadDataDao;
      }
    }
  }

  // Built on first use and then reused for the life of this database object.
  @Override
  public UserDataDao userDataDao() {
    if (_userDataDao != null) {
      return _userDataDao;
    } else {
      synchronized(this) {
        if(_userDataDao == null) {
          _userDataDao = new UserDataDao_Impl(this);
        }
        return _userDataDao;
      }
    }
  }

  // Built on first use and then reused for the life of this database object.
  @Override
  public ServerDataDao serverDataDao() {
    if (_serverDataDao != null) {
      return _serverDataDao;
    } else {
      synchronized(this) {
        if(_serverDataDao == null) {
          _serverDataDao = new ServerDataDao_Impl(this);
        }
        return _serverDataDao;
      }
    }
  }

  // Same double-checked creation as the other getters.
  @Override
  public PasswordPoliciesDataDao passwordPoliciesDataDao() {
    if (_passwordPoliciesDataDao != null) {
      return _passwordPoliciesDataDao;
    } else {
      synchronized(this) {
        if(_passwordPoliciesDataDao == null) {
          _passwordPoliciesDataDao = new PasswordPoliciesDataDao_Impl(this);
        }
        return _passwordPoliciesDataDao;
      }
    }
  }

  // Same double-checked creation as the other getters.
  @Override
  public BrandingDataDao brandingDataDao() {
    if (_brandingDataDao != null) {
      return _brandingDataDao;
    } else {
      synchronized(this) {
        if(_brandingDataDao == null) {
          _brandingDataDao = new BrandingDataDao_Impl(this);
        }
        return _brandingDataDao;
      }
    }
  }

  // Built lazily under the lock, then returned without locking.
  @Override
  public ImageDownloadDataDao imageDownloadDataDao() {
    if (_imageDownloadDataDao != null) {
      return _imageDownloadDataDao;
    } else {
      synchronized(this) {
        if(_imageDownloadDataDao == null) {
          _imageDownloadDataDao = new ImageDownloadDataDao_Impl(this);
        }
        return _imageDownloadDataDao;
      }
    }
  }

  // Built lazily under the lock, then returned without locking.
  @Override
  public FileDataDao fileDataDao() {
    if (_fileDataDao != null) {
      return _fileDataDao;
    } else {
      synchronized(this) {
        if(_fileDataDao == null) {
          _fileDataDao = new FileDataDao_Impl(this);
        }
        return _fileDataDao;
      }
    }
  }

  // Same once-per-database creation. Its lock is shared with every other getter, because each one
  // synchronizes on this object.
  @Override
  public EncryptionDataDao encryptionDataDao() {
    if (_encryptionDataDao != null) {
      return _encryptionDataDao;
    } else {
      synchronized(this) {
        if(_encryptionDataDao == null) {
          _encryptionDataDao = new EncryptionDataDao_Impl(this);
        }
        return _encryptionDataDao;
      }
    }
  }
}
