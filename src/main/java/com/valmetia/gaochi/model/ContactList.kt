/*
 * Groups nullable department and user lists; buildDepartmentLinker calls linkChildren on each
 * department, and toDepartmentList joins each department's entries into one list.
 */
package com.valmetia.gaochi.model

data class ContactList(val department: List<Department>?, val user: List<Contact>?, val user_all: List<Contact>?) {

    fun buildDepartmentLinker() {
        if (department?.isNotEmpty() == true) {
            for (department in department) {
                department.linkChildren()
            }
        }
    }

    /**
     * A null or empty department list gives an empty result; otherwise entries keep department
     * order, so lists of 2 and 3 give 5.
     */
    fun toDepartmentList(): List<DepartmentEntry> {
        val departmentEntries = ArrayList<DepartmentEntry>()
        department?.also {
            if (it.isNotEmpty())
                departmentEntries.addAll(it.map { department ->
                    department.toDepartmentEntryList()
                }.flatten())
        }
        return departmentEntries
    }
}
