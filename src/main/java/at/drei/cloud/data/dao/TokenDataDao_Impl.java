/*
 * Implements TokenDataDao over the auth_token table, which holds an access token and a refresh
 * token together in one row. update stores the pair through an INSERT OR REPLACE adapter in its
 * own transaction. delete and read act only on the row with _id 1, so saving with a different id
 * creates a row that read() never returns and delete() never removes.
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

import at.drei.cloud.model.TokenData;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TokenDataDao_Impl implements TokenDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TokenData> __insertionAdapterOfTokenData;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public TokenDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTokenData = new EntityInsertionAdapter<TokenData>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is bound through nullif as NULL, leaving the choice of key to the table;
        // other ids are used as given and replace any row that already holds them.
        return "INSERT OR REPLACE INTO `auth_token` (`_id`,`access_token`,`refresh_token`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenData value) {
        stmt.bindLong(1, value.getId());
        // Each token is bound as NULL when it is absent, so a pair can be saved with only one
        // token set. Because the whole row is replaced, a null here also clears a token stored
        // before.
        if (value.getAccessToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccessToken());
        }
        if (value.getRefreshToken() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRefreshToken());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Targets the single fixed row with _id 1; rows with other ids are not touched.
        final String _query = "DELETE FROM auth_token WHERE _id = 1";
        return _query;
      }
    };
  }

  @Override
  public void update(final TokenData tokenData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Both tokens are overwritten in one write; if it throws, the transaction is rolled back and
      // the old pair stays.
      __insertionAdapterOfTokenData.insert(tokenData);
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
  public TokenData read() {
    // Returns null when no row with _id 1 exists, for example after delete(); otherwise both
    // tokens come from that row.
    final String _sql = "SELECT * FROM auth_token WHERE _id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfAccessToken = CursorUtil.getColumnIndexOrThrow(_cursor, "access_token");
      final int _cursorIndexOfRefreshToken = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_token");
      final TokenData _result;
      if(_cursor.moveToFirst()) {
        _result = new TokenData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _result.setAccessToken(_tmpAccessToken);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _result.setRefreshToken(_tmpRefreshToken);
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
