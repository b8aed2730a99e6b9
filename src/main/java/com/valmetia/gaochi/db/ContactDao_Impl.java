/*
 * Maps ContactEntry objects to rows of the `contact` table and back. The constructor builds three
 * statement adapters once. Insert and update share bindContact for the nine entry columns, and
 * delete binds only the id. Each public write runs in its own transaction, so a list is written
 * all or nothing. Both reads go through the private query method, which maps columns by name and
 * then frees the cursor and the pooled statement.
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

import com.valmetia.gaochi.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the `contact` table, written like the department DAO: each public write runs in
 * its own transaction. The table's uid, account and letter columns are not part of ContactEntry;
 * they stay NULL unless another writer fills them, and only the keyword query reads them.
 */
public final class ContactDao_Impl implements ContactDao {
  /**
   * Every adapter and every query below runs against this one database, so they share its
   * transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ContactEntry> __insertionAdapterOfContactEntry;

  private final EntityDeletionOrUpdateAdapter<ContactEntry> __deletionAdapterOfContactEntry;

  private final EntityDeletionOrUpdateAdapter<ContactEntry> __updateAdapterOfContactEntry;

  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE deletes any row with the same id and inserts a new one. Columns not listed
    // here (uid, account, letter) therefore become NULL again in the replaced row.
    this.__insertionAdapterOfContactEntry = new EntityInsertionAdapter<ContactEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, ContactEntry value) {
        bindContact(statement, value);
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `contact` (`id`,`time`,`name`,`phone`,`pic`,`position`,`http`,`departmen`,`departmentid`) VALUES (?,?,?,?,?,?,?,?,?)";
      }
    };
    // Deletion binds only the key, so the other fields of the given entry play no part.
    this.__deletionAdapterOfContactEntry = new EntityDeletionOrUpdateAdapter<ContactEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, ContactEntry value) {
        bindString(statement, 1, value.getId());
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `contact` WHERE `id` = ?";
      }
    };
    // The SET list leaves uid, account and letter untouched, unlike the insert. Slot 1 and slot 10
    // hold the same id, so the id never changes and UPDATE OR ABORT's key conflict cannot arise.
    this.__updateAdapterOfContactEntry = new EntityDeletionOrUpdateAdapter<ContactEntry>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, ContactEntry value) {
        bindContact(statement, value);
        // Slot 10 is the WHERE key, bound from the same id as slot 1.
        bindString(statement, 10, value.getId());
      }

      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `contact` SET `id` = ?,`time` = ?,`name` = ?,`phone` = ?,`pic` = ?,`position` = ?,`http` = ?,`departmen` = ?,`departmentid` = ? WHERE `id` = ?";
      }
    };
  }

  /**
   * Positions 1 to 9 must match the column order in both the INSERT and the UPDATE text.
   * Reordering one means reordering all three.
   */
  private static void bindContact(SupportSQLiteStatement statement, ContactEntry value) {
    bindString(statement, 1, value.getId());
    bindString(statement, 2, value.getTime());
    bindString(statement, 3, value.getName());
    bindString(statement, 4, value.getPhone());
    bindString(statement, 5, value.getPic());
    bindString(statement, 6, value.getPosition());
    bindString(statement, 7, value.getHttp());
    bindString(statement, 8, value.getDepartmen());
    bindString(statement, 9, value.getDepartmentid());
  }

  /**
   * A null field is bound as SQL NULL, so null never reaches the statement's bindString.
   */
  private static void bindString(SupportSQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insertContacts(final List<ContactEntry> contacts) {
    // Blocking DAO calls are refused inside a suspending Room transaction; this assertion throws
    // there.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any row fails, the exception skips setTransactionSuccessful and endTransaction rolls
      // back the whole list. An empty list commits nothing.
      __insertionAdapterOfContactEntry.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateContacts(final List<ContactEntry> contacts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A contact whose id has no row updates nothing and raises no error. The count
      // handleMultiple returns is discarded.
      __updateAdapterOfContactEntry.handleMultiple(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteContact(final ContactEntry contact) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting an id that is not stored changes nothing.
      __deletionAdapterOfContactEntry.handle(contact);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ContactEntry> queryContactByKeywords(final String keywords) {
    // Each :keywords of the DAO's query becomes its own placeholder, all bound to the same value.
    final String _sql = "SELECT * FROM contact WHERE uid=? or account=? or phone=? or name LIKE ? order by (case when name like 'A%' then 0 else 1 end),letter";
    // The same keywords value goes into all four placeholders. uid, account and phone must match
    // exactly. LIKE gets no added wildcards, so "Li" matches only a name equal to "Li", ignoring
    // ASCII case. Null keywords make every test NULL, so the list is empty. In the order, names
    // starting with A or a come first, then rows sorted by letter, where NULL letters sort first.
    // For example, "Anna" with letter B comes before "Bob" with letter A.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    for (int _argIndex = 1; _argIndex <= 4; _argIndex++) {
      if (keywords == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, keywords);
      }
    }
    return query(_statement);
  }

  @Override
  public List<ContactEntry> queryAllContactUser() {
    // With no ORDER BY, rows come in whatever order SQLite returns.
    return query(RoomSQLiteQuery.acquire("SELECT contact.* FROM contact", 0));
  }

  private List<ContactEntry> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // false asks for the plain cursor rather than a copied one, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the extra columns that SELECT * returns are ignored. A
      // missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "pic");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfHttp = CursorUtil.getColumnIndexOrThrow(_cursor, "http");
      final int _cursorIndexOfDepartmen = CursorUtil.getColumnIndexOrThrow(_cursor, "departmen");
      final int _cursorIndexOfDepartmentid = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentid");
      final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new ContactEntry(getString(_cursor, _cursorIndexOfId), getString(_cursor, _cursorIndexOfTime),
            getString(_cursor, _cursorIndexOfName), getString(_cursor, _cursorIndexOfPhone), getString(_cursor, _cursorIndexOfPic),
            getString(_cursor, _cursorIndexOfPosition), getString(_cursor, _cursorIndexOfHttp),
            getString(_cursor, _cursorIndexOfDepartmen), getString(_cursor, _cursorIndexOfDepartmentid)));
      }
      return _result;
    } finally {
      // The finally block closes the cursor and returns the pooled RoomSQLiteQuery even if mapping
      // a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  private static String getString(Cursor cursor, int index) {
    // Testing isNull first turns a NULL column into a Kotlin-visible null instead of depending on
    // what getString returns.
    return cursor.isNull(index) ? null : cursor.getString(index);
  }
}
