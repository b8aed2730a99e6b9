/*
 * Shows a paged, pull-to-refresh list of system notices of one kind, and opens a web detail page
 * when a row is tapped. initData reads the kind from the fragment arguments, wires the refresh and
 * load-more listeners, then starts the first refresh. Each load calls allNotice with the current
 * user's id, the kind and the page, then fills the shared adapter. The page counter is shared
 * between refresh and load-more: refresh resets it to 1 and every successful load advances it. A
 * tap is routed by the notice's numeric type to a title and link, and an unread notice is then
 * marked read.
 */
package com.valmetia.gaochi.ui.message

import android.view.LayoutInflater
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.widget.components.inject
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.common.widget.state.MultipleStatusView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.SystemNotice
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.message.binder.SystemMessageViewHolder
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

class SystemMsgFragment : BaseFragment() {

    private val multiState by inject<MultipleStatusView>(R.id.multi_status)
    private val smartRefreshLayout by inject<SmartRefreshLayout>(R.id.refresh_layout)
    private val recyclerView by inject<RecyclerView>(R.id.recycler_view)

    /**
     * Notice kind sent to the server; "all" until initData replaces it with the "sys_msg_type"
     * argument.
     */
    private var type = "all"

    override fun getLayoutId() = R.layout.layout_page_recycler_view

    override fun initData() {
        type = arguments?.get("sys_msg_type") as String
        smartRefreshLayout.setOnRefreshListener {
            // Refresh restarts from the first page, while load-more keeps the current value so it
            // fetches the next page.
            page = 1
            loadData(true)
        }
        smartRefreshLayout.setOnLoadMoreListener {
            loadData()
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Fires the refresh listener, so the first page loads without a user gesture.
        smartRefreshLayout.autoRefresh()
    }

    /**
     * Next page to request. It is only incremented after a successful response, so a failed
     * load-more asks for the same page again.
     */
    private var page = 1
    private fun loadData(isRefresh: Boolean = false) {
        DeferredCallback(ApiManager.api.allNotice(UserLiveData.get().value!!.id, type, page.toString()))
            .kromise()
            .then {
                // Old rows are cleared only once the new page has arrived, so the list stays
                // filled while a refresh is in flight.
                if (isRefresh) {
                    smartRefreshLayout.finishRefresh()
                    adapter.clear()
                } else {
                    smartRefreshLayout.finishLoadMore()
                }
                page++
                if (type != "all" && it.data.isNotEmpty()) {
                    // When a specific kind was requested, each item is relabelled with that kind.
                    // The exception is the "notice" kind, where items of type 8 are relabelled
                    // "salary" instead.
                    it.data.forEach {data->
                        if (type == "notice" && data.type == 8){
                            data.setTypeByStr("salary")
                        }else data.setTypeByStr(type)
                    }
                }
                // 类型为 4 的消息不显示
                adapter.addAll(it.data.filter { data-> data.type != 4 })
                // An empty first page turns off load-more and shows the empty state. Otherwise the
                // content view and load-more are restored only when viewStatus is not 0.
                if (isRefresh && it.data.isEmpty()) {
                    smartRefreshLayout.setEnableLoadMore(false)
                    multiState.showEmpty()
                } else if (multiState.viewStatus != 0){
                    multiState.showContent()
                    smartRefreshLayout.setEnableLoadMore(true)
                }
            }.fail {
                // A failed refresh shows the empty state and blocks load-more, while a failed
                // load-more only closes the footer. Both cases toast the second element of the
                // failure value.
                if (isRefresh) {
                    smartRefreshLayout.finishRefresh()
                    multiState.showEmpty()
                    smartRefreshLayout.setEnableLoadMore(false)
                } else smartRefreshLayout.finishLoadMore()
                xtoast(it.second)
            }
    }

    /**
     * Built lazily so the click handler can read adapter.data for the tapped position.
     */
    internal val adapter: SimpleRecyclerAdapter<SystemNotice, SystemMessageViewHolder> by lazy {
        SimpleRecyclerAdapter<SystemNotice, SystemMessageViewHolder>({ parent, _ ->
            val view = LayoutInflater.from(activity).inflate(R.layout.item_system_message, parent, false)
            SystemMessageViewHolder(view) click@{ position ->
                when (adapter.data[position].type) {
                    1 -> { //会议
                        when (adapter.data[position].message_type) {
                            1 -> startActivity(H5PageLinkerManager.getDetailLinkerBundle("邀请会议详情", adapter.data[position].meeting_id), BaseWebViewActivity::class.java)
                            5 -> startActivity(H5PageLinkerManager.getDetailLinkerBundle("会议审批", adapter.data[position].meeting_id), BaseWebViewActivity::class.java)
                            else -> startActivity(H5PageLinkerManager.getDetailLinkerBundle(" 会议详情 ", adapter.data[position].meeting_id), BaseWebViewActivity::class.java)
                        }
                    }
                    2 -> startActivity(H5PageLinkerManager.getDetailLinkerBundle("公告详情", adapter.data[position].id), BaseWebViewActivity::class.java)
                    3 -> startActivity(H5PageLinkerManager.getDetailLinkerBundle("通知详情",  adapter.data[position].id), BaseWebViewActivity::class.java)
                    8 -> { //工资条
                        startActivity(H5PageLinkerManager.getDetailLinkerBundle("工资条", adapter.data[position].wid!!), BaseWebViewActivity::class.java)
                    }
                    9 -> { //公文阅读
                        adapter.data[position].let {
                            // Types 9, 7 and 6 build the bundle themselves, with an "h5_title" and
                            // a "linker" from H5PageLinkerManager, and a null perid is sent as an
                            // empty string.
                            startActivity(bundleOf(
                                "h5_title" to "阅读公文",
                                "linker" to H5PageLinkerManager.readDocument(it.appid, it.tpltype, it.tplid, it.rid)
                            ), BaseWebViewActivity::class.java)
                        }
                    }
                    7 -> { //审批
                        adapter.data[position].let {
                            startActivity(bundleOf(
                                "h5_title" to "审批详情",
                                "linker" to H5PageLinkerManager.getApprovalDetail(it.id, it.pertype, it.step, it.uid, it.perid?:"", it.flownum)
                            ), BaseWebViewActivity::class.java)
                        }
                    }
                    6 -> { //公文办理
                        adapter.data[position].let {
                        startActivity(bundleOf(
                            "h5_title" to "公文办理",
                            "linker" to H5PageLinkerManager.getHandleDetail(it.id, it.tpltype, it.tplid, it.step, it.perid?:"", it.flownum)
                        ), BaseWebViewActivity::class.java)
                        }
                    }
                }
                // 标记为已读
                if (!adapter.data[position].isRead()) {
                    // Runs after navigation starts and redraws only the tapped row.
                    adapter.data[position].setRead()
                    adapter.notifyItemChanged(position)
                }
            }
        })
    }
}
