/*
 * Stores and reads department rows in the `department` table through Room. The constructor builds
 * three statement adapters once, and each pairs a fixed SQL string with a bind step that copies an
 * entry's fields into numbered placeholders. The write methods run those adapters inside a
 * transaction on the shared database. Reads go the other way, turning each cursor row back into a
 * DepartmentEntry.
 */
package com.valmetia.gaochi.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valmetia.gaochi.model.DepartmentEntry;

import java.util.ArrayList;
import java.util.List;

public final class DepartmentDao_Impl implements DepartmentDao {
  private final RoomDatabase __db;

  /**
   * Builds the statement used by insertDepartments; its bind order must match the column list in
   * its query.
   */
  private final EntityInsertionAdapter<DepartmentEntry> __insertionAdapterOfDepartmentEntry;

  private final EntityDeletionOrUpdateAdapter<DepartmentEntry> __deletionAdapterOfDepartmentEntry;

  private final EntityDeletionOrUpdateAdapter<DepartmentEntry> __updateAdapterOfDepartmentEntry;

  public DepartmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDepartmentEntry = new EntityInsertionAdapter<DepartmentEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, DepartmentEntry value) {
        // Placeholders are numbered from 1 in the same order as the column list in createQuery, so
        // a null id becomes SQL NULL at position 1. Count and sum are numbers and are always bound
        // with bindLong, with no null check.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        statement.bindLong(3, value.getCount());
        statement.bindLong(4, value.getSum());
        if (value.getFather() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getFather());
        }
      }

      @Override
      public String createQuery() {
        // OR REPLACE: when a new row clashes with an existing one on a unique or primary key, the
        // old row is deleted and this one is written. Inserting the same entry twice therefore
        // leaves one row holding the latest values.
        return "INSERT OR REPLACE INTO `department` (`id`,`name`,`count`,`sum`,`father`) VALUES (?,?,?,?,?)";
      }
    };
    this.__deletionAdapterOfDepartmentEntry = new EntityDeletionOrUpdateAdapter<DepartmentEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, DepartmentEntry value) {
        // Only the id is bound. An entry with a null id compares as `id = NULL`, which matches no
        // row, so nothing is removed.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `department` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfDepartmentEntry = new EntityDeletionOrUpdateAdapter<DepartmentEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, DepartmentEntry value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        statement.bindLong(3, value.getCount());
        statement.bindLong(4, value.getSum());
        if (value.getFather() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getFather());
        }
        // The id is bound a second time at position 6 for the WHERE clause. An entry with id "d1"
        // binds ("d1", name, count, sum, father, "d1"), so the row keeps its id while the other
        // columns are overwritten.
        if (value.getId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getId());
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash throw instead of being skipped, and the exception ends
        // the caller's transaction without success.
        return "UPDATE OR ABORT `department` SET `id` = ?,`name` = ?,`count` = ?,`sum` = ?,`father` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public void insertDepartments(final List<DepartmentEntry> departmentEntries) {
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction. If any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back every row from this call, so a batch lands fully or
    // not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDepartmentEntry.insert(departmentEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDepartment(final DepartmentEntry departmentEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDepartmentEntry.handle(departmentEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDepartment(final List<DepartmentEntry> departmentEntries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per entry. An entry whose id matches no row changes
      // nothing and raises no error.
      __updateAdapterOfDepartmentEntry.handleMultiple(departmentEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DepartmentEntry> queryAllDepartment() {
    final String _sql = "SELECT * FROM department";
    // There are no bind arguments because the query has no placeholders. The query object is
    // handed back to Room's pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop. A missing column throws here instead
      // of producing wrong fields.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfSum = CursorUtil.getColumnIndexOrThrow(_cursor, "sum");
      final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "father");
      // The list is sized to the row count, so it never needs to grow. An empty table gives an
      // empty list, never null.
      final List<DepartmentEntry> _result = new ArrayList<DepartmentEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DepartmentEntry _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        final int _tmpSum;
        _tmpSum = _cursor.getInt(_cursorIndexOfSum);
        final String _tmpFather;
        if (_cursor.isNull(_cursorIndexOfFather)) {
          _tmpFather = null;
        } else {
          _tmpFather = _cursor.getString(_cursorIndexOfFather);
        }
        _item = new DepartmentEntry(_tmpId,_tmpName,_tmpCount,_tmpSum,_tmpFather);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exception, closing the cursor and returning the query object to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }
}
