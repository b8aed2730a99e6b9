/*
 * Shows the members of one department as a list loaded from the API, using the department id and
 * name passed in the launching intent. Each row's view holder reports a row index and an action
 * code: 0 sends the contact as JSON to BusinessCardActivity, and 1 asks for confirmation, then
 * checks the CALL_PHONE permission before dialing. After a call, the contact is reported to the
 * server when the network is up, followed by a view model refresh. Otherwise its id is added to a
 * locally stored string set under "recent_call".
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.ktx.PermissionHelper
import com.common.widget.components.inject
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.callPhone
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.contact.binder.ContactViewHolder
import com.valmetia.gaochi.ui.dialog.DialogFactory

/**
 * @description: 获取部门联系人通讯录列表
 */
class DepartmentContactActivity : BaseActivity() {
    private val contactViewModel by viewModels<ContactViewModel> { ViewModelFactory }
    /**
     * Created at construction and bound to this activity; its callbacks only fire because
     * permission results are forwarded to it in onRequestPermissionsResult.
     */
    private val permissionHelper = PermissionHelper.with(this)

    private val recyclerView: RecyclerView by inject(R.id.recycler_view)
    /**
     * Lazy, so it is built when onInitView assigns it to the list. The click lambda reads the
     * adapter's own data by row index, which works because rows can only be clicked after the
     * adapter exists.
     */
    private val adapter: SimpleRecyclerAdapter<Contact, ContactViewHolder> by lazy {
        SimpleRecyclerAdapter<Contact, ContactViewHolder> { parent, _ ->
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
            // 0: 查看名片 1: 拨打电话
            ContactViewHolder(view) { index, action ->
                when (action) {
                    // The contact travels as a JSON string under the key "contact", so the card
                    // screen must parse it back into the same Contact model.
                    0 -> {
                        val bundle = bundleOf(
                            "contact" to Gson().toJson(adapter.data[index])
                        )
                        val intent = Intent(this@DepartmentContactActivity, BusinessCardActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    1 -> {
                        val contact = adapter.data[index]
                        // The message reads position, a dash, the name, a space, then the phone
                        // number. Outside taps are disabled, so only the two buttons close it.
                        DialogFactory.alert()
                            .setCanceledOnTouchOutside(false)
                            .setTitle("呼叫")
                            .setContent("${contact.position}-${contact.name} ${contact.phone}")
                            .setNegativeButton("取消") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setPositiveButton("确定") { dialog, _ ->
                                if (!TextUtils.isEmpty(contact.phone)) {
                                    // Only runs when the phone number is non-empty. The dialog is
                                    // dismissed right after this check is started, not after the
                                    // permission result arrives.
                                    permissionHelper.check(Manifest.permission.CALL_PHONE)
                                        .onSuccess {
                                            callPhone(contact.phone)
                                            // 更新最近通话
                                            if (NetWorkMonitorManager.isNetworkAvailable()) {
                                                // The report needs the current user's id; the value
                                                // is asserted non-null, so the call throws if no
                                                // user is loaded.
                                                val user = UserLiveData.get().value!!
                                                VoidDeferredCallback(ApiManager.api.contactRecentCall(user.id, contact.id))
                                                    .kromise()
                                                    .then {
                                                        // Reloads the contact view model once the server has
                                                        // accepted the recent-call record.
                                                        contactViewModel.doRefresh()
                                                    }
                                            } else {
                                                // 将拨打电话的联系人保存本地
                                                val callList = DataProvider.getStringSet("recent_call")
                                                // With no stored set or an empty one, a new
                                                // one-element set is written. Otherwise the id is
                                                // added to the returned set, which is then written
                                                // back, and a repeated id collapses into one entry.
                                                if (callList.isNullOrEmpty()) {
                                                    DataProvider.putStringSet("recent_call", setOf(contact.id))
                                                } else {
                                                    callList.add(contact.id)
                                                    DataProvider.putStringSet("recent_call", callList)
                                                }
                                            }
                                        }
                                        .onDenied {
                                            xtoast("请求授权失败")
                                        }
                                        .onNeverAskAgain {
                                            xtoast("请求授权失败")
                                        }
                                        .run()
                                } else {
                                    xtoast("无效电话号码")
                                }
                                dialog.dismiss()
                            }
                            .show(supportFragmentManager, "alert")
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_recycler_view
    }

    override fun onPreCreate() {
        super.onPreCreate()
        withState = true
    }

    override fun onInitView() {
        super.onInitView()
        // Both intent extras are asserted non-null, so launching without "department_name" throws
        // here.
        val departmentName = intent.getStringExtra("department_name")!!
        backTitle(departmentName)
        recyclerView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onInitData() {
        super.onInitData()
        val departmentId = intent.getStringExtra("department_id")!!
        // An empty department id closes the screen before any request is made.
        if (departmentId.isEmpty()) {
            finish()
            return
        }
        loading.show()
        DeferredCallback(ApiManager.api.contactDepartmentMembers(departmentId))
            .kromise()
            .then {
                loading.dismiss()
                // Results are appended to whatever the adapter already holds. When the list is
                // empty, the state view's empty layout is shown with its message text replaced.
                adapter.addAll(it)
                if (it.isEmpty()) {
                    stateView.showEmpty()
                    stateView.emptyView?.apply {
                        findViewById<TextView>(R.id.tv_empty_msg)?.apply {
                            text = "暂无联系人"
                        }
                    }
                }
            }
            .fail {
                // The failure value is a pair, and its second element is the message shown to the
                // user.
                loading.dismiss()
                xtoast(it.second)
            }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, the helper's onSuccess, onDenied and onNeverAskAgain handlers
        // would never run.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper's subscription so no permission callback reaches this activity after
        // it is destroyed.
        permissionHelper.unsubscribe()
    }
}
