/*
 * Fills a contact row in the tree view from the Contact stored in its node. The row shows the
 * name, the phone number in parentheses, the position and an avatar loaded from the contact's http
 * and pic joined with a slash. Tapping the call icon passes the contact to the callback given by
 * the factory. Tapping the row opens BusinessCardActivity with the contact as JSON under the key
 * "contact". findView lets the inject delegates look up views inside itemView.
 */
package com.valmetia.gaochi.ui.contact

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import com.common.widget.components.Finder
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.round.RoundedImageView
import com.common.widget.treeview.TreeNode
import com.common.widget.treeview.base.BaseNodeViewBinder
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.Contact

class ContactNodeBinder(itemView: View,
                        private val call: (Contact) -> Unit) : BaseNodeViewBinder(itemView), Finder {
    private val rivAvatar: RoundedImageView by inject(R.id.iv_avatar)
    private val tvUsername: TextView by inject(R.id.tv_username)
    private val tvPosition: TextView by inject(R.id.tv_position)
    private val ivMessage: ImageView by inject(R.id.iv_message)
    private val ivCall: ImageView by inject(R.id.iv_call)
    private val tvPhone: TextView by inject(R.id.tv_phone)

    init {
        // The message icon is hidden on every contact row.
        ivMessage.hide()
    }

    override fun bindView(treeNode: TreeNode) {
        // The cast throws if the node holds anything other than a Contact.
        val contact = treeNode.value as Contact
        tvUsername.text = contact.name
        tvPhone.text = "(${contact.phone})"
        tvPosition.text = contact.position.toString()
        rivAvatar.loadAvatar("${contact.http}/${contact.pic}")
        // Both listeners are set again on every bind, so a recycled row acts on the contact it now
        // shows.
        ivCall.setOnClickListener {
            call(contact)
        }
        itemView.setOnClickListener {
            (itemView.context as Activity).apply {
                startActivity(Intent(this, BusinessCardActivity::class.java).putExtras(bundleOf(
                    "contact" to Gson().toJson(contact)
                )))
            }
        }
    }

    override fun <T : View> findView(@IdRes resId: Int): T {
        return itemView.findViewById(resId)
    }

}
