/*
 * Flat copy of a department without tree links; converting back gives an empty child list and no
 * parent.
 */
package com.valmetia.gaochi.model

data class DepartmentEntry(val id: String,
                           val name: String,
                           val count: Int,
                           val sum: Int,
                           val father: String)  {
    fun convertToDepartment(): Department =
            Department(id, name, count, sum, father, mutableListOf(), null)
}
