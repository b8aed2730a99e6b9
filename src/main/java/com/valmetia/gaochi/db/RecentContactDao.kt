/*
 * DAO for the recent-contact table, offering bulk upsert and update, a newest-row read and a
 * single delete.
 */
package com.valmetia.gaochi.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valmetia.gaochi.model.RecentContactEntry

@Dao
interface RecentContactDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertContacts(contact: List<RecentContactEntry>)
    @Update
    fun updateContact(contact: List<RecentContactEntry>)
    /**
     * LIMIT 1 gives at most one row, the highest ctime, and an empty table gives an empty list.
     */
    @Query("SELECT recentcontact.* FROM recentcontact ORDER BY ctime DESC LIMIT 1")
    fun queryAllContact(): List<RecentContactEntry>
    @Delete
    fun deleteContact(contact: RecentContactEntry)
}
