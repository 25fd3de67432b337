/*
 * Keeps the app's single `user` row in SQLite through Room. update writes the whole UserData
 * through an INSERT OR REPLACE adapter inside a transaction, and delete empties the table with a
 * shared statement. read and getUserData run the same LIMIT 1 query and both map the row through
 * readUser. getUserData hands its query to Room's invalidation tracker, so observers receive a
 * fresh UserData after each change to the table.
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

import at.drei.cloud.model.UserData;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDataDao_Impl implements UserDataDao {
  // Database shared by the adapter, the delete statement and both queries.
  private final RoomDatabase __db;

  // Reused by every update call.
  private final EntityInsertionAdapter<UserData> __insertionAdapterOfUserData;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UserDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserData = new EntityInsertionAdapter<UserData>(__db) {
      @Override
      public String createQuery() {
        // The _id is the user's id on the server. OR REPLACE overwrites the row of the same user.
        return "INSERT OR REPLACE INTO `user` (`_id`,`first_name`,`last_name`,`username`,`email`,`has_encryption_enabled`,`avatar_uuid`,`nps_next_display_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserData value) {
        // Positions follow the column list: 1 is _id, 2 to 5 hold the name fields and email, 6 the
        // encryption flag, 7 avatar_uuid and 8 nps_next_display_at.
        stmt.bindLong(1, value.getId());
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUsername());
        }
        if (value.getEMail() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEMail());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and readUser turns any
        // non-zero value back into true.
        final int _tmp = value.hasEncryptionEnabled() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getAvatarUuid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAvatarUuid());
        }
        // Bound as a plain long, so this column is never written as NULL here.
        stmt.bindLong(8, value.getNpmNextDisplayAt());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The table holds at most one user, whatever its id, so every row goes.
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
  }

  @Override
  public void update(final UserData userData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped, endTransaction rolls the write
      // back, and the old row stays.
      __insertionAdapterOfUserData.insert(userData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it, including when the delete throws.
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

  // Returns null when the table is empty.
  @Override
  public UserData read() {
    final String _sql = "SELECT * FROM user LIMIT 1";
    // Pooled query with no argument slots; it is released in finally after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readUser(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<UserData> getUserData() {
    final String _sql = "SELECT * FROM user LIMIT 1";
    // Acquired once per getUserData call and kept for the LiveData's lifetime, unlike in read,
    // where it is released right away.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query is rerun on Room's background executor whenever `user` is invalidated while the
    // LiveData has active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user"}, false, new Callable<UserData>() {
      @Override
      public UserData call() throws Exception {
        // Invoked on each rerun: the cursor is closed every time, but the statement stays bound
        // for the next rerun.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readUser(_cursor);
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

  // Maps the first row, or returns null when there is none.
  private static UserData readUser(final Cursor _cursor) {
    // Indices are looked up before moveToFirst, so a missing column throws even when the table is
    // empty.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
    final int _cursorIndexOfEMail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
    final int _cursorIndexOfHasEncryptionEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "has_encryption_enabled");
    final int _cursorIndexOfAvatarUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_uuid");
    final int _cursorIndexOfNpmNextDisplayAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nps_next_display_at");
    final UserData _result;
    // Both queries use LIMIT 1, so there is at most one row, and moveToFirst alone decides between
    // a mapped user and null.
    if(_cursor.moveToFirst()) {
      _result = new UserData();
      _result.setId(_cursor.getLong(_cursorIndexOfId));
      _result.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
      _result.setLastName(_cursor.getString(_cursorIndexOfLastName));
      _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
      _result.setEMail(_cursor.getString(_cursorIndexOfEMail));
      final boolean _tmpHasEncryptionEnabled;
      _tmpHasEncryptionEnabled = _cursor.getInt(_cursorIndexOfHasEncryptionEnabled) != 0;
      _result.setHasEncryptionEnabled(_tmpHasEncryptionEnabled);
      _result.setAvatarUuid(_cursor.getString(_cursorIndexOfAvatarUuid));
      _result.setNpmNextDisplayAt(_cursor.getLong(_cursorIndexOfNpmNextDisplayAt));
    } else {
      _result = null;
    }
    return _result;
  }
}
