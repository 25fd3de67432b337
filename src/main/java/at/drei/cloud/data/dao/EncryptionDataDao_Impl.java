/*
 * Keeps one encryption record, a version and a password string, in the encryption_data table
 * through Room. Reads and the delete address only the row whose _id is 1, while update writes the
 * entity under its own id, so that id decides whether the other methods see it. Each write runs
 * inside its own transaction and commits only if it did not throw. Reads map the first matching
 * row to a new EncryptionData or return null, and getEncryptionData wraps that query in LiveData.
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

import at.drei.cloud.model.EncryptionData;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EncryptionDataDao_Impl implements EncryptionDataDao {
  // Database whose transactions and invalidation tracker all methods share; it is given to each
  // statement holder at construction.
  private final RoomDatabase __db;

  // Compiles the insert-or-replace statement and binds each entity into it; only update uses it.
  private final EntityInsertionAdapter<EncryptionData> __insertionAdapterOfEncryptionData;

  // Holds the compiled delete of row 1; acquire and release hand out and take back the shared
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public EncryptionDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEncryptionData = new EntityInsertionAdapter<EncryptionData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE swaps out version and password of the row with the same `_id` in one
        // statement. An id of 0 is bound as NULL and so is not stored under `_id` 1.
        return "INSERT OR REPLACE INTO `encryption_data` (`_id`,`version`,`password`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EncryptionData value) {
        // Index 1 is the first placeholder, so the id goes through nullif and then into `_id`;
        // indices 2 and 3 follow the column order of the query.
        stmt.bindLong(1, value.getId());
        // Both columns are NOT NULL, so a null value makes the insert fail.
        if (value.getVersion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVersion());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPassword());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM encryption_data WHERE _id = 1";
        return _query;
      }
    };
  }

  @Override
  public void update(final EncryptionData encryptionData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEncryptionData.insert(encryptionData);
      // Marks the transaction for commit only after the insert returned; if insert throws, this is
      // skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction begins and returned in the finally
    // block after it ends, so it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // Deletes nothing and raises no error when row 1 is absent; the affected row count is
      // discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Returns null when no row has `_id` 1.
  @Override
  public EncryptionData read() {
    final String _sql = "SELECT * FROM encryption_data WHERE _id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name, and a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final EncryptionData _result;
      if(_cursor.moveToFirst()) {
        _result = new EncryptionData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _result.setPassword(_tmpPassword);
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
  public LiveData<EncryptionData> getEncryptionData() {
    final String _sql = "SELECT * FROM encryption_data WHERE _id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query is rerun on Room's background executor whenever `encryption_data` is invalidated
    // while the LiveData has active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"encryption_data"}, false, new Callable<EncryptionData>() {
      @Override
      public EncryptionData call() throws Exception {
        // Runs each time the LiveData refreshes and reuses the query bound once in
        // getEncryptionData; unlike read, it does not assert against suspending transactions.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final EncryptionData _result;
          if(_cursor.moveToFirst()) {
            _result = new EncryptionData();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setVersion(_cursor.getString(_cursorIndexOfVersion));
            _result.setPassword(_cursor.getString(_cursorIndexOfPassword));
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
}
