/*
 * Shows the whole department list in a vertical list with pull-down refresh and opens
 * DepartmentContactActivity for a tapped row. onInitView sets up the list, the adapter and the
 * refresh listener, then shows the loading indicator. onInitData requests the departments from
 * ApiManager and is run again on every pull-down refresh. Success and failure both dismiss the
 * loading indicator and end the refresh animation; success replaces the list and failure shows the
 * error text.
 */
package com.valmetia.gaochi.ui.contact

import android.content.Intent
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.Department
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.contact.binder.DepartmentInfoViewHolder
import com.valmetia.gaochi.ui.xtoast

/**
 *
 * 全量组织架构
 */
class DepartmentListActivity : BaseActivity() {

    private val refreshLayout: SmartRefreshLayout by inject(R.id.refresh_layout)
    private val recyclerView: RecyclerView by inject(R.id.recycler_view)

    /**
     * Built lazily. The click callback reads adapter.data only when a row is tapped, so the index
     * it gets is matched against whatever list is loaded at that moment, including one loaded by a
     * later refresh.
     */
    private val adapter: SimpleRecyclerAdapter<Department, DepartmentInfoViewHolder> by lazy {
        SimpleRecyclerAdapter<Department, DepartmentInfoViewHolder>({ parent, _ ->
            LayoutInflater.from(parent.context).inflate(R.layout.item_sub_org, parent, false)
                .let { DepartmentInfoViewHolder(it) { i ->
                    val intent = Intent(this, DepartmentContactActivity::class.java)
                    // Passes the tapped department's id and name as extras under the keys
                    // "department_id" and "department_name".
                    intent.putExtras(bundleOf("department_id" to adapter.data[i].id, "department_name" to adapter.data[i].name))
                    startActivity(intent)
                }
                }
        })
    }

    override fun onInitView() {
        super.onInitView()
        backTitle("示例公司")
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.setBackgroundColor(ContextCompat.getColor(this,R.color.white))
        // Load-more is turned off, so pulling down is the only gesture here, and each pull runs
        // the whole request again through onInitData.
        refreshLayout.setEnableLoadMore(false).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                onInitData()
            }
        })
        loading.show()
    }


    override fun onInitData() {
        super.onInitData()
        DeferredCallback(ApiManager.api.contactDepartment())
            .kromise()
            .then<List<Department>> { list ->
                loading.dismiss()
                refreshLayout.finishRefresh()
                // Clearing before adding makes a refresh replace the rows instead of appending.
                // For example, 5 shown rows and a reply of 6 departments give 6 rows, not 11.
                if (adapter.data.isNotEmpty()) adapter.clear()
                adapter.addAll(list)
            }
            .fail {
                loading.dismiss()
                refreshLayout.finishRefresh()
                // The failure value is a pair, and its second part is the message shown to the
                // user.
                xtoast(it.second)
            }
    }

    override fun getLayoutId(): Int { return R.layout.layout_refresh_recycler_view }

}
