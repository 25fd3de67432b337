/*
 * Implements NodeDataDao with the Room library, mapping NodeData objects to rows of the nodes
 * table and back. Writes go through one of two paths: the two entity adapters, which write a whole
 * row (insert-or-replace, or update by _id), or shared compiled statements that change a single
 * status column, the favorite flag or the ten permission flags. Each write is wrapped in
 * beginTransaction, setTransactionSuccessful and endTransaction. Reads acquire a pooled
 * RoomSQLiteQuery, copy each cursor row field by field into a new NodeData, and close the cursor
 * and release the query in finally blocks. The LiveData readers hand a Callable to the
 * invalidation tracker so the same query reruns after any write to nodes. All three delete paths
 * leave the row whose _id is 0 in place.
 */
package at.drei.cloud.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.drei.cloud.model.NodeData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Concrete DAO for the nodes table. Each public or protected method overrides a declaration in
 * NodeDataDao. The instance holds one adapter or shared statement per fixed write query, so
 * repeated writes reuse compiled SQL instead of parsing it again. The annotation silences
 * unchecked and deprecation warnings for the whole class, including the anonymous adapter and
 * Callable classes declared inside it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NodeDataDao_Impl extends NodeDataDao {
  // Database that every adapter, shared statement and query in this class runs against. It also
  // provides the transaction calls around each write and the invalidation tracker that drives the
  // LiveData readers. Because every anonymous class below captures it, they all share one
  // connection pool and one notion of the current transaction.
  private final RoomDatabase __db;

  // Writes a whole NodeData as one row with INSERT OR REPLACE. Only insert(NodeData) uses it. Its
  // bind() fills 34 parameters whose order must match the column list in createQuery() exactly.
  private final EntityInsertionAdapter<NodeData> __insertionAdapterOfNodeData;

  // Rewrites every column of the row whose _id equals the node's id. Only update(NodeData) uses
  // it. Its bind() fills 35 parameters: the 34 SET values in insert order, then the id again for
  // the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<NodeData> __updateAdapterOfNodeData;

  // Shared DELETE by id that refuses to remove the row keyed 0. Every acquire() must be paired
  // with a release() after the statement runs so that the next caller can reuse the compiled form.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Changes only download_status for one id. The thumbnail, preview and favorite statements that
  // follow use the same shape: the new value is bound at index 1 and the node id at index 2.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNodeDownloadStatus;

  // Shared statement for thumbnail_status; it is used only by updateNodeThumbnailStatus.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNodeThumbnailStatus;

  // Shared statement for preview_status; it is used only by updateNodePreviewStatus.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNodePreviewStatus;

  // Shared statement that changes is_favorite alone, leaving every other column of the row
  // untouched.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNodeIsFavorite;

  // Overwrites the ten permission flag columns of one node, chosen by _id. The other 24 columns
  // are left as they are.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNodePermissions;

  // Overwrites the same ten permission flags on every row whose parent_path matches a LIKE
  // pattern, so one call can change many nodes at once.
  private final SharedSQLiteStatement __preparedStmtOfUpdateChildNodePermissions;

  // Empties the table apart from the row keyed 0. It takes no parameters.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Creates every adapter and shared statement up front but compiles none of them. A statement's
  // createQuery() runs the first time it is acquired, and the compiled statement is then cached
  // for reuse. Constructing this DAO therefore does no database work, and a syntax error in any of
  // these SQL strings appears only on the first call to the method that uses it.
  public NodeDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNodeData = new EntityInsertionAdapter<NodeData>(__db) {
      @Override
      public String createQuery() {
        // The 34 column names and the 34 placeholders must stay in the same order as the bind
        // indexes below; if one column is added without its index, every later value lands in the
        // wrong column. nullif(?, 0) turns an id of 0 into NULL, so a node still holding id 0 is
        // written with a NULL _id rather than 0. OR REPLACE removes any conflicting existing row
        // before inserting, so every column, statuses and flags included, takes the node's current
        // values.
        return "INSERT OR REPLACE INTO `nodes` (`_id`,`type`,`name`,`extension`,`size`,`client_version`,`server_version`,`count_children`,`parent_id`,`parent_path`,`hash`,`created_at`,`created_by`,`changed_at`,`changed_by`,`classification`,`notes`,`count_upload_shares`,`count_download_shares`,`is_encrypted`,`is_favorite`,`manage`,`read_node`,`create_node`,`change_node`,`delete_node`,`manage_ul_share`,`manage_dl_share`,`read_recycle_bin`,`restore_recycle_bin`,`delete_recycle_bin`,`download_status`,`thumbnail_status`,`preview_status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NodeData value) {
        // Index 1 is the _id slot wrapped by nullif. getId() is bound with no branch, so the
        // mapping of a zero id to NULL happens entirely in the SQL.
        stmt.bindLong(1, value.getId());
        // Reference-typed fields each get an explicit null branch: a null type, name or other text
        // is written through bindNull as SQL NULL, and bindString only ever receives a real
        // string.
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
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
        // size, client_version and server_version are bound straight from their getters with no
        // null branch, so this adapter always writes a number into these three columns.
        stmt.bindLong(5, value.getSize());
        stmt.bindLong(6, value.getClientVersion());
        stmt.bindLong(7, value.getServerVersion());
        // count_children, parent_id, classification and the two share counters are nullable. A
        // null is kept as SQL NULL instead of becoming 0, and the readers below turn it back into
        // null, so "unknown" and "zero" stay distinct across a round trip.
        if (value.getCountChildren() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getCountChildren());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getParentId());
        }
        if (value.getParentPath() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getParentPath());
        }
        if (value.getHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getHash());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCreatedAt());
        }
        if (value.getCreatedBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCreatedBy());
        }
        if (value.getChangedAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getChangedAt());
        }
        if (value.getChangedBy() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getChangedBy());
        }
        if (value.getClassification() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getClassification());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getNotes());
        }
        if (value.getCountUploadShares() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getCountUploadShares());
        }
        if (value.getCountDownloadShares() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getCountDownloadShares());
        }
        // SQLite has no boolean type, so each of the twelve flags is stored as 1 for true and 0
        // for false. Queries such as is_favorite = 1 and is_encrypted = 1 depend on this exact
        // encoding, and the readers treat any nonzero value as true.
        final int _tmp;
        _tmp = value.isEncrypted() ? 1 : 0;
        stmt.bindLong(20, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isFavorite() ? 1 : 0;
        stmt.bindLong(21, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isManage() ? 1 : 0;
        stmt.bindLong(22, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isReadNode() ? 1 : 0;
        stmt.bindLong(23, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isCreateNode() ? 1 : 0;
        stmt.bindLong(24, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isChangeNode() ? 1 : 0;
        stmt.bindLong(25, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isDeleteNode() ? 1 : 0;
        stmt.bindLong(26, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isManageUlShare() ? 1 : 0;
        stmt.bindLong(27, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isManageDlShare() ? 1 : 0;
        stmt.bindLong(28, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.isReadRecycleBin() ? 1 : 0;
        stmt.bindLong(29, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.isRestoreRecycleBin() ? 1 : 0;
        stmt.bindLong(30, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.isDeleteRecycleBin() ? 1 : 0;
        stmt.bindLong(31, _tmp_11);
        // The three status columns are stored as plain integers with no null branch. The meaning
        // of each number is defined outside this class; here they are copied through unchanged.
        stmt.bindLong(32, value.getDownloadStatus());
        stmt.bindLong(33, value.getThumbnailStatus());
        stmt.bindLong(34, value.getPreviewStatus());
      }
    };
    this.__updateAdapterOfNodeData = new EntityDeletionOrUpdateAdapter<NodeData>(__db) {
      @Override
      public String createQuery() {
        // Uses the same column order as the insert, plus a 35th placeholder for the WHERE _id key.
        // OR ABORT stops the statement if it breaks a constraint. A node whose id matches no row
        // changes nothing and raises no error, unlike the insert, which would create the row.
        return "UPDATE OR ABORT `nodes` SET `_id` = ?,`type` = ?,`name` = ?,`extension` = ?,`size` = ?,`client_version` = ?,`server_version` = ?,`count_children` = ?,`parent_id` = ?,`parent_path` = ?,`hash` = ?,`created_at` = ?,`created_by` = ?,`changed_at` = ?,`changed_by` = ?,`classification` = ?,`notes` = ?,`count_upload_shares` = ?,`count_download_shares` = ?,`is_encrypted` = ?,`is_favorite` = ?,`manage` = ?,`read_node` = ?,`create_node` = ?,`change_node` = ?,`delete_node` = ?,`manage_ul_share` = ?,`manage_dl_share` = ?,`read_recycle_bin` = ?,`restore_recycle_bin` = ?,`delete_recycle_bin` = ?,`download_status` = ?,`thumbnail_status` = ?,`preview_status` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NodeData value) {
        // _id also appears in the SET list and is bound to the same value as the key, so the key
        // column is rewritten with the value it already has.
        stmt.bindLong(1, value.getId());
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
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
        stmt.bindLong(5, value.getSize());
        stmt.bindLong(6, value.getClientVersion());
        stmt.bindLong(7, value.getServerVersion());
        if (value.getCountChildren() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getCountChildren());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getParentId());
        }
        if (value.getParentPath() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getParentPath());
        }
        if (value.getHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getHash());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCreatedAt());
        }
        if (value.getCreatedBy() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCreatedBy());
        }
        if (value.getChangedAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getChangedAt());
        }
        if (value.getChangedBy() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getChangedBy());
        }
        if (value.getClassification() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getClassification());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getNotes());
        }
        if (value.getCountUploadShares() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getCountUploadShares());
        }
        if (value.getCountDownloadShares() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getCountDownloadShares());
        }
        final int _tmp;
        _tmp = value.isEncrypted() ? 1 : 0;
        stmt.bindLong(20, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isFavorite() ? 1 : 0;
        stmt.bindLong(21, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isManage() ? 1 : 0;
        stmt.bindLong(22, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isReadNode() ? 1 : 0;
        stmt.bindLong(23, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isCreateNode() ? 1 : 0;
        stmt.bindLong(24, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isChangeNode() ? 1 : 0;
        stmt.bindLong(25, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isDeleteNode() ? 1 : 0;
        stmt.bindLong(26, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isManageUlShare() ? 1 : 0;
        stmt.bindLong(27, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isManageDlShare() ? 1 : 0;
        stmt.bindLong(28, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.isReadRecycleBin() ? 1 : 0;
        stmt.bindLong(29, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.isRestoreRecycleBin() ? 1 : 0;
        stmt.bindLong(30, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.isDeleteRecycleBin() ? 1 : 0;
        stmt.bindLong(31, _tmp_11);
        stmt.bindLong(32, value.getDownloadStatus());
        stmt.bindLong(33, value.getThumbnailStatus());
        stmt.bindLong(34, value.getPreviewStatus());
        // Parameter 35 is the WHERE key. Because getId() is used for both index 1 and index 35,
        // this update can only affect the row it already names and cannot move a node to another
        // key.
        stmt.bindLong(35, value.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // _id != 0 keeps the row keyed 0 even when 0 is passed on purpose: delete(0) matches
        // nothing and returns without error.
        final String _query = "DELETE FROM nodes WHERE _id != 0 AND _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodeDownloadStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new status is at index 1 and the node id at index 2; updateNodeDownloadStatus binds
        // in that order.
        final String _query = "UPDATE nodes SET download_status = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodeThumbnailStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same two-parameter layout as the download-status statement but writes
        // thumbnail_status.
        final String _query = "UPDATE nodes SET thumbnail_status = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodePreviewStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes preview_status, with the value at index 1 for the id at index 2.
        final String _query = "UPDATE nodes SET preview_status = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodeIsFavorite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // is_favorite receives the 1 or 0 that updateNodeIsFavorite binds, the same encoding the
        // full-row adapters use. getFavoriteNodeIds therefore finds rows whichever path set them.
        final String _query = "UPDATE nodes SET is_favorite = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodePermissions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Ten flag placeholders in a fixed order, from manage through delete_recycle_bin, then the
        // id at index 11. updateNodePermissions binds in exactly this order, so reordering the SET
        // list without changing the bindings would swap permissions between columns.
        final String _query = "UPDATE nodes SET manage = ? , read_node = ? , create_node = ? , change_node = ? , delete_node = ? , manage_ul_share = ? , manage_dl_share = ? , read_recycle_bin = ? , restore_recycle_bin = ? , delete_recycle_bin = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChildNodePermissions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE compares parent_path against the bound pattern. % and _ in the argument act as
        // wildcards, and SQLite's LIKE ignores case for ASCII letters by default. A caller passing
        // a prefix followed by % updates every row whose parent_path starts with that prefix; a
        // value with no wildcard matches only rows with that exact path, apart from case.
        final String _query = "UPDATE nodes SET manage = ? , read_node = ? , create_node = ? , change_node = ? , delete_node = ? , manage_ul_share = ? , manage_dl_share = ? , read_recycle_bin = ? , restore_recycle_bin = ? , delete_recycle_bin = ? WHERE parent_path LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row except the one keyed 0, so a row stored under id 0 survives a full
        // wipe.
        final String _query = "DELETE FROM nodes WHERE _id != 0";
        return _query;
      }
    };
  }

  // Runs the insert adapter inside a transaction, so the row is committed only if the adapter
  // returns normally. If it throws, setTransactionSuccessful is skipped and endTransaction rolls
  // the insert back. If the caller already holds a transaction, this one nests inside it, and the
  // outer transaction decides the final commit.
  @Override
  public void insert(final NodeData node) {
    // Room's guard against making this blocking call while a suspending transaction is active on
    // another thread; in that case it throws instead of running the write.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires its compiled statement, binds the node, runs it and releases the
      // statement again, so nothing stays bound after this call.
      __insertionAdapterOfNodeData.insert(node);
      // Marks the work to be committed. Without this call, endTransaction would roll the insert
      // back even though no exception occurred.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on every exit path, so the transaction is closed even when binding or execution
      // throws.
      __db.endTransaction();
    }
  }

  // Writes every column of node onto the row with the same _id. The adapter's handle() returns the
  // number of rows changed, but that count is dropped here, so a caller cannot tell whether the
  // node existed. A missing row is not created; callers that need an upsert must use insert
  // instead.
  @Override
  public void update(final NodeData node) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds the node into the 35-parameter UPDATE and runs it once, inside the
      // transaction opened just above.
      __updateAdapterOfNodeData.handle(node);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes one row by key using the shared DELETE statement. The id is bound before the
  // transaction begins. The statement is released only after endTransaction, so no other caller
  // can pick up this compiled statement while these bindings are still in use.
  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // acquire() returns the cached compiled statement, or a fresh one if another caller is using
    // the cached one at that moment.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Binds the only placeholder. An id of 0 is accepted but never deletes anything because of the
    // _id != 0 guard in the SQL.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returning the statement after the transaction ends lets the next delete(long) reuse the
      // compiled SQL. It sits in the finally block so that a failed delete still gives the
      // statement back.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Sets download_status for one node and changes no other column. An unknown id updates zero rows
  // without error. For example, updateNodeDownloadStatus(42, 2) runs UPDATE nodes SET
  // download_status = 2 WHERE _id = 42 and commits it.
  @Override
  public void updateNodeDownloadStatus(final long id, final int downloadStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodeDownloadStatus.acquire();
    int _argIndex = 1;
    // The status goes to index 1 and the id to index 2, matching the order of the ? marks in the
    // SQL text. The int is widened to long for bindLong, which cannot change its value.
    _stmt.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, following the same pattern as delete(long), so the compiled
      // update can be reused by the next status change.
      __preparedStmtOfUpdateNodeDownloadStatus.release(_stmt);
    }
  }

  // Sets thumbnail_status for one node. The int argument is named downloadStatus, but the value is
  // written only to the thumbnail column, through the statement acquired below.
  @Override
  public void updateNodeThumbnailStatus(final long id, final int downloadStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodeThumbnailStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNodeThumbnailStatus.release(_stmt);
    }
  }

  // Sets preview_status for one node. As in the thumbnail method, the int argument named
  // downloadStatus is the value written, here to preview_status.
  @Override
  public void updateNodePreviewStatus(final long id, final int downloadStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodePreviewStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNodePreviewStatus.release(_stmt);
    }
  }

  // Stores the favorite flag for one node as 1 or 0, the same encoding the full-row adapters use,
  // without touching the node's other columns.
  @Override
  public void updateNodeIsFavorite(final long id, final boolean isFavorite) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodeIsFavorite.acquire();
    int _argIndex = 1;
    final int _tmp;
    // true becomes 1 and false becomes 0, so afterwards the row appears in getFavoriteNodeIds
    // exactly when isFavorite was true.
    _tmp = isFavorite ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNodeIsFavorite.release(_stmt);
    }
  }

  // Overwrites all ten permission flags of one node in a single statement. There is no way to
  // change one flag alone, so a caller must pass the current value of every flag it means to keep.
  // For example, to grant only read_node, the other nine flags must be passed as they are now.
  @Override
  public void updateNodePermissions(final long id, final boolean manage, final boolean readNode,
      final boolean createNode, final boolean changeNode, final boolean deleteNode,
      final boolean manageUlShare, final boolean manageDlShare, final boolean readRecycleBin,
      final boolean restoreRecycleBin, final boolean deleteRecycleBin) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodePermissions.acquire();
    // Flags are bound at indexes 1 to 10 in the order of the SET list, each as 1 or 0. Any change
    // to the parameter order must be mirrored in the SQL string of
    // __preparedStmtOfUpdateNodePermissions.
    int _argIndex = 1;
    final int _tmp;
    _tmp = manage ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = readNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    final int _tmp_2;
    _tmp_2 = createNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 4;
    final int _tmp_3;
    _tmp_3 = changeNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_3);
    _argIndex = 5;
    final int _tmp_4;
    _tmp_4 = deleteNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_4);
    _argIndex = 6;
    final int _tmp_5;
    _tmp_5 = manageUlShare ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_5);
    _argIndex = 7;
    final int _tmp_6;
    _tmp_6 = manageDlShare ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_6);
    _argIndex = 8;
    final int _tmp_7;
    _tmp_7 = readRecycleBin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_7);
    _argIndex = 9;
    final int _tmp_8;
    _tmp_8 = restoreRecycleBin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_8);
    _argIndex = 10;
    final int _tmp_9;
    _tmp_9 = deleteRecycleBin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_9);
    // Index 11 is the WHERE _id key; an id with no row leaves the table unchanged.
    _argIndex = 11;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNodePermissions.release(_stmt);
    }
  }

  // Applies the same ten flags to every row whose parent_path matches the pattern, in one
  // statement and one transaction. Either every matching row changes or, on failure, none does.
  // The node that owns the path is not included unless its own parent_path also matches.
  @Override
  public void updateChildNodePermissions(final String parentPath, final boolean manage,
      final boolean readNode, final boolean createNode, final boolean changeNode,
      final boolean deleteNode, final boolean manageUlShare, final boolean manageDlShare,
      final boolean readRecycleBin, final boolean restoreRecycleBin,
      final boolean deleteRecycleBin) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChildNodePermissions.acquire();
    // Uses the same flag encoding and order as updateNodePermissions; only the WHERE argument at
    // index 11 differs.
    int _argIndex = 1;
    final int _tmp;
    _tmp = manage ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = readNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    final int _tmp_2;
    _tmp_2 = createNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 4;
    final int _tmp_3;
    _tmp_3 = changeNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_3);
    _argIndex = 5;
    final int _tmp_4;
    _tmp_4 = deleteNode ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_4);
    _argIndex = 6;
    final int _tmp_5;
    _tmp_5 = manageUlShare ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_5);
    _argIndex = 7;
    final int _tmp_6;
    _tmp_6 = manageDlShare ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_6);
    _argIndex = 8;
    final int _tmp_7;
    _tmp_7 = readRecycleBin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_7);
    _argIndex = 9;
    final int _tmp_8;
    _tmp_8 = restoreRecycleBin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_8);
    _argIndex = 10;
    final int _tmp_9;
    _tmp_9 = deleteRecycleBin ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_9);
    _argIndex = 11;
    // A null pattern is bound as SQL NULL. parent_path LIKE NULL is never true, so the call
    // updates nothing and reports no error.
    if (parentPath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, parentPath);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateChildNodePermissions.release(_stmt);
    }
  }

  // Clears the table except for the row keyed 0. The statement has no parameters, so it is
  // acquired, run and released with no binding step.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Looks up one row by id and copies it into a new NodeData, or returns null when no row has that
  // id. It runs on the calling thread and closes its cursor before returning, so the result is a
  // detached snapshot that later writes do not change.
  @Override
  public NodeData getNode(final long id) {
    final String _sql = "SELECT * FROM nodes WHERE _id = ?";
    // Takes a pooled query object sized for one argument. It must be released in the finally block
    // so the pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The false argument asks for the cursor as returned rather than a copied one, and no
    // cancellation signal is passed, so the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. getColumnIndexOrThrow
      // fails at once if SELECT * no longer returns one of these 34 columns, instead of reading a
      // wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final NodeData _result;
      // Only the first row is read. With the lookup on _id there is at most one matching row when
      // _id is the table's key.
      if(_cursor.moveToFirst()) {
        _result = new NodeData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        // Nullable numeric columns are checked with isNull first, so a stored NULL comes back as a
        // null field rather than 0, matching how the adapters wrote it.
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _result.setCountChildren(null);
        } else {
          _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.setParentId(null);
        } else {
          _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _result.setClassification(null);
        } else {
          _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _result.setCountUploadShares(null);
        } else {
          _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _result.setCountDownloadShares(null);
        } else {
          _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        // Flags were written as 1 or 0; any nonzero stored value decodes to true.
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _result.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
      } else {
        // When no row has this id the caller gets null, not an empty NodeData, so callers must
        // check for null before use.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool on every exit path, including when
      // a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a LiveData that reads the row with this id again after any write to the nodes table,
  // not only writes to this row, so observers can receive equal values more than once. It emits
  // null while the row is absent. The query is bound once here and reused on every rerun.
  @Override
  protected LiveData<NodeData> getNodeLiveDataInternally(final long id) {
    final String _sql = "SELECT * FROM nodes WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The table list tells the invalidation tracker which writes trigger a reload. false means the
    // Callable is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nodes"}, false, new Callable<NodeData>() {
      @Override
      public NodeData call() throws Exception {
        // call() runs on Room's query executor while the LiveData is active, once at first and
        // again after each change to nodes. Only the cursor is closed here, because the query has
        // to survive for later reruns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
          final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
          final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
          final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
          final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
          final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
          final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
          final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
          final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
          final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
          final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
          final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
          final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
          final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
          final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
          final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
          final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
          final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
          final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
          final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
          final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
          final NodeData _result;
          // Same single-row rule as getNode(long): at most the first row becomes the emitted
          // value, and an absent row emits null.
          if(_cursor.moveToFirst()) {
            _result = new NodeData();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setType(_cursor.getString(_cursorIndexOfType));
            _result.setName(_cursor.getString(_cursorIndexOfName));
            _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
            _result.setSize(_cursor.getLong(_cursorIndexOfSize));
            _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
            _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
            if (_cursor.isNull(_cursorIndexOfCountChildren)) {
              _result.setCountChildren(null);
            } else {
              _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
            }
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _result.setParentId(null);
            } else {
              _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
            }
            _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
            _result.setHash(_cursor.getString(_cursorIndexOfHash));
            _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
            _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
            _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
            if (_cursor.isNull(_cursorIndexOfClassification)) {
              _result.setClassification(null);
            } else {
              _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
            }
            _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
            if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
              _result.setCountUploadShares(null);
            } else {
              _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
            }
            if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
              _result.setCountDownloadShares(null);
            } else {
              _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
            }
            final boolean _tmpIsEncrypted;
            _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
            _result.setIsEncrypted(_tmpIsEncrypted);
            final boolean _tmpIsFavorite;
            _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
            _result.setIsFavorite(_tmpIsFavorite);
            final boolean _tmpManage;
            _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
            _result.setManage(_tmpManage);
            final boolean _tmpReadNode;
            _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
            _result.setReadNode(_tmpReadNode);
            final boolean _tmpCreateNode;
            _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
            _result.setCreateNode(_tmpCreateNode);
            final boolean _tmpChangeNode;
            _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
            _result.setChangeNode(_tmpChangeNode);
            final boolean _tmpDeleteNode;
            _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
            _result.setDeleteNode(_tmpDeleteNode);
            final boolean _tmpManageUlShare;
            _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
            _result.setManageUlShare(_tmpManageUlShare);
            final boolean _tmpManageDlShare;
            _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
            _result.setManageDlShare(_tmpManageDlShare);
            final boolean _tmpReadRecycleBin;
            _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
            _result.setReadRecycleBin(_tmpReadRecycleBin);
            final boolean _tmpRestoreRecycleBin;
            _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
            _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
            final boolean _tmpDeleteRecycleBin;
            _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
            _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
            _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
            _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
            _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this Callable is garbage-collected, because the
      // LiveData may rerun it at any point before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds a node only if both its parent_id and its _id match, so a node that exists under a
  // different parent yields null. This overload shares its name with getNode(long) but not its
  // SQL.
  @Override
  public NodeData getNode(final long parentId, final long id) {
    // Because _id already selects at most one row, the parent_id condition acts as a check that
    // the node sits under that parent rather than as a search.
    final String _sql = "SELECT * FROM nodes WHERE parent_id = ? AND _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final NodeData _result;
      // Reads the single row when both conditions hold. A mismatch on either column returns null,
      // just as a missing row does.
      if(_cursor.moveToFirst()) {
        _result = new NodeData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _result.setCountChildren(null);
        } else {
          _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.setParentId(null);
        } else {
          _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _result.setClassification(null);
        } else {
          _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _result.setCountUploadShares(null);
        } else {
          _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _result.setCountDownloadShares(null);
        } else {
          _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _result.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds an entry in a folder path by name, but only among rows stored without an extension
  // (extension IS NULL). A row with the same name and any non-null extension is not matched; use
  // getNodeByPathAndNameAndExtension for those.
  @Override
  public NodeData getNodeByPathAndName(final String parentPath, final String name) {
    // parent_path = ? is an exact comparison, unlike the LIKE used by updateChildNodePermissions,
    // so wildcards in the argument have no special meaning here.
    final String _sql = "SELECT * FROM nodes WHERE parent_path = ? AND name = ? AND extension IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null parentPath or name is bound as NULL. An = comparison with NULL is never true in SQL,
    // so such a call always returns null.
    if (parentPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentPath);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final NodeData _result;
      // If several rows match, moveToFirst takes whichever one SQLite returns first. There is no
      // ORDER BY, so the query does not fix which one that is.
      if(_cursor.moveToFirst()) {
        _result = new NodeData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _result.setCountChildren(null);
        } else {
          _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.setParentId(null);
        } else {
          _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _result.setClassification(null);
        } else {
          _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _result.setCountUploadShares(null);
        } else {
          _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _result.setCountDownloadShares(null);
        } else {
          _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _result.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like getNodeByPathAndName, but requires an exact extension match as well. Passing a null
  // extension never matches, so rows without an extension must be looked up with the other method.
  @Override
  public NodeData getNodeByPathAndNameAndExtension(final String parentPath, final String name,
      final String extension) {
    final String _sql = "SELECT * FROM nodes WHERE parent_path = ? AND name = ? AND extension = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (parentPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentPath);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 3;
    // bindNull here produces extension = NULL, which matches nothing. The null branch does not
    // turn into an IS NULL test.
    if (extension == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extension);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final NodeData _result;
      // Only the first matching row is used. With no ORDER BY, duplicates in the same path are
      // neither detected nor ranked.
      if(_cursor.moveToFirst()) {
        _result = new NodeData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _result.setCountChildren(null);
        } else {
          _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.setParentId(null);
        } else {
          _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _result.setClassification(null);
        } else {
          _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _result.setCountUploadShares(null);
        } else {
          _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _result.setCountDownloadShares(null);
        } else {
          _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _result.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose parent_id equals the argument, in no defined order, or an empty list
  // when there are none. Rows whose parent_id is NULL are never returned, whatever value is
  // passed.
  @Override
  public List<NodeData> getChildNodes(final long parentId) {
    final String _sql = "SELECT * FROM nodes WHERE parent_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      // getCount() is used only as the initial capacity of the list; the loop below decides the
      // real contents.
      final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once. An empty
      // result never enters the loop and returns an empty list, not null.
      while(_cursor.moveToNext()) {
        final NodeData _item;
        _item = new NodeData();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setType(_cursor.getString(_cursorIndexOfType));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _item.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _item.setCountChildren(null);
        } else {
          _item.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item.setParentId(null);
        } else {
          _item.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _item.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _item.setHash(_cursor.getString(_cursorIndexOfHash));
        _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _item.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _item.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _item.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _item.setClassification(null);
        } else {
          _item.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _item.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _item.setCountUploadShares(null);
        } else {
          _item.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _item.setCountDownloadShares(null);
        } else {
          _item.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _item.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _item.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _item.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _item.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _item.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _item.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _item.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _item.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _item.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _item.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _item.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _item.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _item.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _item.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
        // Each row produces its own NodeData, so no object is shared between list entries.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Observable listing of one parent's children, sorted by type and then by name.
  // getChildFoldersOrFiles uses the type values 'folder' and 'file'; type DESC puts 'folder'
  // before 'file' because 'o' sorts after 'i'. Any other type string falls wherever its text
  // sorts.
  @Override
  protected LiveData<List<NodeData>> getChildNodesLiveDataInternally(final long parentId) {
    // name ASC orders rows within each type group. The query names no collation, so the column's
    // own collation decides how case is handled.
    final String _sql = "SELECT * FROM nodes WHERE parent_id = ? ORDER BY type DESC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    // Reruns the full child query after any write to nodes, so a change under an unrelated parent
    // also produces a new list for this observer.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nodes"}, false, new Callable<List<NodeData>>() {
      @Override
      public List<NodeData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
          final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
          final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
          final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
          final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
          final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
          final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
          final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
          final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
          final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
          final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
          final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
          final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
          final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
          final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
          final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
          final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
          final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
          final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
          final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
          final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
          // A new list is built on every run, and this code does not touch it after returning it.
          final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
          // Rows arrive already sorted by the SQL, so the order of the list is the order the query
          // defines.
          while(_cursor.moveToNext()) {
            final NodeData _item;
            _item = new NodeData();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setExtension(_cursor.getString(_cursorIndexOfExtension));
            _item.setSize(_cursor.getLong(_cursorIndexOfSize));
            _item.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
            _item.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
            if (_cursor.isNull(_cursorIndexOfCountChildren)) {
              _item.setCountChildren(null);
            } else {
              _item.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
            }
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _item.setParentId(null);
            } else {
              _item.setParentId(_cursor.getLong(_cursorIndexOfParentId));
            }
            _item.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
            _item.setHash(_cursor.getString(_cursorIndexOfHash));
            _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            _item.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
            _item.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
            _item.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
            if (_cursor.isNull(_cursorIndexOfClassification)) {
              _item.setClassification(null);
            } else {
              _item.setClassification(_cursor.getInt(_cursorIndexOfClassification));
            }
            _item.setNotes(_cursor.getString(_cursorIndexOfNotes));
            if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
              _item.setCountUploadShares(null);
            } else {
              _item.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
            }
            if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
              _item.setCountDownloadShares(null);
            } else {
              _item.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
            }
            final boolean _tmpIsEncrypted;
            _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
            _item.setIsEncrypted(_tmpIsEncrypted);
            final boolean _tmpIsFavorite;
            _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
            _item.setIsFavorite(_tmpIsFavorite);
            final boolean _tmpManage;
            _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
            _item.setManage(_tmpManage);
            final boolean _tmpReadNode;
            _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
            _item.setReadNode(_tmpReadNode);
            final boolean _tmpCreateNode;
            _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
            _item.setCreateNode(_tmpCreateNode);
            final boolean _tmpChangeNode;
            _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
            _item.setChangeNode(_tmpChangeNode);
            final boolean _tmpDeleteNode;
            _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
            _item.setDeleteNode(_tmpDeleteNode);
            final boolean _tmpManageUlShare;
            _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
            _item.setManageUlShare(_tmpManageUlShare);
            final boolean _tmpManageDlShare;
            _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
            _item.setManageDlShare(_tmpManageDlShare);
            final boolean _tmpReadRecycleBin;
            _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
            _item.setReadRecycleBin(_tmpReadRecycleBin);
            final boolean _tmpRestoreRecycleBin;
            _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
            _item.setRestoreRecycleBin(_tmpRestoreRecycleBin);
            final boolean _tmpDeleteRecycleBin;
            _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
            _item.setDeleteRecycleBin(_tmpDeleteRecycleBin);
            _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
            _item.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
            _item.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query must outlive every rerun, so it is released only when this Callable is
      // garbage-collected, as in getNodeLiveDataInternally.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Collects the ids of rows whose is_favorite equals 1, the value written for true by both
  // adapters and by updateNodeIsFavorite. The order is not defined, and the result is an empty
  // list when there are no favorites.
  @Override
  public List<Long> getFavoriteNodeIds() {
    final String _sql = "SELECT _id FROM nodes WHERE is_favorite = 1";
    // There are zero bind arguments because the SQL text is fixed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // Column 0 is the only selected column. A NULL _id would be added to the list as null
        // rather than skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the children of parentId whose extension is in the given list, sorted by name. The SQL
  // is built on every call because the number of placeholders follows the list size, so nothing is
  // cached between calls.
  @Override
  public List<NodeData> getChildNodesByExtensionsOrderByName(final long parentId,
      final List<String> extensions) {
    // StringUtil.newStringBuilder and appendPlaceholders are Room helpers; appendPlaceholders
    // writes the requested number of ? marks, separated by commas.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM nodes WHERE parent_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND extension IN (");
    // extensions must not be null, because size() is called on it directly.
    final int _inputSize = extensions.size();
    // For example, extensions ["jpg","png"] give ... AND extension IN (?,?) ORDER BY name ASC. An
    // empty list gives IN (), which SQLite treats as an empty set, so no rows are returned.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY name ASC");
    final String _sql = _stringBuilder.toString();
    // One argument for parent_id plus one per extension. For two extensions _argCount is 3, with
    // parentId at index 1 and the extensions at 2 and 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    // Extensions are bound in list order starting at index 2. A null element is bound as NULL,
    // which IN never matches. A duplicate only repeats a value and does not make any row appear
    // twice.
    for (String _item : extensions) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      // Rows with a NULL extension are never returned, because NULL IN (...) is not true.
      final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
      // Each matching row becomes one list entry, already in name order.
      while(_cursor.moveToNext()) {
        final NodeData _item_1;
        _item_1 = new NodeData();
        _item_1.setId(_cursor.getLong(_cursorIndexOfId));
        _item_1.setType(_cursor.getString(_cursorIndexOfType));
        _item_1.setName(_cursor.getString(_cursorIndexOfName));
        _item_1.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item_1.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item_1.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _item_1.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _item_1.setCountChildren(null);
        } else {
          _item_1.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item_1.setParentId(null);
        } else {
          _item_1.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _item_1.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _item_1.setHash(_cursor.getString(_cursorIndexOfHash));
        _item_1.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _item_1.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _item_1.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _item_1.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _item_1.setClassification(null);
        } else {
          _item_1.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _item_1.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _item_1.setCountUploadShares(null);
        } else {
          _item_1.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _item_1.setCountDownloadShares(null);
        } else {
          _item_1.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _item_1.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _item_1.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _item_1.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _item_1.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _item_1.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _item_1.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _item_1.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _item_1.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _item_1.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _item_1.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _item_1.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _item_1.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _item_1.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _item_1.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _item_1.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the same filter as getChildNodesByExtensionsOrderByName but sorts by extension, so rows
  // sharing an extension end up next to each other. Within one extension the query does not fix
  // the order.
  @Override
  public List<NodeData> getChildNodesByExtensionsOrderByExtension(final long parentId,
      final List<String> extensions) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM nodes WHERE parent_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND extension IN (");
    final int _inputSize = extensions.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // ORDER BY extension ASC is the only difference from the by-name variant; the placeholder
    // count and the binding from index 2 onward are the same.
    _stringBuilder.append(") ORDER BY extension ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    // For example, parentId 7 and ["pdf","doc"] bind 7 at index 1, "pdf" at 2 and "doc" at 3. The
    // result lists the doc rows before the pdf rows regardless of the order of the list.
    for (String _item : extensions) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
      // The list keeps the cursor's extension order; no further sorting happens in Java.
      while(_cursor.moveToNext()) {
        final NodeData _item_1;
        _item_1 = new NodeData();
        _item_1.setId(_cursor.getLong(_cursorIndexOfId));
        _item_1.setType(_cursor.getString(_cursorIndexOfType));
        _item_1.setName(_cursor.getString(_cursorIndexOfName));
        _item_1.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item_1.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item_1.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _item_1.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _item_1.setCountChildren(null);
        } else {
          _item_1.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item_1.setParentId(null);
        } else {
          _item_1.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _item_1.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _item_1.setHash(_cursor.getString(_cursorIndexOfHash));
        _item_1.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _item_1.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _item_1.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _item_1.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _item_1.setClassification(null);
        } else {
          _item_1.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _item_1.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _item_1.setCountUploadShares(null);
        } else {
          _item_1.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _item_1.setCountDownloadShares(null);
        } else {
          _item_1.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _item_1.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _item_1.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _item_1.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _item_1.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _item_1.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _item_1.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _item_1.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _item_1.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _item_1.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _item_1.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _item_1.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _item_1.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _item_1.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _item_1.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _item_1.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the same filter, with the most recently changed rows first. changed_at is written and
  // read as a string, so DESC compares text; that matches time order only when every stored value
  // uses one fixed-width, most-significant-first format.
  @Override
  public List<NodeData> getChildNodesByExtensionsOrderChangedAt(final long parentId,
      final List<String> extensions) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM nodes WHERE parent_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND extension IN (");
    final int _inputSize = extensions.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // SQLite sorts NULL lowest, so under DESC rows with no changed_at come after every dated row.
    _stringBuilder.append(") ORDER BY changed_at DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    for (String _item : extensions) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
      // Rows are copied in the cursor's order, so index 0 of the list holds the largest changed_at
      // text.
      while(_cursor.moveToNext()) {
        final NodeData _item_1;
        _item_1 = new NodeData();
        _item_1.setId(_cursor.getLong(_cursorIndexOfId));
        _item_1.setType(_cursor.getString(_cursorIndexOfType));
        _item_1.setName(_cursor.getString(_cursorIndexOfName));
        _item_1.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item_1.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item_1.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _item_1.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _item_1.setCountChildren(null);
        } else {
          _item_1.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item_1.setParentId(null);
        } else {
          _item_1.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _item_1.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _item_1.setHash(_cursor.getString(_cursorIndexOfHash));
        _item_1.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _item_1.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _item_1.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _item_1.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _item_1.setClassification(null);
        } else {
          _item_1.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _item_1.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _item_1.setCountUploadShares(null);
        } else {
          _item_1.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _item_1.setCountDownloadShares(null);
        } else {
          _item_1.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _item_1.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _item_1.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _item_1.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _item_1.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _item_1.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _item_1.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _item_1.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _item_1.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _item_1.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _item_1.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _item_1.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _item_1.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _item_1.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _item_1.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _item_1.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the same filter, with the largest size first. size is written with bindLong, so in an
  // integer column the values compare as numbers: 2048 sorts ahead of 512.
  @Override
  public List<NodeData> getChildNodesByExtensionsOrderBySize(final long parentId,
      final List<String> extensions) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM nodes WHERE parent_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND extension IN (");
    final int _inputSize = extensions.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Rows of equal size have no defined secondary order.
    _stringBuilder.append(") ORDER BY size DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    for (String _item : extensions) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
      // Each row is mapped the same way as in the other listings; only the SQL sort order differs
      // between these four methods.
      while(_cursor.moveToNext()) {
        final NodeData _item_1;
        _item_1 = new NodeData();
        _item_1.setId(_cursor.getLong(_cursorIndexOfId));
        _item_1.setType(_cursor.getString(_cursorIndexOfType));
        _item_1.setName(_cursor.getString(_cursorIndexOfName));
        _item_1.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item_1.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item_1.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _item_1.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _item_1.setCountChildren(null);
        } else {
          _item_1.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item_1.setParentId(null);
        } else {
          _item_1.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _item_1.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _item_1.setHash(_cursor.getString(_cursorIndexOfHash));
        _item_1.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _item_1.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _item_1.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _item_1.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _item_1.setClassification(null);
        } else {
          _item_1.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _item_1.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _item_1.setCountUploadShares(null);
        } else {
          _item_1.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _item_1.setCountDownloadShares(null);
        } else {
          _item_1.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _item_1.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _item_1.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _item_1.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _item_1.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _item_1.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _item_1.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _item_1.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _item_1.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _item_1.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _item_1.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _item_1.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _item_1.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _item_1.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _item_1.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _item_1.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds a child of parentId by exact name, whatever its extension. Two rows named x that differ
  // only in extension both qualify, and whichever SQLite returns first is the result.
  @Override
  public NodeData getChildNodeByName(final long parentId, final String name) {
    final String _sql = "SELECT * FROM nodes WHERE parent_id = ? AND name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    // A null name is bound as NULL and matches nothing, so the method returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final NodeData _result;
      // Only the first match is turned into a NodeData; any others are ignored.
      if(_cursor.moveToFirst()) {
        _result = new NodeData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _result.setCountChildren(null);
        } else {
          _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.setParentId(null);
        } else {
          _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _result.setClassification(null);
        } else {
          _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _result.setCountUploadShares(null);
        } else {
          _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _result.setCountDownloadShares(null);
        } else {
          _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _result.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Narrows getChildNodeByName by also requiring the extension. A null extension matches nothing
  // because it is compared with = rather than IS.
  @Override
  public NodeData getChildNodeByNameAndExtension(final long parentId, final String name,
      final String extension) {
    final String _sql = "SELECT * FROM nodes WHERE parent_id = ? AND name = ? AND extension = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 3;
    // A null extension is bound as SQL NULL. An extension-less child therefore cannot be found
    // here; getChildNodeByName, which ignores extension, can find it.
    if (extension == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extension);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final NodeData _result;
      // Returns the first row matching all three conditions, or null when none does.
      if(_cursor.moveToFirst()) {
        _result = new NodeData();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getString(_cursorIndexOfType));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _result.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _result.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _result.setCountChildren(null);
        } else {
          _result.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.setParentId(null);
        } else {
          _result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _result.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _result.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _result.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _result.setClassification(null);
        } else {
          _result.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _result.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _result.setCountUploadShares(null);
        } else {
          _result.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _result.setCountDownloadShares(null);
        } else {
          _result.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _result.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _result.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _result.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _result.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _result.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _result.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _result.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _result.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _result.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _result.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _result.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _result.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _result.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _result.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the children whose type is exactly 'folder' or 'file'. Rows with any other type string
  // or a NULL type are left out. The result is unordered, unlike the sorted LiveData child
  // listing.
  @Override
  public List<NodeData> getChildFoldersOrFiles(final long parentId) {
    // The two type literals are written into the SQL, so only parentId is bound.
    final String _sql = "SELECT * FROM nodes WHERE type IN ('folder', 'file') AND parent_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfClientVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "client_version");
      final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "server_version");
      final int _cursorIndexOfCountChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "count_children");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfParentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
      final int _cursorIndexOfChangedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_at");
      final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
      final int _cursorIndexOfClassification = CursorUtil.getColumnIndexOrThrow(_cursor, "classification");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfCountUploadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_upload_shares");
      final int _cursorIndexOfCountDownloadShares = CursorUtil.getColumnIndexOrThrow(_cursor, "count_download_shares");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_encrypted");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfReadNode = CursorUtil.getColumnIndexOrThrow(_cursor, "read_node");
      final int _cursorIndexOfCreateNode = CursorUtil.getColumnIndexOrThrow(_cursor, "create_node");
      final int _cursorIndexOfChangeNode = CursorUtil.getColumnIndexOrThrow(_cursor, "change_node");
      final int _cursorIndexOfDeleteNode = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_node");
      final int _cursorIndexOfManageUlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_ul_share");
      final int _cursorIndexOfManageDlShare = CursorUtil.getColumnIndexOrThrow(_cursor, "manage_dl_share");
      final int _cursorIndexOfReadRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "read_recycle_bin");
      final int _cursorIndexOfRestoreRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "restore_recycle_bin");
      final int _cursorIndexOfDeleteRecycleBin = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_recycle_bin");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "download_status");
      final int _cursorIndexOfThumbnailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_status");
      final int _cursorIndexOfPreviewStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_status");
      final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
      // Every row that passes the type filter becomes one list entry, in the order the cursor
      // returns them.
      while(_cursor.moveToNext()) {
        final NodeData _item;
        _item = new NodeData();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setType(_cursor.getString(_cursorIndexOfType));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setExtension(_cursor.getString(_cursorIndexOfExtension));
        _item.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item.setClientVersion(_cursor.getLong(_cursorIndexOfClientVersion));
        _item.setServerVersion(_cursor.getLong(_cursorIndexOfServerVersion));
        if (_cursor.isNull(_cursorIndexOfCountChildren)) {
          _item.setCountChildren(null);
        } else {
          _item.setCountChildren(_cursor.getInt(_cursorIndexOfCountChildren));
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item.setParentId(null);
        } else {
          _item.setParentId(_cursor.getLong(_cursorIndexOfParentId));
        }
        _item.setParentPath(_cursor.getString(_cursorIndexOfParentPath));
        _item.setHash(_cursor.getString(_cursorIndexOfHash));
        _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _item.setCreatedBy(_cursor.getString(_cursorIndexOfCreatedBy));
        _item.setChangedAt(_cursor.getString(_cursorIndexOfChangedAt));
        _item.setChangedBy(_cursor.getString(_cursorIndexOfChangedBy));
        if (_cursor.isNull(_cursorIndexOfClassification)) {
          _item.setClassification(null);
        } else {
          _item.setClassification(_cursor.getInt(_cursorIndexOfClassification));
        }
        _item.setNotes(_cursor.getString(_cursorIndexOfNotes));
        if (_cursor.isNull(_cursorIndexOfCountUploadShares)) {
          _item.setCountUploadShares(null);
        } else {
          _item.setCountUploadShares(_cursor.getInt(_cursorIndexOfCountUploadShares));
        }
        if (_cursor.isNull(_cursorIndexOfCountDownloadShares)) {
          _item.setCountDownloadShares(null);
        } else {
          _item.setCountDownloadShares(_cursor.getInt(_cursorIndexOfCountDownloadShares));
        }
        final boolean _tmpIsEncrypted;
        _tmpIsEncrypted = _cursor.getInt(_cursorIndexOfIsEncrypted) != 0;
        _item.setIsEncrypted(_tmpIsEncrypted);
        final boolean _tmpIsFavorite;
        _tmpIsFavorite = _cursor.getInt(_cursorIndexOfIsFavorite) != 0;
        _item.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpManage;
        _tmpManage = _cursor.getInt(_cursorIndexOfManage) != 0;
        _item.setManage(_tmpManage);
        final boolean _tmpReadNode;
        _tmpReadNode = _cursor.getInt(_cursorIndexOfReadNode) != 0;
        _item.setReadNode(_tmpReadNode);
        final boolean _tmpCreateNode;
        _tmpCreateNode = _cursor.getInt(_cursorIndexOfCreateNode) != 0;
        _item.setCreateNode(_tmpCreateNode);
        final boolean _tmpChangeNode;
        _tmpChangeNode = _cursor.getInt(_cursorIndexOfChangeNode) != 0;
        _item.setChangeNode(_tmpChangeNode);
        final boolean _tmpDeleteNode;
        _tmpDeleteNode = _cursor.getInt(_cursorIndexOfDeleteNode) != 0;
        _item.setDeleteNode(_tmpDeleteNode);
        final boolean _tmpManageUlShare;
        _tmpManageUlShare = _cursor.getInt(_cursorIndexOfManageUlShare) != 0;
        _item.setManageUlShare(_tmpManageUlShare);
        final boolean _tmpManageDlShare;
        _tmpManageDlShare = _cursor.getInt(_cursorIndexOfManageDlShare) != 0;
        _item.setManageDlShare(_tmpManageDlShare);
        final boolean _tmpReadRecycleBin;
        _tmpReadRecycleBin = _cursor.getInt(_cursorIndexOfReadRecycleBin) != 0;
        _item.setReadRecycleBin(_tmpReadRecycleBin);
        final boolean _tmpRestoreRecycleBin;
        _tmpRestoreRecycleBin = _cursor.getInt(_cursorIndexOfRestoreRecycleBin) != 0;
        _item.setRestoreRecycleBin(_tmpRestoreRecycleBin);
        final boolean _tmpDeleteRecycleBin;
        _tmpDeleteRecycleBin = _cursor.getInt(_cursorIndexOfDeleteRecycleBin) != 0;
        _item.setDeleteRecycleBin(_tmpDeleteRecycleBin);
        _item.setDownloadStatus(_cursor.getInt(_cursorIndexOfDownloadStatus));
        _item.setThumbnailStatus(_cursor.getInt(_cursorIndexOfThumbnailStatus));
        _item.setPreviewStatus(_cursor.getInt(_cursorIndexOfPreviewStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts rows flagged is_encrypted = 1. COUNT(*) always returns exactly one row, so an empty
  // table gives 0 rather than null.
  @Override
  public Integer getEncryptedNodeCount() {
    // is_encrypted = 1 counts only rows stored with the encoding the adapters use for true.
    final String _sql = "SELECT COUNT(*) FROM nodes WHERE is_encrypted = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // For COUNT(*) the first row always exists and holds an integer, so the value read here is
      // the count itself.
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Observable form of getEncryptedNodeCount. Any write to nodes triggers a recount, including
  // writes that leave the count unchanged, so observers can see the same number twice.
  @Override
  public LiveData<Integer> getEncryptedNodeCountLiveDataInternally() {
    final String _sql = "SELECT COUNT(*) FROM nodes WHERE is_encrypted = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Every rerun uses the same pooled zero-argument query, which is released only when the
    // Callable is collected.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nodes"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the query once the LiveData no longer references this Callable and it is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Deletes a batch of rows in one statement. The SQL is compiled anew for each call because its
  // placeholder count depends on ids.size(), and _id 0 is protected as in the single delete. For
  // example, [3, 8] builds DELETE ... _id IN (?,?) and removes rows 3 and 8; an empty list builds
  // IN () and deletes nothing.
  @Override
  public void delete(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM nodes WHERE _id != 0 AND _id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled directly rather than through a shared statement, because its text
    // changes with the size of the list.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // A null entry binds NULL, which IN never matches, so it removes nothing. A duplicate id
    // removes its row once.
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Binding happens before beginTransaction, so only the execution runs inside the transaction.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs a query built by the caller and maps each row to NodeData by column name. The
  // invalidation tracker watches only the nodes table, so a query that also reads other tables is
  // not refreshed by writes to those tables. The query object comes from the caller, and nothing
  // here releases it.
  @Override
  protected LiveData<List<NodeData>> getNodesLiveDataByRawQuery(final SupportSQLiteQuery _internalQuery) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"nodes"}, false, new Callable<List<NodeData>>() {
      @Override
      public List<NodeData> call() throws Exception {
        // The query runs as given, and its bound arguments stay the same on every rerun.
        final Cursor _cursor = DBUtil.query(__db, _internalQuery, false, null);
        try {
          final List<NodeData> _result = new ArrayList<NodeData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NodeData _item;
            // Rows are mapped through the converter below, which accepts a row holding only some
            // of the nodes columns, because a raw query may select only some of them.
            _item = __entityCursorConverter_atDreiCloudModelNodeData(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Builds a NodeData from the cursor's current row and sets only the fields whose column is
  // present. Unlike the typed readers it uses getColumnIndex, which returns -1 for a missing
  // column instead of throwing. Fields left out of the SELECT keep whatever NodeData's no-argument
  // constructor gives them.
  private NodeData __entityCursorConverter_atDreiCloudModelNodeData(final Cursor cursor) {
    // The offset is always 0, so each column is read at exactly the index found by its name.
    final int offset = 0;

    // With a query such as SELECT _id, name FROM nodes, only the _id and name lookups return valid
    // indexes, and every other field is skipped below.
    final int columnIndexOfId = cursor.getColumnIndex("_id");
    final int columnIndexOfType = cursor.getColumnIndex("type");
    final int columnIndexOfName = cursor.getColumnIndex("name");
    final int columnIndexOfExtension = cursor.getColumnIndex("extension");
    final int columnIndexOfSize = cursor.getColumnIndex("size");
    final int columnIndexOfClientVersion = cursor.getColumnIndex("client_version");
    final int columnIndexOfServerVersion = cursor.getColumnIndex("server_version");
    final int columnIndexOfCountChildren = cursor.getColumnIndex("count_children");
    final int columnIndexOfParentId = cursor.getColumnIndex("parent_id");
    final int columnIndexOfParentPath = cursor.getColumnIndex("parent_path");
    final int columnIndexOfHash = cursor.getColumnIndex("hash");
    final int columnIndexOfCreatedAt = cursor.getColumnIndex("created_at");
    final int columnIndexOfCreatedBy = cursor.getColumnIndex("created_by");
    final int columnIndexOfChangedAt = cursor.getColumnIndex("changed_at");
    final int columnIndexOfChangedBy = cursor.getColumnIndex("changed_by");
    final int columnIndexOfClassification = cursor.getColumnIndex("classification");
    final int columnIndexOfNotes = cursor.getColumnIndex("notes");
    final int columnIndexOfCountUploadShares = cursor.getColumnIndex("count_upload_shares");
    final int columnIndexOfCountDownloadShares = cursor.getColumnIndex("count_download_shares");
    final int columnIndexOfIsEncrypted = cursor.getColumnIndex("is_encrypted");
    final int columnIndexOfIsFavorite = cursor.getColumnIndex("is_favorite");
    final int columnIndexOfManage = cursor.getColumnIndex("manage");
    final int columnIndexOfReadNode = cursor.getColumnIndex("read_node");
    final int columnIndexOfCreateNode = cursor.getColumnIndex("create_node");
    final int columnIndexOfChangeNode = cursor.getColumnIndex("change_node");
    final int columnIndexOfDeleteNode = cursor.getColumnIndex("delete_node");
    final int columnIndexOfManageUlShare = cursor.getColumnIndex("manage_ul_share");
    final int columnIndexOfManageDlShare = cursor.getColumnIndex("manage_dl_share");
    final int columnIndexOfReadRecycleBin = cursor.getColumnIndex("read_recycle_bin");
    final int columnIndexOfRestoreRecycleBin = cursor.getColumnIndex("restore_recycle_bin");
    final int columnIndexOfDeleteRecycleBin = cursor.getColumnIndex("delete_recycle_bin");
    final int columnIndexOfDownloadStatus = cursor.getColumnIndex("download_status");
    final int columnIndexOfThumbnailStatus = cursor.getColumnIndex("thumbnail_status");
    final int columnIndexOfPreviewStatus = cursor.getColumnIndex("preview_status");

    final NodeData _entity = new NodeData();
    // Every setter sits behind a -1 check, so a column missing from the cursor never reaches a
    // getter call.
    if (columnIndexOfId != -1) {
      _entity.setId(cursor.getLong(columnIndexOfId + offset));
    }
    if (columnIndexOfType != -1) {
      _entity.setType(cursor.getString(columnIndexOfType + offset));
    }
    if (columnIndexOfName != -1) {
      _entity.setName(cursor.getString(columnIndexOfName + offset));
    }
    if (columnIndexOfExtension != -1) {
      _entity.setExtension(cursor.getString(columnIndexOfExtension + offset));
    }
    if (columnIndexOfSize != -1) {
      _entity.setSize(cursor.getLong(columnIndexOfSize + offset));
    }
    if (columnIndexOfClientVersion != -1) {
      _entity.setClientVersion(cursor.getLong(columnIndexOfClientVersion + offset));
    }
    if (columnIndexOfServerVersion != -1) {
      _entity.setServerVersion(cursor.getLong(columnIndexOfServerVersion + offset));
    }
    // Nullable columns pass two checks: the column must exist, and a NULL that is present becomes
    // a null field rather than 0.
    if (columnIndexOfCountChildren != -1) {
      if (cursor.isNull(columnIndexOfCountChildren + offset)) {
        _entity.setCountChildren(null);
      } else {
        _entity.setCountChildren(cursor.getInt(columnIndexOfCountChildren + offset));
      }
    }
    if (columnIndexOfParentId != -1) {
      if (cursor.isNull(columnIndexOfParentId + offset)) {
        _entity.setParentId(null);
      } else {
        _entity.setParentId(cursor.getLong(columnIndexOfParentId + offset));
      }
    }
    if (columnIndexOfParentPath != -1) {
      _entity.setParentPath(cursor.getString(columnIndexOfParentPath + offset));
    }
    if (columnIndexOfHash != -1) {
      _entity.setHash(cursor.getString(columnIndexOfHash + offset));
    }
    if (columnIndexOfCreatedAt != -1) {
      _entity.setCreatedAt(cursor.getString(columnIndexOfCreatedAt + offset));
    }
    if (columnIndexOfCreatedBy != -1) {
      _entity.setCreatedBy(cursor.getString(columnIndexOfCreatedBy + offset));
    }
    if (columnIndexOfChangedAt != -1) {
      _entity.setChangedAt(cursor.getString(columnIndexOfChangedAt + offset));
    }
    if (columnIndexOfChangedBy != -1) {
      _entity.setChangedBy(cursor.getString(columnIndexOfChangedBy + offset));
    }
    if (columnIndexOfClassification != -1) {
      if (cursor.isNull(columnIndexOfClassification + offset)) {
        _entity.setClassification(null);
      } else {
        _entity.setClassification(cursor.getInt(columnIndexOfClassification + offset));
      }
    }
    if (columnIndexOfNotes != -1) {
      _entity.setNotes(cursor.getString(columnIndexOfNotes + offset));
    }
    if (columnIndexOfCountUploadShares != -1) {
      if (cursor.isNull(columnIndexOfCountUploadShares + offset)) {
        _entity.setCountUploadShares(null);
      } else {
        _entity.setCountUploadShares(cursor.getInt(columnIndexOfCountUploadShares + offset));
      }
    }
    if (columnIndexOfCountDownloadShares != -1) {
      if (cursor.isNull(columnIndexOfCountDownloadShares + offset)) {
        _entity.setCountDownloadShares(null);
      } else {
        _entity.setCountDownloadShares(cursor.getInt(columnIndexOfCountDownloadShares + offset));
      }
    }
    // Flag columns decode any nonzero value as true, as in the typed readers.
    if (columnIndexOfIsEncrypted != -1) {
      final boolean _tmpIsEncrypted;
      _tmpIsEncrypted = cursor.getInt(columnIndexOfIsEncrypted + offset) != 0;
      _entity.setIsEncrypted(_tmpIsEncrypted);
    }
    if (columnIndexOfIsFavorite != -1) {
      final boolean _tmpIsFavorite;
      _tmpIsFavorite = cursor.getInt(columnIndexOfIsFavorite + offset) != 0;
      _entity.setIsFavorite(_tmpIsFavorite);
    }
    if (columnIndexOfManage != -1) {
      final boolean _tmpManage;
      _tmpManage = cursor.getInt(columnIndexOfManage + offset) != 0;
      _entity.setManage(_tmpManage);
    }
    if (columnIndexOfReadNode != -1) {
      final boolean _tmpReadNode;
      _tmpReadNode = cursor.getInt(columnIndexOfReadNode + offset) != 0;
      _entity.setReadNode(_tmpReadNode);
    }
    if (columnIndexOfCreateNode != -1) {
      final boolean _tmpCreateNode;
      _tmpCreateNode = cursor.getInt(columnIndexOfCreateNode + offset) != 0;
      _entity.setCreateNode(_tmpCreateNode);
    }
    if (columnIndexOfChangeNode != -1) {
      final boolean _tmpChangeNode;
      _tmpChangeNode = cursor.getInt(columnIndexOfChangeNode + offset) != 0;
      _entity.setChangeNode(_tmpChangeNode);
    }
    if (columnIndexOfDeleteNode != -1) {
      final boolean _tmpDeleteNode;
      _tmpDeleteNode = cursor.getInt(columnIndexOfDeleteNode + offset) != 0;
      _entity.setDeleteNode(_tmpDeleteNode);
    }
    if (columnIndexOfManageUlShare != -1) {
      final boolean _tmpManageUlShare;
      _tmpManageUlShare = cursor.getInt(columnIndexOfManageUlShare + offset) != 0;
      _entity.setManageUlShare(_tmpManageUlShare);
    }
    if (columnIndexOfManageDlShare != -1) {
      final boolean _tmpManageDlShare;
      _tmpManageDlShare = cursor.getInt(columnIndexOfManageDlShare + offset) != 0;
      _entity.setManageDlShare(_tmpManageDlShare);
    }
    if (columnIndexOfReadRecycleBin != -1) {
      final boolean _tmpReadRecycleBin;
      _tmpReadRecycleBin = cursor.getInt(columnIndexOfReadRecycleBin + offset) != 0;
      _entity.setReadRecycleBin(_tmpReadRecycleBin);
    }
    if (columnIndexOfRestoreRecycleBin != -1) {
      final boolean _tmpRestoreRecycleBin;
      _tmpRestoreRecycleBin = cursor.getInt(columnIndexOfRestoreRecycleBin + offset) != 0;
      _entity.setRestoreRecycleBin(_tmpRestoreRecycleBin);
    }
    if (columnIndexOfDeleteRecycleBin != -1) {
      final boolean _tmpDeleteRecycleBin;
      _tmpDeleteRecycleBin = cursor.getInt(columnIndexOfDeleteRecycleBin + offset) != 0;
      _entity.setDeleteRecycleBin(_tmpDeleteRecycleBin);
    }
    // Status columns are copied as plain ints when present, and otherwise keep their defaults.
    if (columnIndexOfDownloadStatus != -1) {
      _entity.setDownloadStatus(cursor.getInt(columnIndexOfDownloadStatus + offset));
    }
    if (columnIndexOfThumbnailStatus != -1) {
      _entity.setThumbnailStatus(cursor.getInt(columnIndexOfThumbnailStatus + offset));
    }
    if (columnIndexOfPreviewStatus != -1) {
      _entity.setPreviewStatus(cursor.getInt(columnIndexOfPreviewStatus + offset));
    }
    // The entity is returned even if no column matched; in that case every field holds its default
    // value.
    return _entity;
  }
}
