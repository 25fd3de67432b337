/*
 * Room's implementation of BrandingDataDao, which keeps one branding row, the one with _id 1.
 * update writes a whole BrandingData through a prepared INSERT OR REPLACE inside a transaction.
 * delete runs a shared prepared DELETE for id 1. read maps that row column by column into a new
 * BrandingData. Each method runs Room's suspending-transaction check first, and gives back any
 * pooled statement or query it took in a finally block, so a failure does not leak it.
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

import at.drei.cloud.model.BrandingData;

@SuppressWarnings("unchecked")
public final class BrandingDataDao_Impl implements BrandingDataDao {
  /**
   * Database that every statement below is compiled against and every transaction is opened on.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the 16-column INSERT OR REPLACE that update runs.
   */
  private final EntityInsertionAdapter<BrandingData> __insertionAdapterOfBrandingData;

  /**
   * Reusable DELETE for row 1, acquired and released around each delete call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public BrandingDataDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBrandingData = new EntityInsertionAdapter<BrandingData>(__db) {
      @Override
      public String createQuery() {
        // Columns and placeholders must stay in the same order as the bind indices below, 1 to 16.
        // nullif(?, 0) writes NULL instead of an id of 0. read and delete only match _id 1, so the
        // caller must set id 1 for the row to be read back.
        return "INSERT OR REPLACE INTO `branding_data` (`_id`,`server_url`,`changed_at`,`downloaded_at`,`product_name`,`primary_color`,`primary_dark_color`,`accent_color`,`colorize_ui_bars`,`start_background`,`start_logo`,`start_ingredient_logo`,`drawer_header_logo`,`imprint_url`,`privacy_url`,`support_url`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BrandingData value) {
        stmt.bindLong(1, value.getId());
        // Each nullable String column binds NULL for a null field, so the null survives the round
        // trip and read returns null for it.
        if (value.getServerUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerUrl());
        }
        stmt.bindLong(3, value.getChangedAt());
        stmt.bindLong(4, value.getDownloadedAt());
        if (value.getProductName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProductName());
        }
        if (value.getPrimaryColor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPrimaryColor());
        }
        if (value.getPrimaryDarkColor() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPrimaryDarkColor());
        }
        if (value.getAccentColor() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAccentColor());
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and read turns any nonzero
        // value back into true.
        _tmp = value.isColorizeUiBars() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        if (value.getStartBackground() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStartBackground());
        }
        if (value.getStartLogo() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getStartLogo());
        }
        if (value.getStartIngredientLogo() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getStartIngredientLogo());
        }
        if (value.getDrawerHeaderLogo() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getDrawerHeaderLogo());
        }
        if (value.getImprintUrl() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getImprintUrl());
        }
        if (value.getPrivacyUrl() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPrivacyUrl());
        }
        if (value.getSupportUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSupportUrl());
        }
      }
    };
    // The SQL takes no arguments, so one compiled statement can be reused unchanged on every
    // delete.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM branding_data WHERE _id = 1";
        return _query;
      }
    };
  }

  @Override
  public void update(final BrandingData brandingData) {
    // Room check that fails fast if this blocking call is made inside a suspending (coroutine)
    // transaction.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if insert returns, so if insert throws,
    // endTransaction rolls back instead of committing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBrandingData.insert(brandingData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction starts and handed back in finally after
    // it ends, whether or not the DELETE throws.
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
  public BrandingData read() {
    final String _sql = "SELECT * FROM branding_data WHERE _id = 1";
    // Pooled query holder sized for zero bound arguments, released in finally after the cursor
    // closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All column indices are looked up before any row is read, so a missing column throws even
      // when the table is empty.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "server_url");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfDownloadedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_at");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "product_name");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "primary_color");
      final int _cursorIndexOfPrimaryDarkColor = CursorUtil.getColumnIndexOrThrow(_cursor, "primary_dark_color");
      final int _cursorIndexOfAccentColor = CursorUtil.getColumnIndexOrThrow(_cursor, "accent_color");
      final int _cursorIndexOfColorizeUiBars = CursorUtil.getColumnIndexOrThrow(_cursor, "colorize_ui_bars");
      final int _cursorIndexOfStartBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "start_background");
      final int _cursorIndexOfStartLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "start_logo");
      final int _cursorIndexOfStartIngredientLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "start_ingredient_logo");
      final int _cursorIndexOfDrawerHeaderLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "drawer_header_logo");
      final int _cursorIndexOfImprintUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imprint_url");
      final int _cursorIndexOfPrivacyUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "privacy_url");
      final int _cursorIndexOfSupportUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "support_url");
      final BrandingData _result;
      // Only the first row is mapped. When there is no row 1 the method returns null, not an empty
      // object, so callers must check for null.
      if(_cursor.moveToFirst()) {
        _result = new BrandingData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setServerUrl(_cursor.getString(_cursorIndexOfServerUrl));
        _result.setChangedAt(_cursor.getLong(_cursorIndexOfChangedAt));
        _result.setDownloadedAt(_cursor.getLong(_cursorIndexOfDownloadedAt));
        _result.setProductName(_cursor.getString(_cursorIndexOfProductName));
        _result.setPrimaryColor(_cursor.getString(_cursorIndexOfPrimaryColor));
        _result.setPrimaryDarkColor(_cursor.getString(_cursorIndexOfPrimaryDarkColor));
        _result.setAccentColor(_cursor.getString(_cursorIndexOfAccentColor));
        final boolean _tmpColorizeUiBars;
        // A stored 0 gives false, and 1 or any other integer gives true.
        _tmpColorizeUiBars = _cursor.getInt(_cursorIndexOfColorizeUiBars) != 0;
        _result.setColorizeUiBars(_tmpColorizeUiBars);
        _result.setStartBackground(_cursor.getString(_cursorIndexOfStartBackground));
        _result.setStartLogo(_cursor.getString(_cursorIndexOfStartLogo));
        _result.setStartIngredientLogo(_cursor.getString(_cursorIndexOfStartIngredientLogo));
        _result.setDrawerHeaderLogo(_cursor.getString(_cursorIndexOfDrawerHeaderLogo));
        _result.setImprintUrl(_cursor.getString(_cursorIndexOfImprintUrl));
        _result.setPrivacyUrl(_cursor.getString(_cursorIndexOfPrivacyUrl));
        _result.setSupportUrl(_cursor.getString(_cursorIndexOfSupportUrl));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor closes before the query holder goes back to the pool, also when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
