/*
 * Reads and writes rows of the SQLite `uploads` table through Room, mapping each row to an
 * UploadData. Whole-entity writes go through two adapters built in the constructor. Status,
 * error-code, progress and delete changes each use their own SharedSQLiteStatement, which is
 * acquired, bound, run inside a transaction and released in a finally block. Reads bind a pooled
 * RoomSQLiteQuery, walk the cursor and hand each row to readUpload, so both queries share one
 * column mapping. Every public method first calls assertNotSuspendingTransaction, because all of
 * them block the calling thread on the database.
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

import at.drei.cloud.model.UploadData;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of UploadDataDao. Each write runs in its own transaction, and each
 * statement is compiled once per DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UploadDataDao_Impl implements UploadDataDao {
  // Database that every statement and query in this DAO runs against; it also owns the transaction
  // each write opens.
  private final RoomDatabase __db;

  // Binds a whole UploadData to the INSERT OR REPLACE statement and reuses that statement across
  // calls.
  private final EntityInsertionAdapter<UploadData> __insertionAdapterOfUploadData;

  // Binds a whole UploadData to the UPDATE statement, which matches the row by its _id.
  private final EntityDeletionOrUpdateAdapter<UploadData> __updateAdapterOfUploadData;

  // Each shared statement below holds one fixed SQL text. acquire hands out the compiled
  // statement, and a matching release must follow so the next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadStatusAndErrorCode;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadStatusAndProgress;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UploadDataDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadData = new EntityInsertionAdapter<UploadData>(__db) {
      @Override
      public String createQuery() {
        // nullif stores an id of 0 as NULL so SQLite assigns the key. OR REPLACE overwrites a row
        // that already has the same _id.
        return "INSERT OR REPLACE INTO `uploads` (`_id`,`batch_id`,`parent_id`,`file_uri`,`file_name`,`classification`,`status`,`bytes_send`,`bytes_total`,`error_code`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // Positions follow the column list in createQuery. The name is stored in file_name, and the
      // boxed counters and error code are bound as NULL when absent.
      @Override
      public void bind(SupportSQLiteStatement stmt, UploadData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getBatchId());
        stmt.bindLong(3, value.getParentId());
        if (value.getFileUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileUri());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        // Classification and status are plain ints, so they are always bound and never stored as
        // NULL.
        stmt.bindLong(6, value.getClassification());
        stmt.bindLong(7, value.getStatus());
        if (value.getBytesSend() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getBytesSend());
        }
        if (value.getBytesTotal() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getBytesTotal());
        }
        if (value.getErrorCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getErrorCode());
        }
      }
    };
    // Unlike the insert, this adds no row when no row has the id: the UPDATE then changes zero
    // rows. OR ABORT makes a constraint failure abort this statement and throw.
    this.__updateAdapterOfUploadData = new EntityDeletionOrUpdateAdapter<UploadData>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the new _id at position 1 and in the WHERE clause at position
        // 11, so the matched row keeps its key.
        return "UPDATE OR ABORT `uploads` SET `_id` = ?,`batch_id` = ?,`parent_id` = ?,`file_uri` = ?,`file_name` = ?,`classification` = ?,`status` = ?,`bytes_send` = ?,`bytes_total` = ?,`error_code` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadData value) {
        // Positions 1 to 10 mirror the insert bind, so a new column needs the same slot in both
        // binds and a matching read in readUpload.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getBatchId());
        stmt.bindLong(3, value.getParentId());
        if (value.getFileUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileUri());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        stmt.bindLong(6, value.getClassification());
        stmt.bindLong(7, value.getStatus());
        if (value.getBytesSend() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getBytesSend());
        }
        if (value.getBytesTotal() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getBytesTotal());
        }
        if (value.getErrorCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getErrorCode());
        }
        stmt.bindLong(11, value.getId());
      }
    };
    // Only status changes; every other column, including bytes_send and error_code, keeps its
    // stored value.
    this.__preparedStmtOfUpdateUploadStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE uploads SET status = ? WHERE _id = ?";
        return _query;
      }
    };
    // code is an int, so this path always writes a non-NULL error_code; only update() with a null
    // error code can store NULL again.
    this.__preparedStmtOfUpdateUploadStatusAndErrorCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE uploads SET status = ?, error_code = ? WHERE _id = ?";
        return _query;
      }
    };
    // Progress and total are written together with the status, so a caller that knows only one of
    // them must pass the stored value for the other.
    this.__preparedStmtOfUpdateUploadStatusAndProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The column is spelled bytes_send in the table.
        final String _query = "UPDATE uploads SET status = ?, bytes_send = ?, bytes_total = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM uploads WHERE _id = ?";
        return _query;
      }
    };
    // Has no parameters, so deleteAll binds nothing before running it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM uploads";
        return _query;
      }
    };
  }

  @Override
  public void insert(final UploadData uploadData) {
    // Runs before any transaction starts, so a call from inside a suspending Room transaction
    // fails before it touches the table.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
      // back.
      __insertionAdapterOfUploadData.insert(uploadData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UploadData uploadData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, which is 0 when no row has the id; that count
      // is dropped here.
      __updateAdapterOfUploadData.handle(uploadData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUploadStatus(final long id, final int status) {
    __db.assertNotSuspendingTransaction();
    // The argument order follows the SQL, status first and id last, not the order of the method's
    // parameters.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // An unknown id changes zero rows and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and also runs when executeUpdateDelete throws, so the
      // shared statement is handed back either way.
      __preparedStmtOfUpdateUploadStatus.release(_stmt);
    }
  }

  @Override
  public void updateUploadStatusAndErrorCode(final long id, final int status, final int code) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadStatusAndErrorCode.acquire();
    int _argIndex = 1;
    // SQL order is status, error code, id, so the id goes last at position 3 although it is the
    // method's first argument.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, code);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUploadStatusAndErrorCode.release(_stmt);
    }
  }

  @Override
  public void updateUploadStatusAndProgress(final long id, final int status, final long progress,
      final long total) {
    // Progress goes to bytes_send and total to bytes_total: the call (7, 1, 2048, 8192) stores
    // status 1, 2048 and 8192 in row 7.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadStatusAndProgress.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, progress);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, total);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUploadStatusAndProgress.release(_stmt);
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Deleting an id that is not stored removes nothing and does not fail.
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
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Clears every row in one statement inside one transaction, so the table goes from its
      // current rows to empty in a single commit.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public UploadData getUpload(final long id) {
    final String _sql = "SELECT * FROM uploads WHERE _id = ?";
    // Borrows a pooled query with room for one argument; the release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final UploadData _result;
      // The lookup is by _id, so only the first row is mapped.
      if(_cursor.moveToFirst()) {
        _result = readUpload(_cursor);
      } else {
        // null when no row has this _id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UploadData> getUploadsByStatus(final int status) {
    final String _sql = "SELECT * FROM uploads WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    // There is no ORDER BY, so the list comes in whatever order SQLite returns and callers should
    // not rely on it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No matches give an empty list, never null.
      final List<UploadData> _result = new ArrayList<UploadData>(_cursor.getCount());
      // readUpload maps each row and looks up the ten column indices again for every row.
      while(_cursor.moveToNext()) {
        _result.add(readUpload(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps the cursor's current row; the boxed columns stay null when they hold NULL.
  private static UploadData readUpload(final Cursor _cursor) {
    // getColumnIndexOrThrow throws when a column is missing from the result, so renaming a table
    // column without changing these names breaks every read. Lookup is by name, so the column
    // order of SELECT * does not matter.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
    final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
    final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "file_uri");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
    final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfBytesSend = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_send");
    final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_total");
    final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
    final UploadData _item = new UploadData();
    // _id, batch_id and parent_id are read with no isNull check, unlike the last three columns.
    _item.setId(_cursor.getLong(_cursorIndexOfId));
    _item.setBatchId(_cursor.getLong(_cursorIndexOfBatchId));
    _item.setParentId(_cursor.getLong(_cursorIndexOfParentId));
    _item.setFileUri(_cursor.getString(_cursorIndexOfFileUri));
    // file_name fills the entity's name, matching the bind that stores getName() at position 5.
    _item.setName(_cursor.getString(_cursorIndexOfName));
    _item.setClassification(_cursor.getInt(_cursorIndexOfClassification));
    _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
    if (_cursor.isNull(_cursorIndexOfBytesSend)) {
      _item.setBytesSend(null);
    } else {
      _item.setBytesSend(_cursor.getLong(_cursorIndexOfBytesSend));
    }
    if (_cursor.isNull(_cursorIndexOfBytesTotal)) {
      _item.setBytesTotal(null);
    } else {
      _item.setBytesTotal(_cursor.getLong(_cursorIndexOfBytesTotal));
    }
    if (_cursor.isNull(_cursorIndexOfErrorCode)) {
      _item.setErrorCode(null);
    } else {
      _item.setErrorCode(_cursor.getInt(_cursorIndexOfErrorCode));
    }
    return _item;
  }
}
