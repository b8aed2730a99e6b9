/*
 * Shows a contact screen: a contact list plus two rows of department entries, all rebuilt whenever
 * the view model's contact list emits. initData wires the list and refresh layout, subscribes to
 * contactList, then calls refresh, which asks the view model to reload. Tapping a contact either
 * opens a business card with the contact passed as JSON, or asks to confirm a call. A confirmed
 * call checks the CALL_PHONE permission, dials, reports the call to the server and then reloads
 * without the loading dialog. permissionHelper needs the forwarded permission results and is
 * unsubscribed in onDestroy.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.common.ktx.PermissionHelper
import com.common.refresh.layout.SmartRefreshLayout
import com.common.widget.components.inject
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.ContactModel
import com.valmetia.gaochi.model.Department
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.broadcast
import com.valmetia.gaochi.ui.callPhone
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.contact.binder.ContactViewHolder
import com.valmetia.gaochi.ui.contact.binder.DepartmentViewModel
import com.valmetia.gaochi.ui.dialog.DialogFactory

import com.google.gson.Gson

import org.jetbrains.anko.backgroundColor

class ContactFragment : BaseFragment() {
    private val recyclerView: RecyclerView by inject(R.id.recycler_view)
    private val llDepartmentTop: LinearLayout by inject(R.id.ll_departments_top)
    private val llDepartmentBottom: LinearLayout by inject(R.id.ll_departments_bottom)
    private val refreshLayout: SmartRefreshLayout by inject(R.id.refresh_layout)
    private val contactViewModel: ContactViewModel by viewModels { ViewModelFactory }
    private val permissionHelper = PermissionHelper.with(this)
    /**
     * The click callback reads adapter.data only when a row is tapped, after this lazy value
     * exists, so it can refer to the adapter it belongs to. v is the row position and type picks
     * the action.
     */
    private val adapter: SimpleRecyclerAdapter<Contact, ContactViewHolder> by lazy {
        SimpleRecyclerAdapter<Contact, ContactViewHolder>({ parent, _ ->
            ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)) { v: Int, type: Int ->
                when (type) {
                    // Type 0 serializes the whole tapped contact with Gson under the "contact" key
                    // for BusinessCardActivity.
                    0 -> {
                        val bundle = bundleOf("contact" to Gson().toJson(adapter.data[v]))
                        startActivity(Intent(activity!!, BusinessCardActivity::class.java).putExtras(bundle))

                    }
                    // Type 1 asks for confirmation before dialing, showing position, name and
                    // phone; touching outside the dialog does not cancel it.
                    1 -> {
                        val contact = adapter.data[v]
                        val dialog = DialogFactory.alert()
                            .setCanceledOnTouchOutside(false)
                            .setTitle("呼叫")
                            .setContent("${contact.position}-${contact.name} ${contact.phone}")
                            .setNegativeButton("取消") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setPositiveButton("确定") { dialog, _ ->

                                if (!TextUtils.isEmpty(contact.phone)) {
                                    // The permission check runs only for a non-empty phone; an
                                    // empty phone shows a toast and nothing is dialed.
                                    permissionHelper
                                        .check(Manifest.permission.CALL_PHONE)
                                        .onSuccess {
                                            callPhone(contact.phone)
                                            // Records the call for the current user, so
                                            // UserLiveData must already hold a user or the !!
                                            // throws. When the request settles, refresh(true)
                                            // reloads the list silently.
                                            VoidDeferredCallback(ApiManager.api.contactRecentCall(UserLiveData.get().value!!.id, contact.id)).kromise().then {
                                                refresh(true)
                                            }
                                        }.onDenied { xtoast("请求授权失败") }
                                        .onNeverAskAgain { xtoast("请求授权失败") }.run()
                                } else {
                                    xtoast("无效电话号码")
                                }
                                // Dismisses the dialog right away, whether the number was valid or
                                // not, without waiting for the permission result.
                                dialog.dismiss()
                            }
                        dialog.show(fragmentManager!!, "alert")
                    }
                }
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.fragment_contact

    override fun initData() {
        val manager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = manager
        recyclerView.backgroundColor = ContextCompat.getColor(activity!!, R.color.white)
        // Both load-more and pull-to-refresh are switched off, so the list reloads only through
        // refresh().
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableRefresh(false)

        // A null emission leaves the list untouched but still hides the loading dialog and
        // broadcasts "refresh_finish".
        contactViewModel.contactList.observe(this, Observer { contacts ->
            if (loading.isShowing) loading.dismiss()
            broadcast("refresh_finish")
            if (contacts != null) {
                // Clearing the adapter and both rows first keeps entries from piling up across
                // emissions.
                adapter.clear()
                llDepartmentTop.removeAllViews()
                llDepartmentBottom.removeAllViews()
                // Adds an extra entry with index -1 at the start of the top row; clicking it opens
                // the full department list. With 5 departments the top row ends up with 4 views
                // (this one plus departments 0–2) and the bottom row with 2.
                addTopDepartment(Department("0", "组织架构", 0, 0, "", null, null), -1)
                // The first three departments go into the top row, the rest into the bottom one
                contacts.department!!.forEachIndexed { index, department ->
                    if (index < 3) addTopDepartment(department, index)
                    else addBottomDepartment(department, index)
                }
                // A contact model without users leaves the list empty after the clear above.
                if (contacts.user != null) adapter.addAll(contacts.user)
            }
        })
        refresh()
    }

    /**
     * Passing inner = true skips the loading dialog; the call flow uses this after a call is
     * reported.
     */
    fun refresh(inner: Boolean = false) {
        if (!inner) loading.show()
        contactViewModel.refresh()
    }

    /**
     * Index -1 is passed only for the extra entry added in initData; every other index opens that
     * department's contacts.
     */
    private fun addTopDepartment(department: Department, index: Int) {
        val view = LayoutInflater.from(activity!!).inflate(R.layout.item_org_structure, llDepartmentTop, false)
        DepartmentViewModel(view) {
            when (index) {
                -1 -> startActivity(Intent(activity!!, DepartmentListActivity::class.java))
                else -> {
                    val bundle = bundleOf(
                        "department_id" to department.id,
                        "department_name" to department.name
                    )
                    startActivity(Intent(activity!!, DepartmentContactActivity::class.java).putExtras(bundle))
                }
            }
        }.bind(ContactModel(null, department), index)
        llDepartmentTop.addView(view)
    }

    /**
     * Bottom-row entries have no special index, so each one opens its own department's contacts.
     */
    private fun addBottomDepartment(department: Department, index: Int) {
        val view = LayoutInflater.from(activity!!).inflate(R.layout.item_org_structure, llDepartmentBottom, false)
        DepartmentViewModel(view) {
            val bundle = bundleOf(
                "department_id" to department.id,
                "department_name" to department.name
            )
            startActivity(Intent(activity!!, DepartmentContactActivity::class.java).putExtras(bundle))
        }.bind(ContactModel(null, department), index)
        llDepartmentBottom.addView(view)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the results lets the helper fire the onSuccess, onDenied or onNeverAskAgain
        // callbacks set up in the call flow.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionHelper.unsubscribe()
    }
}
