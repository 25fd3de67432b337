/*
 * Implements ServerDataDao by keeping one ServerData row in the server_data table. update writes
 * through an INSERT OR REPLACE adapter inside its own transaction, while delete and read both act
 * only on the row whose _id is 1. A value therefore has to be saved with id 1 for read to return
 * it and for delete to remove it.
 */
package at.drei.cloud.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.drei.cloud.model.ServerData;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ServerDataDao_Impl implements ServerDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ServerData> __insertionAdapterOfServerData;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ServerDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerData = new EntityInsertionAdapter<ServerData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, leaving the key to the table; a row saved with
        // any id other than 1 is not the one that read() and delete() address.
        return "INSERT OR REPLACE INTO `server_data` (`_id`,`version`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerData value) {
        stmt.bindLong(1, value.getId());
        if (value.getVersion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVersion());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only the row with _id 1 and leaves any other rows in place.
        final String _query = "DELETE FROM server_data WHERE _id = 1";
        return _query;
      }
    };
  }

  @Override
  public void update(final ServerData serverData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Insert-or-replace makes this call serve both as the first save and as every later
      // overwrite of the same id; if it throws, the transaction is rolled back and the old row
      // stays.
      __insertionAdapterOfServerData.insert(serverData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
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
  public ServerData read() {
    // Returns null when no row has _id 1, for example after delete(); otherwise it maps only the
    // id and version columns.
    final String _sql = "SELECT * FROM server_data WHERE _id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final ServerData _result;
      if(_cursor.moveToFirst()) {
        _result = new ServerData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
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
