/*
 * Implements RoomDataDao on a RoomDatabase by turning RoomData objects into rows of the rooms
 * table and back. The constructor prepares four reusable helpers: an insert-or-replace adapter, an
 * update adapter keyed on _id, and two shared delete statements. Each write method runs its helper
 * in its own transaction, so a failed write is rolled back instead of half applied. The two
 * readers run SELECT on rooms and look up each column index by name once. They copy every row into
 * a new RoomData, turning 0/1 integer columns into booleans and a NULL parent_id into a null Long,
 * and they close the cursor and release the query in finally blocks.
 */
package at.drei.cloud.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.drei.cloud.model.RoomData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDataDao_Impl implements RoomDataDao {
  // Database that every helper below is bound to; the write methods open and end transactions on
  // it directly.
  private final RoomDatabase __db;

  // Writes a whole RoomData with INSERT OR REPLACE, so inserting an id that already exists
  // overwrites that row instead of failing on the key.
  private final EntityInsertionAdapter<RoomData> __insertionAdapterOfRoomData;

  // Rewrites every column of the row whose _id equals the entity's id; its statement is built once
  // and reused by each update call.
  private final EntityDeletionOrUpdateAdapter<RoomData> __updateAdapterOfRoomData;

  // Shared statement reused by delete(long); it has to be acquired before binding and released
  // after use so that later calls can take it again.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Shared statement with no arguments, used by deleteAll().
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRoomData = new EntityInsertionAdapter<RoomData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so an entity whose id was never set is not stored
        // under key 0 and the table's own handling of a missing _id decides the key. The 16
        // placeholders take bind indexes 1 to 16 in the order of the column list.
        return "INSERT OR REPLACE INTO `rooms` (`_id`,`name`,`client_version`,`server_version`,`parent_id`,`parent_path`,`manage`,`read_node`,`create_node`,`change_node`,`delete_node`,`manage_ul_share`,`manage_dl_share`,`read_recycle_bin`,`restore_recycle_bin`,`delete_recycle_bin`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomData value) {
        // Indexes must follow the column list exactly, or values land in the wrong columns; index
        // 1 is the placeholder inside nullif.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getClientVersion());
        stmt.bindLong(4, value.getServerVersion());
        // parentId is a boxed Long, and bindLong would unbox it, so a null parent is bound as NULL
        // first to avoid a NullPointerException.
        if (value.getParentId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getParentId());
        }
        if (value.getParentPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getParentPath());
        }
        final int _tmp;
        // Each permission flag in columns 7 to 16 is stored as 1 for true and 0 for false; the
        // readers below treat any nonzero value as true.
        _tmp = value.isManage() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isReadNode() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isCreateNode() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isChangeNode() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isDeleteNode() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isManageUlShare() ? 1 : 0;
        stmt.bindLong(12, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isManageDlShare() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isReadRecycleBin() ? 1 : 0;
        stmt.bindLong(14, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isRestoreRecycleBin() ? 1 : 0;
        stmt.bindLong(15, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.isDeleteRecycleBin() ? 1 : 0;
        stmt.bindLong(16, _tmp_9);
      }
    };
    this.__updateAdapterOfRoomData = new EntityDeletionOrUpdateAdapter<RoomData>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement on a constraint conflict. The SET list also writes
        // _id, taking it from the same entity as the WHERE key, so the key itself never changes;
        // the 17th placeholder is that WHERE key.
        return "UPDATE OR ABORT `rooms` SET `_id` = ?,`name` = ?,`client_version` = ?,`server_version` = ?,`parent_id` = ?,`parent_path` = ?,`manage` = ?,`read_node` = ?,`create_node` = ?,`change_node` = ?,`delete_node` = ?,`manage_ul_share` = ?,`manage_dl_share` = ?,`read_recycle_bin` = ?,`restore_recycle_bin` = ?,`delete_recycle_bin` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomData value) {
        // Indexes 1 to 16 repeat the insert binding but without nullif, so here an id of 0 is
        // written as 0 and matches only a row whose _id is 0.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getClientVersion());
        stmt.bindLong(4, value.getServerVersion());
        if (value.getParentId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getParentId());
        }
        if (value.getParentPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getParentPath());
        }
        final int _tmp;
        _tmp = value.isManage() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isReadNode() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isCreateNode() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isChangeNode() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isDeleteNode() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isManageUlShare() ? 1 : 0;
        stmt.bindLong(12, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isManageDlShare() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isReadRecycleBin() ? 1 : 0;
        stmt.bindLong(14, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isRestoreRecycleBin() ? 1 : 0;
        stmt.bindLong(15, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.isDeleteRecycleBin() ? 1 : 0;
        stmt.bindLong(16, _tmp_9);
        // Example: for an entity with id 42, indexes 1 and 17 both get 42, so only the row with
        // _id 42 is rewritten. If there is no such row, nothing changes and no error is raised.
        stmt.bindLong(17, value.getId());
      }
    };
    // Delete statement for one id; its single ? is bound again on each call to delete(long).
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM rooms WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row except one whose _id is 0, if there is one.
        final String _query = "DELETE FROM rooms WHERE _id != 0";
        return _query;
      }
    };
  }

  @Override
  public void insert(final RoomData rooms) {
    // Room's guard that stops this blocking call from running inside a suspending transaction on
    // the same database; every method here starts with it.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      // An existing row with the same id is replaced as a whole, so fields left unset on rooms
      // overwrite the values stored before.
      __insertionAdapterOfRoomData.insert(rooms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RoomData rooms) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows that handle returns is discarded, so callers cannot tell whether
      // a row with this id existed.
      __updateAdapterOfRoomData.handle(rooms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released only after it ends, in
    // finally, so it goes back to its helper even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // An id with no matching row deletes nothing and raises no error.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement has no placeholders, so it runs as acquired with nothing bound.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<RoomData> getRooms() {
    // No ORDER BY, so the list comes back in whatever order SQLite returns the rows; an empty
    // table gives an empty list, never null.
    final String _sql = "SELECT * FROM rooms";
    // 0 is the number of bound arguments; the query object is handed back by release() in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a table without one of these columns fails before any row is
      // mapped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      // getCount presizes the list to the number of result rows.
      final List<RoomData> _result = new ArrayList<RoomData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RoomData _item;
        _item = new RoomData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final long _tmpClientVersion;
        _tmpClientVersion = _cursor.getLong(_cursorIndexOfClientVersion);
        _item.setClientVersion(_tmpClientVersion);
        final long _tmpServerVersion;
        _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion);
        _item.setServerVersion(_tmpServerVersion);
        final Long _tmpParentId;
        // isNull is checked first because getLong cannot give back a null Long; without the check,
        // a row with no parent would come back with a number instead of null.
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        _item.setParentId(_tmpParentId);
        final String _tmpParentPath;
        _tmpParentPath = _cursor.getString(_cursorIndexOfParentPath);
        _item.setParentPath(_tmpParentPath);
        final boolean _tmpManage;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfManage);
        // Any nonzero integer counts as true, so a stored 2 reads back as true and only 0 reads as
        // false.
        _tmpManage = _tmp != 0;
        _item.setManage(_tmpManage);
        final boolean _tmpReadNode;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadNode);
        _tmpReadNode = _tmp_1 != 0;
        _item.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreateNode);
        _tmpCreateNode = _tmp_2 != 0;
        _item.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfChangeNode);
        _tmpChangeNode = _tmp_3 != 0;
        _item.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDeleteNode);
        _tmpDeleteNode = _tmp_4 != 0;
        _item.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfManageUlShare);
        _tmpManageUlShare = _tmp_5 != 0;
        _item.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfManageDlShare);
        _tmpManageDlShare = _tmp_6 != 0;
        _item.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfReadRecycleBin);
        _tmpReadRecycleBin = _tmp_7 != 0;
        _item.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfRestoreRecycleBin);
        _tmpRestoreRecycleBin = _tmp_8 != 0;
        _item.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfDeleteRecycleBin);
        _tmpDeleteRecycleBin = _tmp_9 != 0;
        _item.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RoomData getRoomByNodeId(final long nodeId) {
    // Same column mapping as getRooms, but bound to one _id; nodeId is the same key that
    // delete(long) takes.
    final String _sql = "SELECT * FROM rooms WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nodeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final RoomData _result;
      // moveToFirst is false on an empty result, which makes the method return null instead of
      // throwing; only the first row is ever mapped.
      if(_cursor.moveToFirst()) {
        _result = new RoomData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final long _tmpClientVersion;
        _tmpClientVersion = _cursor.getLong(_cursorIndexOfClientVersion);
        _result.setClientVersion(_tmpClientVersion);
        final long _tmpServerVersion;
        _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion);
        _result.setServerVersion(_tmpServerVersion);
        final Long _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        _result.setParentId(_tmpParentId);
        final String _tmpParentPath;
        _tmpParentPath = _cursor.getString(_cursorIndexOfParentPath);
        _result.setParentPath(_tmpParentPath);
        final boolean _tmpManage;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfManage);
        _tmpManage = _tmp != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadNode);
        _tmpReadNode = _tmp_1 != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreateNode);
        _tmpCreateNode = _tmp_2 != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfChangeNode);
        _tmpChangeNode = _tmp_3 != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDeleteNode);
        _tmpDeleteNode = _tmp_4 != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfManageUlShare);
        _tmpManageUlShare = _tmp_5 != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfManageDlShare);
        _tmpManageDlShare = _tmp_6 != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfReadRecycleBin);
        _tmpReadRecycleBin = _tmp_7 != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfRestoreRecycleBin);
        _tmpRestoreRecycleBin = _tmp_8 != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfDeleteRecycleBin);
        _tmpDeleteRecycleBin = _tmp_9 != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
