/*
 * Keeps the `recent_contact` table in step with RecentContactEntry objects through Room. The
 * constructor prepares an insert, a delete and an update adapter, and each binds entry fields by
 * position into its own SQL. insertContacts, deleteContact and updateContact wrap those adapters
 * in a transaction, and queryAllContact reads every row back into a list. All ten fields are
 * handled as strings, so each is bound or read with a null check that maps Java null to SQL NULL
 * and back.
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

import com.valmetia.gaochi.model.RecentContactEntry;

import java.util.ArrayList;
import java.util.List;

public final class RecentContactDao_Impl implements RecentContactDao {
  /**
   * The one database that all four operations run against. Each adapter is created with this same
   * database, so the statements they compile belong to it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RecentContactEntry> __insertionAdapterOfRecentContactEntry;

  private final EntityDeletionOrUpdateAdapter<RecentContactEntry> __deletionAdapterOfRecentContactEntry;

  private final EntityDeletionOrUpdateAdapter<RecentContactEntry> __updateAdapterOfRecentContactEntry;

  public RecentContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Builds the statement for insertContacts. Each entry is bound into ten placeholders and the
    // statement is run once per entry.
    this.__insertionAdapterOfRecentContactEntry = new EntityInsertionAdapter<RecentContactEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, RecentContactEntry value) {
        // Positions 1 to 10 follow the column order in createQuery below. Adding or reordering a
        // field means changing both places, or values land in the wrong columns.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getTime() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTime());
        }
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
        if (value.getPhone() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getPhone());
        }
        if (value.getPic() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getPic());
        }
        if (value.getPosition() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getPosition());
        }
        if (value.getHttp() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getHttp());
        }
        if (value.getDepartmen() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getDepartmen());
        }
        if (value.getDepartmentid() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getDepartmentid());
        }
        if (value.getUid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getUid());
        }
      }

      @Override
      public String createQuery() {
        // A row that clashes with an existing one on a unique or primary key is deleted and
        // replaced. Inserting a contact that is already stored therefore overwrites it instead of
        // failing.
        return "INSERT OR REPLACE INTO `recent_contact` (`id`,`time`,`name`,`phone`,`pic`,`position`,`http`,`departmen`,`departmentid`,`uid`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__deletionAdapterOfRecentContactEntry = new EntityDeletionOrUpdateAdapter<RecentContactEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, RecentContactEntry value) {
        // Deletion matches on id alone, and the entry's other fields are ignored. A null id
        // matches no row, because `id = NULL` is never true in SQL.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `recent_contact` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfRecentContactEntry = new EntityDeletionOrUpdateAdapter<RecentContactEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, RecentContactEntry value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getTime() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTime());
        }
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
        if (value.getPhone() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getPhone());
        }
        if (value.getPic() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getPic());
        }
        if (value.getPosition() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getPosition());
        }
        if (value.getHttp() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getHttp());
        }
        if (value.getDepartmen() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getDepartmen());
        }
        if (value.getDepartmentid() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getDepartmentid());
        }
        if (value.getUid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getUid());
        }
        // Position 11 is the WHERE id, and binding the same id that was set at position 1 keeps
        // the key unchanged. For id "c7" the statement reads SET id='c7', … WHERE id='c7' and
        // touches only that row. A null id updates nothing.
        if (value.getId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getId());
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT turns a constraint clash into an exception that stops the statement and,
        // through the caller's transaction, undoes the whole batch.
        return "UPDATE OR ABORT `recent_contact` SET `id` = ?,`time` = ?,`name` = ?,`phone` = ?,`pic` = ?,`position` = ?,`http` = ?,`departmen` = ?,`departmentid` = ?,`uid` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public void insertContacts(final List<RecentContactEntry> departmentEntries) {
    // Room throws here if called from within a suspending transaction, so this blocking write does
    // not run in that context.
    __db.assertNotSuspendingTransaction();
    // One transaction covers the list. An exception from any entry skips setTransactionSuccessful,
    // and endTransaction then rolls back all entries from this call. An empty list commits an
    // empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecentContactEntry.insert(departmentEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteContact(final RecentContactEntry departmentEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes this single entry. A contact that is not in the table leaves the table
      // unchanged, with no error.
      __deletionAdapterOfRecentContactEntry.handle(departmentEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateContact(final List<RecentContactEntry> departmentEntries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entry is updated by its own id in turn. Either all the updates are kept or, if one
      // aborts, none are.
      __updateAdapterOfRecentContactEntry.handleMultiple(departmentEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RecentContactEntry> queryAllContact() {
    final String _sql = "SELECT * FROM recent_contact";
    // There are no arguments to bind. The acquired query object is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used as returned rather than copied first; null means no
    // cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by name once, so the loop reads by position. A renamed or missing
      // column throws IllegalArgumentException here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "pic");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfHttp = CursorUtil.getColumnIndexOrThrow(_cursor, "http");
      final int _cursorIndexOfDepartmen = CursorUtil.getColumnIndexOrThrow(_cursor, "departmen");
      final int _cursorIndexOfDepartmentid = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentid");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      // Presized from the row count. With no rows the loop never runs and an empty list is
      // returned.
      final List<RecentContactEntry> _result = new ArrayList<RecentContactEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentContactEntry _item;
        final String _tmpId;
        // Each column is null-checked before getString, so SQL NULL comes back as Java null,
        // mirroring the null binding on write.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpPic;
        if (_cursor.isNull(_cursorIndexOfPic)) {
          _tmpPic = null;
        } else {
          _tmpPic = _cursor.getString(_cursorIndexOfPic);
        }
        final String _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getString(_cursorIndexOfPosition);
        }
        final String _tmpHttp;
        if (_cursor.isNull(_cursorIndexOfHttp)) {
          _tmpHttp = null;
        } else {
          _tmpHttp = _cursor.getString(_cursorIndexOfHttp);
        }
        final String _tmpDepartmen;
        if (_cursor.isNull(_cursorIndexOfDepartmen)) {
          _tmpDepartmen = null;
        } else {
          _tmpDepartmen = _cursor.getString(_cursorIndexOfDepartmen);
        }
        final String _tmpDepartmentid;
        if (_cursor.isNull(_cursorIndexOfDepartmentid)) {
          _tmpDepartmentid = null;
        } else {
          _tmpDepartmentid = _cursor.getString(_cursorIndexOfDepartmentid);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        // Values are passed in the same order as the columns in the insert statement.
        _item = new RecentContactEntry(_tmpId,_tmpTime,_tmpName,_tmpPhone,_tmpPic,_tmpPosition,_tmpHttp,_tmpDepartmen,_tmpDepartmentid,_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even when reading a row throws, so
      // neither is left open.
      _cursor.close();
      _statement.release();
    }
  }
}
