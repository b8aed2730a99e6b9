package com.valmetia.gaochi.ui.message.system

import android.widget.TextView
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.withArguments
import com.valmetia.gaochi.model.MsgCount
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.dialog.popup.SysMsgTypePopup

/**
 * System messages, all types first; the type line opens SysMsgTypePopup to show one type, and
 * shows the chosen type with the unread count.
 */
class SysMsgActivity : BaseActivity() {

    private val tvMsgType: TextView by inject(R.id.tv_msg_type)
    /**
     * The linked map keeps this order for the popup. Values are the type codes passed to
     * SysMsgFragment.setType, with 0 for all.
     */
    private val types = linkedMapOf(
        "全部" to 0, "用车管理" to 1, "会议" to 4, "通知" to 6, "公司新闻" to 7,
        "党建工作" to 8, "规章制度" to 10, "工资条" to 11
    )
    private var label = "全部"
    private var count: MsgCount? = null
    /**
     * Built once with the activity, so setType acts on the same instance that is added to the
     * container.
     */
    private val fragment = SysMsgFragment().withArguments("sys_msg_type" to 0)

    override fun getLayoutId() = R.layout.activity_sys_msg

    override fun onInitView() {
        super.onInitView()
        backTitle("系统消息")
        tvMsgType.text = label
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.id == R.id.fl_container }.forEach { transaction.remove(it) }
        transaction.add(R.id.fl_container, fragment).commit()
        tvMsgType.setOnClickListener {
            SysMsgTypePopup(this, types.keys.toTypedArray()) {
                label = it
                fragment.setType(types.getValue(it))
                count?.let { c -> updateTab(c) }
            }.show()
        }
    }

    /**
     * Shows the unread count of all system messages (count_sum) beside the chosen type.
     */
    fun updateTab(count: MsgCount) {
        this.count = count
        // For example "会议 未读 5", where 5 counts unread messages of every type.
        tvMsgType.text = "$label 未读 ${count.count_sum}"
    }
}
