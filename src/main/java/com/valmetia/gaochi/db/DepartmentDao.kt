/*
 * DAO for the department table, offering bulk upsert and update, a full read and a single delete.
 */
package com.valmetia.gaochi.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valmetia.gaochi.model.DepartmentEntry

@Dao
interface DepartmentDao {
    /**
     * A department whose key already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDepartments(department: List<DepartmentEntry>)
    @Update
    fun updateDepartment(department: List<DepartmentEntry>)
    @Query("SELECT * FROM department")
    fun queryAllDepartment(): List<DepartmentEntry>
    @Delete
    fun deleteDepartment(department: DepartmentEntry)
}
