/*
 * DAO for the contact table, offering bulk upsert and update, a keyword lookup, a full read and a
 * single delete.
 */
package com.valmetia.gaochi.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valmetia.gaochi.model.ContactEntry

@Dao
interface ContactDao {
    /**
     * With REPLACE, a row whose key conflicts is removed and the new one is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertContacts(contacts: List<ContactEntry>)
    @Update
    fun updateContacts(contacts: List<ContactEntry>)
    /**
     * uid, account and phone must equal keywords exactly, while name uses LIKE, so callers add %
     * for partial names. Rows whose names begin with A come first, then rows are ordered by
     * letter.
     */
    @Query("SELECT * FROM contact WHERE uid=:keywords or account=:keywords or phone=:keywords or name LIKE :keywords order by (case when name like 'A%' then 0 else 1 end),letter")
    fun queryContactByKeywords(keywords: String?): List<ContactEntry>
    @Query("SELECT contact.* FROM contact")
    fun queryAllContactUser(): List<ContactEntry>
    @Delete
    fun deleteContact(contact: ContactEntry)
}
