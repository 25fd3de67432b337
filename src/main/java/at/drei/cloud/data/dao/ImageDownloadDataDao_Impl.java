/*
 * Stores and tracks image download records in the image_downloads table through Room, keyed by the
 * image node's id. Writes either replace a whole row from an ImageDownloadData or change chosen
 * columns of one row by id. Each write takes a precompiled statement from its field, binds the new
 * values and then the id, executes inside a transaction and releases the statement. Reads query by
 * id or by status and share readImageDownload to turn the cursor's current row into a model
 * object. getImageDownloadLiveData reruns its id query whenever the table changes.
 */
package at.drei.cloud.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.drei.cloud.model.ImageDownloadData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of ImageDownloadDataDao. Each write runs in its own transaction, and each
 * statement is compiled once per DAO. The model's bytes-send value is kept in bytes_read.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ImageDownloadDataDao_Impl implements ImageDownloadDataDao {
  // Database shared by every statement holder and by the invalidation tracker that drives the
  // LiveData.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ImageDownloadData> __insertionAdapterOfImageDownloadData;

  // Each holder below keeps one fixed SQL string; its method acquires the compiled statement,
  // binds it and releases it after use.
  private final SharedSQLiteStatement __preparedStmtOfUpdateImageDownloadStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateImageDownloadCreatedAt;

  private final SharedSQLiteStatement __preparedStmtOfUpdateImageDownloadStatusAndProgress;

  private final SharedSQLiteStatement __preparedStmtOfUpdateImageDownloadStatusAndErrorCode;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ImageDownloadDataDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Used only by insert, which replaces the whole row, including every nullable counter.
    this.__insertionAdapterOfImageDownloadData = new EntityInsertionAdapter<ImageDownloadData>(__db) {
      @Override
      public String createQuery() {
        // nullif stores an id of 0 as NULL so SQLite assigns the key. OR REPLACE overwrites a row
        // that already has the same _id.
        return "INSERT OR REPLACE INTO `image_downloads` (`_id`,`created_at`,`status`,`bytes_read`,`bytes_total`,`error_code`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageDownloadData value) {
        // The id passes through nullif, so 0 is inserted as NULL; created_at and status are
        // primitives and always get a value.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getStatus());
        // The three boxed counters become SQL NULL when unset, matching how readImageDownload
        // reads NULL back as null.
        if (value.getBytesSend() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBytesSend());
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
      }
    };
    this.__preparedStmtOfUpdateImageDownloadStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE image_downloads SET status = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateImageDownloadCreatedAt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE image_downloads SET created_at = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateImageDownloadStatusAndProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE image_downloads SET status = ?, bytes_read = ?, bytes_total = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateImageDownloadStatusAndErrorCode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE image_downloads SET status = ?, error_code = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM image_downloads WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM image_downloads";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ImageDownloadData imageDownloadData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfImageDownloadData.insert(imageDownloadData);
      // Commit is marked only after the adapter's insert returns; an exception skips it, so
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateImageDownloadStatus(final long id, final int status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateImageDownloadStatus.acquire();
    int _argIndex = 1;
    // Values are bound in placeholder order: the new status at 1 and the id at 2 in the WHERE
    // clause. For example, id 7 with status 2 binds 2 then 7 and runs UPDATE image_downloads SET
    // status = 2 WHERE _id = 7.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // When no row has this id, the update changes nothing and no error is raised; the row count
      // is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateImageDownloadStatus.release(_stmt);
    }
  }

  @Override
  public void updateImageDownloadCreatedAt(final long id, final long createdAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateImageDownloadCreatedAt.acquire();
    int _argIndex = 1;
    // createdAt goes to index 1 and the id to index 2, reversing the parameter order of the
    // method.
    _stmt.bindLong(_argIndex, createdAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateImageDownloadCreatedAt.release(_stmt);
    }
  }

  @Override
  public void updateImageDownloadStatusAndProgress(final long id, final int status,
      final long bytesRead, final long bytesTotal) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateImageDownloadStatusAndProgress.acquire();
    int _argIndex = 1;
    // Status and both byte counts are set by one statement. Because bytesRead and bytesTotal are
    // primitives, they cannot clear a column to NULL here; only insert can.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, bytesRead);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, bytesTotal);
    _argIndex = 4;
    // The id comes last at index 4 because the WHERE placeholder follows the three SET
    // placeholders.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateImageDownloadStatusAndProgress.release(_stmt);
    }
  }

  @Override
  public void updateImageDownloadStatusAndErrorCode(final long id, final int status,
      final int errorCode) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateImageDownloadStatusAndErrorCode.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    // Changes only status and error_code; the byte counts and created_at of the row stay as they
    // were.
    _stmt.bindLong(_argIndex, errorCode);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateImageDownloadStatusAndErrorCode.release(_stmt);
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Bound before the transaction begins; the statement is released after endTransaction even if
    // the delete throws.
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
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Clears every download row; with no rows it simply does nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public ImageDownloadData getImageDownload(final long id) {
    final String _sql = "SELECT * FROM image_downloads WHERE _id = ?";
    // The second argument is the number of bind placeholders, here one for the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ImageDownloadData _result;
      // Mapping is delegated to readImageDownload, so this path and the LiveData path build
      // objects the same way.
      if(_cursor.moveToFirst()) {
        _result = readImageDownload(_cursor);
      } else {
        // null when no row has this _id.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both happen even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<ImageDownloadData> getImageDownloadLiveData(final long id) {
    final String _sql = "SELECT * FROM image_downloads WHERE _id = ?";
    // The id is bound once here, so the LiveData keeps watching that id; a different id needs a
    // new LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The query is rerun on Room's background executor whenever `image_downloads` is invalidated
    // while the LiveData has active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"image_downloads"}, false, new Callable<ImageDownloadData>() {
      @Override
      public ImageDownloadData call() throws Exception {
        // Runs on each refresh without the suspending-transaction assertion used by the blocking
        // reads.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ImageDownloadData _result;
          if(_cursor.moveToFirst()) {
            _result = readImageDownload(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is reused by every rerun, so it goes back to the pool only here.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<ImageDownloadData> getImageDownloadsByStatus(final int status) {
    final String _sql = "SELECT * FROM image_downloads WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No matches give an empty list, never null.
      final List<ImageDownloadData> _result = new ArrayList<ImageDownloadData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(readImageDownload(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps the cursor's current row; the boxed columns stay null when they hold NULL.
  private static ImageDownloadData readImageDownload(final Cursor _cursor) {
    // Indices are resolved by name on every call, so for a list they are looked up once per row; a
    // missing column throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfBytesSend = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_read");
    final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes_total");
    final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
    final ImageDownloadData _item = new ImageDownloadData();
    // Only the three boxed fields below are null-checked; _id, created_at and status are copied
    // straight into primitives.
    _item.setId(_cursor.getLong(_cursorIndexOfId));
    _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
    _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
    if (_cursor.isNull(_cursorIndexOfBytesSend)) {
      // A NULL column becomes null on the model rather than 0, so callers can tell an unset count
      // from zero.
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
      // error_code is read with getInt, matching the int that the error update binds.
      _item.setErrorCode(_cursor.getInt(_cursorIndexOfErrorCode));
    }
    return _item;
  }
}
