/*
 * Supplies Room with the open helper, invalidation tracker and DAOs for the `contact`,
 * `department` and `recent_contact` tables. Room calls createOpenHelper when the database is first
 * used. The delegate then creates the tables in a new file and, on each open, stores the
 * connection and starts change tracking. clearAllTables empties all three tables in one
 * transaction. The getters create each DAO at most once per database instance.
 */
package com.valmetia.gaochi.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * The database Room.databaseBuilder loads by name for AppDatabase. The entities carry no Room
 * annotations, so this class holds the schema: the CREATE TABLE texts below are what the DAOs read
 * and write. Changing a table means bumping the version in AppDatabase and here.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so a thread that sees the field set also sees a fully built DAO. The getters depend
   * on this for their double-checked locking.
   */
  private volatile ContactDao _contactDao;

  private volatile DepartmentDao _departmentDao;

  private volatile RecentContactDao _recentContactDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 1. RoomOpenHelper calls createAllTables only for a new
    // file and onOpen on every open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uid, account and letter are read only by ContactDao.queryContactByKeywords.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`id` TEXT NOT NULL, `time` TEXT, `name` TEXT, `phone` TEXT, `pic` TEXT, `position` TEXT, `http` TEXT, `departmen` TEXT, `departmentid` TEXT, `uid` TEXT, `account` TEXT, `letter` TEXT, PRIMARY KEY(`id`))");
        // count and sum are INTEGER NOT NULL, so every department row must supply both.
        // recent_contact repeats contact's columns except account and letter.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `department` (`id` TEXT NOT NULL, `name` TEXT, `count` INTEGER NOT NULL, `sum` INTEGER NOT NULL, `father` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_contact` (`id` TEXT NOT NULL, `time` TEXT, `name` TEXT, `phone` TEXT, `pic` TEXT, `position` TEXT, `http` TEXT, `departmen` TEXT, `departmentid` TEXT, `uid` TEXT, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls dropAllTables when it rebuilds the schema from scratch, for example on a
        // destructive migration. createAllTables then recreates the tables.
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `department`");
        _db.execSQL("DROP TABLE IF EXISTS `recent_contact`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeping the connection lets RoomDatabase's query and transaction methods use it.
        // Starting the tracker here lets observers hear about writes to the three tables.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0a7c1e5a1b2d3e4f5a6b7c8d9e0f1a2", "c0a7c1e5a1b2d3e4f5a6b7c8d9e0f1a2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory opens the named file with the RoomOpenHelper callback, so the
    // delegate above runs on create and open.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean there are no shadow tables and no views. The tracker watches only
    // the three table names listed.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "contact", "department", "recent_contact");
  }

  @Override
  public void clearAllTables() {
    // assertNotMainThread throws if this is called on the main thread, because the deletes and
    // VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so a failure in any of them rolls back the
      // others.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `department`");
      _db.execSQL("DELETE FROM `recent_contact`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file.
      // SQLite rejects VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ContactDao getContactDao() {
    // Double-checked locking: the lock is taken only while the DAO is still null, and the second
    // check stops two threads from each building one.
    if (_contactDao == null) {
      synchronized(this) {
        if (_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
      }
    }
    return _contactDao;
  }

  @Override
  public DepartmentDao getDepartmentDao() {
    if (_departmentDao == null) {
      synchronized(this) {
        if (_departmentDao == null) {
          _departmentDao = new DepartmentDao_Impl(this);
        }
      }
    }
    return _departmentDao;
  }

  @Override
  public RecentContactDao getRecentContactDao() {
    if (_recentContactDao == null) {
      synchronized(this) {
        if (_recentContactDao == null) {
          _recentContactDao = new RecentContactDao_Impl(this);
        }
      }
    }
    return _recentContactDao;
  }
}
