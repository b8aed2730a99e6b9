/*
 * Fills the profile card from a User. Its five views are looked up inside itemView through inject,
 * and each call to bind overwrites all five, so it can be called again whenever the user changes.
 */
package com.valmetia.gaochi.ui.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.ViewModelBinder
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.User

class UserInfoCardBinder(itemView: View) : ViewModelBinder<User>(itemView) {
    private val ivAvatar by inject<ImageView>(R.id.iv_avatar)
    private val tvUsername by inject<TextView>(R.id.tv_username)
    private val tvPosition by inject<TextView>(R.id.tv_position)
    private val tvPhone by inject<TextView>(R.id.tv_phone)
    private val tvCompany by inject<TextView>(R.id.tv_company)

    override fun bind(data: User) {
        ivAvatar.loadAvatar(data.pic)
        tvUsername.text = data.name
        tvPhone.text = data.phone
        tvCompany.text = data.company
        // Joins department and position with a hyphen; for example, department "Sales" and
        // position "Lead" give "Sales-Lead".
        tvPosition.text = data.department + '-' + data.position
    }
}
