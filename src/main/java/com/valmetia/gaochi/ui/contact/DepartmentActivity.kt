/*
 * Shows one department's members and sub-departments in a vertical list, with a horizontal
 * breadcrumb of its ancestor departments above. Starting from the department id in the intent, it
 * asks ContactViewModel to refresh that department: the department LiveData fills the list, and
 * the contactList LiveData rebuilds the breadcrumb by walking up from the selected department
 * through its parents. Tapping a sub-department pushes it onto the breadcrumb and reloads, and
 * tapping a breadcrumb entry pops the entries after it and reloads. selectedDepartmentId is the
 * state shared by both click handlers and the breadcrumb rebuild.
 */
package com.valmetia.gaochi.ui.contact

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.ktx.PermissionHelper
import com.common.widget.components.inject
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.ContactList
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Department
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.callPhone
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.dialog.DialogFactory

class DepartmentActivity : BaseActivity() {
    private val contactViewModel: ContactViewModel by viewModels { ViewModelFactory }
    private val recyclerNav: RecyclerView by inject(R.id.recycler_department_nav)
    private val recyclerDepartment: RecyclerView by inject(R.id.recycler_department)
    internal val permissionHelper = PermissionHelper.with(this)
    private lateinit var contactList: ContactList
    private val navAdapter: SimpleRecyclerAdapter<Department, NavViewHolder> by lazy {
        SimpleRecyclerAdapter<Department, NavViewHolder>({ parent, viewType ->
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_department_nav, parent, false)
            // Click handler for breadcrumb position itemPosition. For a breadcrumb A, B, C,
            // tapping position 0 selects A, and the loop removes C and then B until A is last.
            // Tapping the department already selected does nothing.
            val function: (Int) -> Unit = {itemPosition ->
                if (navAdapter.data[itemPosition].id != selectedDepartmentId) {
                    selectedDepartmentId = navAdapter.data[itemPosition].id
                    mTitle?.title = navAdapter.data[itemPosition].name
                    while (navAdapter.data.last().id != selectedDepartmentId) {
                        navAdapter.removeAt(navAdapter.data.size - 1)
                        // After each removal, the item that has just become last is redrawn.
                        navAdapter.notifyItemChanged(navAdapter.data.size - 1)
                        recyclerNav.smoothScrollToPosition(navAdapter.data.size - 1)
                    }
                    loading.show()
                    contactViewModel.refreshDepartment(selectedDepartmentId)
                }
            }
            NavViewHolder(view, navAdapter, function)
        })
    }
    private val adapter: DepartmentAdapter by lazy {
        DepartmentAdapter(listener = { itemPosition, data ->
            if (adapter.getItemViewType(itemPosition) == 0) {
                // User rows come first and department rows after them, so the department index
                // subtracts the user count. For example, with 3 users, position 4 maps to
                // department[1].
                val depart = adapter.getContactList()?.department!![itemPosition - (adapter.getContactList()?.user?.size ?: 0)]
                selectedDepartmentId = depart.id
                navAdapter.add(depart)
                // After the add, size - 2 is the entry that was last before, so it is redrawn.
                navAdapter.notifyItemChanged(navAdapter.data.size - 2)
                recyclerNav.smoothScrollToPosition(navAdapter.data.size - 1)
                contactViewModel.refreshDepartment(selectedDepartmentId)
                mTitle?.title = depart.name
            } else {
                val contact = adapter.getContactList()?.user!![itemPosition]
                // data is an action code from the row: 0 opens the business card, 1 asks to call,
                // and other values are ignored.
                when (data) {
                    0 -> {
                        startActivity(Intent(this@DepartmentActivity, BusinessCardActivity::class.java).apply {
                            // The contact is passed as JSON under the "contact" key.
                            bundleOf("contact" to Gson().toJson(contact)).let {
                                putExtras(it)
                            }
                        })
                    }
                    1 -> { // 拨打电话
                        DialogFactory.alert()
                            .setCanceledOnTouchOutside(false)
                            .setTitle("呼叫")
                            .setContent("${contact.position}-${contact.name} ${contact.phone}")
                            .setNegativeButton("取消", listener = { dialog, _ ->
                                dialog.dismiss()
                            })
                            .setPositiveButton("确定", listener = { dialogInterface, _ ->
                                if (!TextUtils.isEmpty(contact.phone)) {
                                    // The permission result arrives through
                                    // onRequestPermissionsResult, which forwards it to
                                    // permissionHelper, so these callbacks depend on that
                                    // override.
                                    permissionHelper.check("android.permission.CALL_PHONE")
                                        .onSuccess {
                                            callPhone(contact.phone)

                                            // 最近联系人
                                            if (NetWorkMonitorManager.isNetworkAvailable()) {
                                                VoidDeferredCallback(ApiManager.api.contactRecentCall(UserLiveData.get().value!!.id, contact.id))
                                                    .kromise().then {
                                                        contactViewModel.doRefresh()
                                                    }
                                            } else {
                                                val list = DataProvider.getStringSet("recent_call")
                                                // A null or empty stored set is replaced by a
                                                // one-element set. Otherwise the id is added and the
                                                // set is written back, and a duplicate id leaves it
                                                // unchanged.
                                                if (list.isNullOrEmpty()) {
                                                    DataProvider.putStringSet("recent_call", setOf(contact.id))
                                                } else {
                                                    list.add(contact.id)
                                                    DataProvider.putStringSet("recent_call", list)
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
                                dialogInterface.dismiss()
                            }).show(supportFragmentManager, "alert")
                    }
                    else -> {}
                }
            }
        })
    }
    /**
     * 当前部门Id
     */
    private var selectedDepartmentId: String = ""
    override fun onInitView() {
        super.onInitView()
        recyclerNav.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerNav.adapter = navAdapter

        // Both extras are required, and a missing department_id or department_name throws here.
        selectedDepartmentId = intent.getStringExtra("department_id")!!
        backTitle(intent.getStringExtra("department_name")!!)
        // Every emission of the full contact tree rebuilds the breadcrumb for the current
        // selection.
        contactViewModel.contactList.observe(this) {
            contactList = it
            setNavLink()
        }
        findViewById<View>(R.id.et_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        // 通讯录
        contactViewModel.department.observe(this) {
            // The loading indicator is dismissed before the null check, so a null result still
            // hides it.
            loading.dismiss()
            it?.let {
                adapter.setContactList(it)
            }
        }
        recyclerDepartment.adapter = adapter
        recyclerDepartment.layoutManager = LinearLayoutManager(this)
        // 加载通讯录
        loading.show()
        contactViewModel.refreshDepartment(selectedDepartmentId)
    }

    /**
     * 反向查找父类
     */
    private fun setNavLink() {
        // The breadcrumb is rebuilt from scratch. Each top-level department is searched for the
        // selected id, and a match adds its chain up to the root.
        navAdapter.clear()
        for (item in contactList.department!!) {
            item.findDepartment(selectedDepartmentId)?.let {
                addNav(it)
            }
        }
        recyclerNav.smoothScrollToPosition(navAdapter.data.size - 1)
    }

    /**
     * Adds the department and then its parent recursively, so the list grows child-first. At the
     * root it is reversed into root-first order. For example, with C under B under A, the adds
     * give C, B, A and the reversal gives A, B, C.
     */
    private fun addNav(department: Department) {
        navAdapter.add(department)
        if (department.parent != null) {
            addNav(department.parent!!)
        } else {
            navAdapter.data.reverse()
            navAdapter.notifyDataSetChanged()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_department
    }

    /**
     * Forwards the results so that the check chain started in the call dialog can reach onSuccess,
     * onDenied or onNeverAskAgain.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
