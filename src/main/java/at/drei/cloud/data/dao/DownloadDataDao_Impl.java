/*
 * Room's implementation of DownloadDataDao over the downloads table. Whole-row writes go through
 * an insertion adapter (INSERT OR REPLACE) and an update adapter (UPDATE OR ABORT matched by _id),
 * each in its own transaction, and DownloadDataDao's insert and update call these and catch
 * constraint errors. Single-column updates and deletes each use a shared prepared statement that
 * is acquired, bound, run in a transaction and released in finally. Reads bind into a pooled
 * RoomSQLiteQuery and map cursor rows into new DownloadData objects, turning NULL columns into
 * null boxed values.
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

import at.drei.cloud.model.DownloadData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DownloadDataDao_Impl extends DownloadDataDao {
  /**
   * Database that all statements below compile against and all transactions open on.
   */
  private final RoomDatabase __db;

  /**
   * Writes all seven columns with INSERT OR REPLACE; only insertOrAbort uses it.
   */
  private final EntityInsertionAdapter<DownloadData> __insertionAdapterOfDownloadData;

  /**
   * Writes all seven columns by _id with UPDATE OR ABORT; only updateOrAbort uses it.
   */
  private final EntityDeletionOrUpdateAdapter<DownloadData> __updateAdapterOfDownloadData;

  /**
   * One shared statement per query method below. Its SQL text is fixed, so only the bound values
   * change between calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadCreatedAt;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadStatusAndProgress;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadStatusAndErrorCode;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DownloadDataDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadData = new EntityInsertionAdapter<DownloadData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL instead of an id of 0, so a DownloadData whose id is 0 is not
        // stored with _id 0.
        return "INSERT OR REPLACE INTO `downloads` (`_id`,`created_at`,`status`,`bytes_read`,`bytes_total`,`error_code`,`is_pinned`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getStatus());
        // bytes_read, bytes_total and error_code come from boxed fields. A null binds SQL NULL,
        // and the readers below turn NULL back into null rather than 0.
        if (value.getBytesRead() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBytesRead());
        }
        if (value.getBytesTotal() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getBytesTotal());
        }
        if (value.getErrorCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getErrorCode());
        }
        final int _tmp;
        // is_pinned is stored as 1 or 0, and the readers treat any nonzero value as true.
        _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__updateAdapterOfDownloadData = new EntityDeletionOrUpdateAdapter<DownloadData>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as a SET value at index 1 and as the WHERE key at index 8, so the
        // row keeps its _id. If no row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `downloads` SET `_id` = ?,`created_at` = ?,`status` = ?,`bytes_read` = ?,`bytes_total` = ?,`error_code` = ?,`is_pinned` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getStatus());
        if (value.getBytesRead() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBytesRead());
        }
        if (value.getBytesTotal() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getBytesTotal());
        }
        if (value.getErrorCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getErrorCode());
        }
        final int _tmp;
        _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloads WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadCreatedAt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET created_at = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET status = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadStatusAndProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET status = ?, bytes_read = ?, bytes_total = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadStatusAndErrorCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET status = ?, error_code = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloads";
        return _query;
      }
    };
  }

  @Override
  protected void insertOrAbort(final DownloadData downloadData) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if insert returns. A constraint exception therefore
    // rolls back in endTransaction and then propagates to insert in DownloadDataDao, which catches
    // it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadData.insert(downloadData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected void updateOrAbort(final DownloadData downloadData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE. A conflict aborts it, and the exception skips
      // setTransactionSuccessful, so nothing is committed.
      __updateAdapterOfDownloadData.handle(downloadData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long createdAt) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction and released in finally
    // after it ends, whether or not the SQL throws. Every single-statement method below follows
    // this order.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // createdAt is bound to the _id placeholder; the created_at column is not consulted.
    _stmt.bindLong(_argIndex, createdAt);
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
  public void updateDownloadCreatedAt(final long currentCreatedAt, final long newCreatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadCreatedAt.acquire();
    int _argIndex = 1;
    // Placeholders are numbered by their position in the SQL, not by parameter order. SET
    // created_at = ? is index 1, so newCreatedAt goes first and currentCreatedAt, the _id to
    // match, goes second. For example, the arguments (5, 9) set created_at to 9 on the row with
    // _id 5.
    _stmt.bindLong(_argIndex, newCreatedAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, currentCreatedAt);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadCreatedAt.release(_stmt);
    }
  }

  @Override
  public void updateDownloadStatus(final long createdAt, final int downloadStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadStatus.acquire();
    int _argIndex = 1;
    // status comes before _id in the SQL, so downloadStatus binds to 1 and createdAt to 2.
    _stmt.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, createdAt);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadStatus.release(_stmt);
    }
  }

  @Override
  public void updateDownloadStatusAndProgress(final long createdAt, final int downloadStatus,
      final long bytesRead, final long bytesTotal) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadStatusAndProgress.acquire();
    int _argIndex = 1;
    // Index order follows the SQL: status 1, bytes_read 2, bytes_total 3, _id 4. These are
    // primitives, so this path always stores numbers, never NULL.
    _stmt.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, bytesRead);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, bytesTotal);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, createdAt);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadStatusAndProgress.release(_stmt);
    }
  }

  @Override
  public void updateDownloadStatusAndErrorCode(final long createdAt, final int downloadStatus,
      final int errorCode) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadStatusAndErrorCode.acquire();
    int _argIndex = 1;
    // status 1, error_code 2, _id 3. errorCode is a primitive, so this path never writes a NULL
    // error_code.
    _stmt.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, errorCode);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, createdAt);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadStatusAndErrorCode.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row in one statement, whatever its status or is_pinned value.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public DownloadData getDownload(final long createdAt) {
    final String _sql = "SELECT * FROM downloads WHERE _id = ?";
    // Pooled query holder with room for one argument, the _id, released after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdAt);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved before reading, so a missing column throws even when no row
      // matches.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfBytesRead = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_read");
      final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_total");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
      final DownloadData _result;
      // Only the first row is mapped. No match returns null, which getDownloadAsyncResult passes
      // on unchanged.
      if(_cursor.moveToFirst()) {
        _result = new DownloadData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        final Long _tmpBytesRead;
        // isNull is checked first so that a NULL column becomes a null Long instead of whatever
        // getLong would return for it.
        if (_cursor.isNull(_cursorIndexOfBytesRead)) {
          _tmpBytesRead = null;
        } else {
          _tmpBytesRead = _cursor.getLong(_cursorIndexOfBytesRead);
        }
        _result.setBytesRead(_tmpBytesRead);
        final Long _tmpBytesTotal;
        if (_cursor.isNull(_cursorIndexOfBytesTotal)) {
          _tmpBytesTotal = null;
        } else {
          _tmpBytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
        }
        _result.setBytesTotal(_tmpBytesTotal);
        final Integer _tmpErrorCode;
        if (_cursor.isNull(_cursorIndexOfErrorCode)) {
          _tmpErrorCode = null;
        } else {
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        }
        _result.setErrorCode(_tmpErrorCode);
        final boolean _tmpIsPinned;
        // Any nonzero is_pinned reads as true.
        _tmpIsPinned = _cursor.getInt(_cursorIndexOfIsPinned) != 0;
        _result.setIsPinned(_tmpIsPinned);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadData> getDownloadsByStatus(final int status) {
    final String _sql = "SELECT * FROM downloads WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfBytesRead = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_read");
      final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_total");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pinned");
      // The list is presized to the row count. With no matching status it comes back empty, never
      // null.
      final List<DownloadData> _result = new ArrayList<DownloadData>(_cursor.getCount());
      // moveToNext starts before the first row, so every matching row is mapped, in the order the
      // cursor yields them, with the same mapping as getDownload.
      while(_cursor.moveToNext()) {
        final DownloadData _item;
        _item = new DownloadData();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        final Long _tmpBytesRead;
        if (_cursor.isNull(_cursorIndexOfBytesRead)) {
          _tmpBytesRead = null;
        } else {
          _tmpBytesRead = _cursor.getLong(_cursorIndexOfBytesRead);
        }
        _item.setBytesRead(_tmpBytesRead);
        final Long _tmpBytesTotal;
        if (_cursor.isNull(_cursorIndexOfBytesTotal)) {
          _tmpBytesTotal = null;
        } else {
          _tmpBytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
        }
        _item.setBytesTotal(_tmpBytesTotal);
        final Integer _tmpErrorCode;
        if (_cursor.isNull(_cursorIndexOfErrorCode)) {
          _tmpErrorCode = null;
        } else {
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        }
        _item.setErrorCode(_tmpErrorCode);
        final boolean _tmpIsPinned;
        _tmpIsPinned = _cursor.getInt(_cursorIndexOfIsPinned) != 0;
        _item.setIsPinned(_tmpIsPinned);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
