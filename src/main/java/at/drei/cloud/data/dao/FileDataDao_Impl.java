/*
 * Writes node file records into the files table: an upsert from a FileData, a delete by node id
 * and a delete of every row. The constructor compiles the three statement holders once against the
 * shared database. Each call acquires its statement, binds arguments and executes it inside a
 * transaction, then releases it in a finally block after the transaction ends. No method reads
 * rows back.
 */
package at.drei.cloud.data.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.drei.cloud.model.FileData;

/**
 * Room implementation of FileDataDao. Each write runs in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FileDataDao_Impl implements FileDataDao {
  private final RoomDatabase __db;

  // Turns a FileData into one row; only insert uses it.
  private final EntityInsertionAdapter<FileData> __insertionAdapterOfFileData;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FileDataDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileData = new EntityInsertionAdapter<FileData>(__db) {
      @Override
      public String createQuery() {
        // nullif stores an id of 0 as NULL so SQLite assigns the key. OR REPLACE overwrites the
        // row of the same node.
        return "INSERT OR REPLACE INTO `files` (`_id`,`path`,`name`,`extension`,`server_version`,`hash`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileData value) {
        // Bind indices follow the placeholder order of createQuery, so adding or reordering
        // columns there requires the same change here.
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getExtension() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExtension());
        }
        // serverVersion is bound as a number and never as NULL, unlike the string fields, which
        // become NULL when unset.
        stmt.bindLong(5, value.getServerVersion());
        if (value.getHash() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHash());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM files WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM files";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FileData fileData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFileData.insert(fileData);
      // Skipped when the insert throws, so endTransaction rolls back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Binding happens before the transaction starts; an id with no row deletes nothing and raises
    // no error.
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
      // Empties the table in one statement; the deleted row count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
