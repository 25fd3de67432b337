/*
 * Implements PasswordPoliciesDataDao with Room on top of one RoomDatabase. The constructor
 * prepares an insert-or-replace adapter and a reusable delete statement. update and delete each
 * run inside their own transaction. read maps the first matching row to a PasswordPoliciesData, or
 * returns null if none matches. The character types pass through PasswordPoliciesData.Converters
 * on the way in and on the way out.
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

import at.drei.cloud.model.PasswordPoliciesData;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PasswordPoliciesDataDao_Impl implements PasswordPoliciesDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PasswordPoliciesData> __insertionAdapterOfPasswordPoliciesData;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // A single converter instance is shared by the insertion adapter and by read.
  private final PasswordPoliciesData.Converters __converters = new PasswordPoliciesData.Converters();

  public PasswordPoliciesDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPasswordPoliciesData = new EntityInsertionAdapter<PasswordPoliciesData>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes update overwrite a row with the same _id, or create the row if
        // there is none. nullif binds an id of 0 as NULL, which SQLite replaces with a new rowid
        // when _id is an integer primary key.
        return "INSERT OR REPLACE INTO `password_policies_data` (`_id`,`min_length`,`character_types`,`reject_user_info`,`reject_keyboard_patterns`,`reject_dictionary_words`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PasswordPoliciesData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMinLength());
        // The converter turns the character types into a string for column 3, and a null string is
        // stored as SQL NULL.
        final String _tmp = __converters.deserializeCharacterTypes(value.getCharacterTypes());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // Booleans are stored as 1 or 0, and read turns them back with != 0.
        final int _tmp_1 = value.getRejectUserInfo() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2 = value.getRejectKeyboardPatterns() ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        final int _tmp_3 = value.getRejectDictionaryWords() ? 1 : 0;
        stmt.bindLong(6, _tmp_3);
      }
    };
    // The statement is shared, so each use must acquire it and then release it after execution.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM password_policies_data WHERE _id = ?";
      }
    };
  }

  @Override
  public void update(PasswordPoliciesData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Because the adapter inserts with replace, a record that is not yet stored is created
      // rather than skipped.
      __insertionAdapterOfPasswordPoliciesData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction begins. The finally block releases it even if
    // execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Deleting an id with no matching row affects zero rows and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public PasswordPoliciesData read(long id) {
    final String _sql = "SELECT * FROM password_policies_data WHERE _id = ?";
    // The query object is acquired with room for one argument and is released in the finally block
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name and throws if the column is missing from the
      // result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfMinLength = CursorUtil.getColumnIndexOrThrow(_cursor, "min_length");
      final int _cursorIndexOfCharacterTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "character_types");
      final int _cursorIndexOfRejectUserInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "reject_user_info");
      final int _cursorIndexOfRejectKeyboardPatterns = CursorUtil.getColumnIndexOrThrow(_cursor, "reject_keyboard_patterns");
      final int _cursorIndexOfRejectDictionaryWords = CursorUtil.getColumnIndexOrThrow(_cursor, "reject_dictionary_words");
      final PasswordPoliciesData _result;
      // Only the first row is read. An empty cursor returns null.
      if (_cursor.moveToFirst()) {
        _result = new PasswordPoliciesData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpMinLength;
        _tmpMinLength = _cursor.getInt(_cursorIndexOfMinLength);
        _result.setMinLength(_tmpMinLength);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCharacterTypes);
        // The stored string passes back through the converter to become the character types.
        _result.setCharacterTypes(__converters.serializeCharacterTypes(_tmp));
        final boolean _tmpRejectUserInfo;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRejectUserInfo);
        _tmpRejectUserInfo = _tmp_1 != 0;
        _result.setRejectUserInfo(_tmpRejectUserInfo);
        final boolean _tmpRejectKeyboardPatterns;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRejectKeyboardPatterns);
        _tmpRejectKeyboardPatterns = _tmp_2 != 0;
        _result.setRejectKeyboardPatterns(_tmpRejectKeyboardPatterns);
        final boolean _tmpRejectDictionaryWords;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRejectDictionaryWords);
        _tmpRejectDictionaryWords = _tmp_3 != 0;
        _result.setRejectDictionaryWords(_tmpRejectDictionaryWords);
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
