/*
 * Shows a contact directory as an expandable tree: departments nested up to three levels, then an
 * empty-valued level-4 node and a flat list of individual contacts. Each emission of the view
 * model's contactList rebuilds the nodes under one shared root and replaces the TreeView inside
 * the department container. A LoadSir loader wraps the refresh layout to switch between loading,
 * error and success states, and its reload callback calls refresh again. Tapping a contact opens a
 * confirm dialog that checks the CALL_PHONE permission, dials, sends a recent-call request to the
 * server and then refreshes without the loading screen.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.common.ktx.PermissionHelper
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.core.LoadSir
import com.common.widget.treeview.TreeNode
import com.common.widget.treeview.TreeView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.data.LoadingConvert
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.ContactList
import com.valmetia.gaochi.model.Department
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.callPhone
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.model.Response
import retrofit2.Call

class NewContactFragment : BaseFragment() {

    private val refreshLayout by inject<SmartRefreshLayout>(R.id.refresh_layout)
    private val llDepartment by inject<LinearLayout>(R.id.ll_departments)

    /**
     * One root is kept for the fragment's lifetime; each update replaces its children instead of
     * creating a new root.
     */
    private val rootNode by lazy { TreeNode.root() }

    private val contactViewModel by viewModels<ContactViewModel> { ViewModelFactory }
    private val permissionHelper = PermissionHelper.with(this)

    /**
     * Lazy, so registration on the refresh layout waits until the first refresh call in initData.
     */
    private val loaderService by lazy {
        LoadSir.getDefault().register(refreshLayout,
            object : Callback.OnReloadListener {
                override fun onReload(v: View) {
                    refresh()
                }
            },
            LoadingConvert.instance
        )
    }

    override fun getLayoutId(): Int = R.layout.fragment_contact_new

    /**
     * The listeners and observer are set up before the first refresh, so its result is delivered
     * to the observer.
     */
    override fun initData() {
        (view?.findViewById<View>(R.id.et_search) as View).setOnClickListener {
            // 搜索通讯录
            startActivity(Intent(activity!!, SearchActivity::class.java))
        }
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                contactViewModel.doRefresh()
            }
        })
        // observeForever is not tied to the view lifecycle: the kept view is also updated while
        // another tab shows (updateView takes its context from the view, not the detached fragment).
        contactViewModel.contactList.observeForever(object : Observer<ContactList?> {
            override fun onChanged(list: ContactList?) {
                // The pull-to-refresh spinner is stopped on every emission, whether or not the
                // load succeeded.
                refreshLayout.finishRefresh()
                if (list != null) {
                    loaderService.showSuccess()
                    list.buildDepartmentLinker()
                    updateView(list)
                } else {
                    // A null list shows the error state, whose reload listener calls refresh.
                    loaderService.showWithConvertor<Loading>(Loading.ERROR)
                }
            }
        })
        refresh()
    }

    /**
     * When inner is true, the full-screen loading state is skipped and the current tree stays
     * visible while new data loads, as after a call.
     */
    fun refresh(inner: Boolean = false) {
        if (!inner) {
            loaderService.showWithConvertor<Loading>(Loading.LOADING)
        }
        contactViewModel.doRefresh()
    }

    private fun updateView(contactList: ContactList) {
        // The department list must not be null here, or this throws.
        val department = contactList.department!!
        // The old TreeView is removed first, so each rebuild does not stack another tree in the
        // container.
        llDepartment.removeAllViews()

        val list = buildDepartmentNode(department, 0)
        if (contactList.user?.isNotEmpty() == true) {
            // The level-4 node with an empty value is added only when there are contacts, and sits
            // between the departments and the contacts.
            list.add(TreeNode("", 4))
            list.addAll(buildContactNode(contactList.user!!))
        }
        rootNode.children = list

        // Clicks on contact nodes are routed through the factory's lambda to showCallDialog.
        val tv = TreeView(rootNode, llDepartment.context, ContactNodeFactory { contact -> showCallDialog(contact) })
        tv.view?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        llDepartment.addView(tv.view)
    }

    /**
     * Only level-0 nodes start expanded, and children are built only while level is below 2. So a
     * level-2 department that has its own children is shown with none.
     */
    private fun buildDepartmentNode(departments: List<Department>, level: Int): ArrayList<TreeNode> {
        val list: ArrayList<TreeNode> = ArrayList()
        for (department in departments) {
            val node = TreeNode(department, level)
            node.isExpanded = level < 1
            node.isItemClickEnable = true
            if (level < 2 && department.children?.isNotEmpty() == true) {
                node.children = buildDepartmentNode(department.children!!, level + 1)
            }
            list.add(node)
        }
        return list
    }

    /**
     * Contacts are always level-3 nodes, so the factory can render them apart from departments;
     * they start collapsed.
     */
    private fun buildContactNode(contacts: List<Contact>): List<TreeNode> {
        return contacts.map {
            val node = TreeNode(it, 3)
            node.isExpanded = false
            node.isItemClickEnable = true
            node
        }
    }

    private fun showCallDialog(contact: Contact) {
        DialogFactory.alert()
            .setCanceledOnTouchOutside(false)
            .setTitle("呼叫")
            .setContent(contact.position + "-" + contact.name + " " + contact.phone)
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton("确定") { dialog, _ ->
                if (!TextUtils.isEmpty(contact.phone)) {
                    // The permission is checked only for a non-empty phone number; otherwise a
                    // toast is shown and nothing is dialed.
                    permissionHelper.check(Manifest.permission.CALL_PHONE)
                        .onSuccess {
                            callPhone(contact.phone)
                            // Requires a signed-in user, because the user LiveData value is
                            // force-unwrapped.
                            val call: Call<Response<Any>> = ApiManager.api.contactRecentCall(UserLiveData.get().value!!.id, contact.id)
                            VoidDeferredCallback(call).kromise().then {
                                // An inner refresh reloads the list without showing the
                                // full-screen loading state.
                                refresh(true)
                            }
                        }
                        .onDenied { xtoast("请求授权失败") }
                        .onNeverAskAgain { xtoast("请求授权失败") }
                        .run()
                } else {
                    xtoast("无效电话号码")
                }
                // The dialog closes right away in both branches, without waiting for the
                // permission result.
                dialog.dismiss()
            }
            .show(childFragmentManager, "alert")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded so the helper's success or denied callbacks can fire.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
