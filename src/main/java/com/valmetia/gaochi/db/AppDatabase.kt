package com.valmetia.gaochi.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valmetia.gaochi.model.ContactEntry
import com.valmetia.gaochi.model.DepartmentEntry
import com.valmetia.gaochi.model.GlobalConfig
import com.valmetia.gaochi.model.RecentContactEntry

/**
 * Schema version 1 with exportSchema false, so Room writes no schema JSON file.
 */
@Database(
    entities = [ContactEntry::class, DepartmentEntry::class, RecentContactEntry::class],
    version = 1,
    exportSchema = false
)
/**
 * Room database over the contact, department and recent-contact tables, with one shared instance
 * through which callers reach the three DAOs.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract val contactDao: ContactDao
    abstract val departmentDao: DepartmentDao
    abstract val recentContactDao: RecentContactDao

    companion object {
        private var database: AppDatabase? = null
        val instance: AppDatabase
            get() {
                // The instance is built on first read from GlobalConfig's application context, so
                // that must be set before this getter runs.
                if (null == database) {
                    // allowMainThreadQueries lets the DAO calls run on the UI thread without Room
                    // throwing.
                    database = Room.databaseBuilder(
                        GlobalConfig.application.applicationContext,
                        AppDatabase::class.java,
                        "contact.db"
                    ).allowMainThreadQueries().build()
                }
                return database!!
            }
    }
}
