/*
 * Hosts one SystemMsgFragment for the notice type given in sys_msg_type and titles the page from
 * that type. A missing extra falls back to SystemNotice.ALL. The startActivity extension launches
 * an activity from a fragment with a bundle of extras.
 */
package com.valmetia.gaochi.ui.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.withArguments
import com.valmetia.gaochi.model.SystemNotice
import com.valmetia.gaochi.ui.backTitle

/**
 * System notices of one kind (extra sys_msg_type, a SystemNotice type string such as
 * "proclamation"), listed by SystemMsgFragment.
 */
class SystemMessageActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_system_message

    override fun onInitView() {
        super.onInitView()
        // Only PROCLAMATION gets its own title. Every other type, ALL included, shows the general
        // notices title.
        val type = intent.getStringExtra("sys_msg_type") ?: SystemNotice.ALL
        backTitle(if (type == SystemNotice.PROCLAMATION) "公告" else "消息通知")
        val transaction = supportFragmentManager.beginTransaction()
        // Fragments already in the container are removed first. This matters when the activity is
        // recreated and the fragment manager restores the old fragment, because adding a new one
        // would stack two lists.
        supportFragmentManager.fragments.filter { it.id == R.id.fl_container }.forEach { transaction.remove(it) }
        transaction
            .add(R.id.fl_container, SystemMsgFragment().withArguments("sys_msg_type" to type))
            .commit()
    }
}

/**
 * Starts cls with extras.
 */
fun Fragment.startActivity(extras: Bundle, cls: Class<out Activity>) =
    startActivity(Intent(requireActivity(), cls).putExtras(extras))
