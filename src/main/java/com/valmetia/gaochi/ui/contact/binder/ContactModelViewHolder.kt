/*
 * Common base type for view holders that bind ContactModel items; DepartmentViewModel extends it.
 */
package com.valmetia.gaochi.ui.contact.binder

import android.view.View
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.model.ContactModel

abstract class ContactModelViewHolder(itemView: View) : DataViewHolder<ContactModel>(itemView)
