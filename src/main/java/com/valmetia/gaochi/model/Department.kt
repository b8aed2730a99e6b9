/*
 * Models one node of a department tree: its counts, its child nodes and a back-reference to its
 * parent. The constructor does not set parent links; linkChildren fills them in down the tree.
 * findDepartment and toDepartmentEntryList walk the subtree depth-first. Equality, hashing and
 * printing leave out parent, so the two-way links do not recurse forever.
 */
package com.valmetia.gaochi.model

data class Department(val id: String,
                      val name: String,
                      val count: Int,
                      val sum: Int,
                      val father: String,
                      val children: MutableList<Department>?,
                      var parent: Department?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Department) return false
        return id == other.id && name == other.name && count == other.count &&
                sum == other.sum && father == other.father && children == other.children
    }

    override fun hashCode(): Int = listOf(id, name, count, sum, father, children).hashCode()

    override fun toString(): String =
            "Department(id=$id, name=$name, count=$count, sum=$sum, father=$father, children=$children, parent=${parent?.id})"

    fun linkChildren() {
        children?.takeIf {
            it.isNotEmpty()
        }?.forEach {
            it.parent = this
            it.linkChildren()
        }
    }

    fun findDepartment(id: String): Department? {
        if (this.id == id) return this
        // Searches every child subtree even after a match, then returns the first hit in child
        // order, or null if none.
        return children?.takeIf {
            it.isNotEmpty()
        }?.mapNotNull {
            it.findDepartment(id)
        }?.firstOrNull()
    }

    fun hasChildren(): Boolean = children?.takeIf { it.isNotEmpty() } != null

    fun convertToEntry(): DepartmentEntry =
            DepartmentEntry(id, name, count, sum, father)

    /**
     * Flattens the subtree in pre-order: root A with children B (which holds C) and D gives [A, B,
     * C, D].
     */
    fun toDepartmentEntryList(): ArrayList<DepartmentEntry> {
        val departmentList = arrayListOf<DepartmentEntry>()
        departmentList.add(convertToEntry())
        children?.takeIf {
            it.isNotEmpty()
        }?.let {
            it.map {
                it.toDepartmentEntryList()
            }.forEach {
                departmentList.addAll(it)
            }
        }
        return departmentList
    }
}
