/*
 * Shows one ContactList as a single flat list, with its users first and its departments after
 * them. The item count adds the two list sizes, and the view type separates the two kinds of row
 * by position. Binding shifts each department position back by the number of users. Both kinds of
 * holder share the listener that takes two Ints.
 */
package com.valmetia.gaochi.ui.contact

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.ContactList
import com.valmetia.gaochi.ui.contact.binder.ContactViewHolder

class DepartmentAdapter(private val listener: (Int, Int) -> Unit) : RecyclerView.Adapter<DataViewHolder<*>>() {

    private var contactList: ContactList? = null

    fun getContactList(): ContactList? = contactList

    /**
     * Replaces the whole data set and redraws every row, because no finer change is reported.
     */
    fun setContactList(contactList: ContactList) {
        this.contactList = contactList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder<*> {
        return if (viewType == 0) {
            val binding = LayoutInflater.from(parent.context).inflate(R.layout.item_department_info, parent, false)
            DepartmentNameViewHolder(binding, listener)
        } else {
            val binding = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
            ContactViewHolder(binding, listener)
        }
    }

    override fun getItemCount(): Int {
        // A null list or a null ContactList counts as empty, so when no data is set there are zero
        // rows.
        return (contactList?.department?.size ?: 0) + (contactList?.user?.size ?: 0)
    }

    /**
     * Example: 2 users and 3 departments give type 1 at positions 0–1 and type 0 at positions 2–4.
     * With no users, every row is a department row.
     */
    override fun getItemViewType(position: Int): Int {
        val id = contactList?.user
        return if (!id.isNullOrEmpty() && position < id.size) 1 else 0
    }

    override fun onBindViewHolder(holder: DataViewHolder<*>, position: Int) {
        // With 2 users, position 3 maps to department index 1, and bind receives that index, not
        // the adapter position.
        if (getItemViewType(position) == 1) {
            (holder as ContactViewHolder).bind(contactList!!.user!![position], position)
        } else {
            // Department rows follow the user rows; a null user list counts as none.
            val id = position - (contactList!!.user?.size ?: 0)
            (holder as DepartmentNameViewHolder).bind(contactList!!.department!![id], id)
        }
    }
}
