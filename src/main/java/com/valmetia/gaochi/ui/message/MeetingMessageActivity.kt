/*
 * Shows meeting notices in a list with pull-to-refresh and load-more, covered by a loading, empty
 * or error overlay. The view model sends a pair of page number and item list. On page 1 the
 * observer replaces the adapter contents; on later pages it appends only the tail. Errors end any
 * running refresh or load-more and show a toast. Tapping an item's detail area opens a web page
 * built from the item's meeting id.
 */
package com.valmetia.gaochi.ui.message

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.constants.RefreshState
import com.common.refresh.layout.footer.ClassicsFooter
import com.common.refresh.layout.header.MaterialHeader
import com.common.widget.components.inject
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.loadsir.core.LoadService
import com.common.widget.loadsir.core.LoadSir
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.data.LoadingConvert
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.SystemNotice
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.MeetingMessageViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

class MeetingMessageActivity : BaseActivity() {

    protected val flRoot: FrameLayout by inject(R.id.fl_root)
    protected val refreshLayout: SmartRefreshLayout by inject(R.id.refresh_layout)
    protected val refreshHeader: MaterialHeader by inject(R.id.refresh_header)
    protected val refreshRecycler: RecyclerView by inject(R.id.refresh_recycler)
    protected val refreshFooter: ClassicsFooter by inject(R.id.refresh_footer)
    /**
     * Lazy, so registration runs on first use, after the layout exists. It wraps refreshLayout,
     * and taps on the overlay go to onReloadEvent.
     */
    protected val loaderService: LoadService<Loading> by lazy {
        LoadSir.getDefault().register(refreshLayout, object : Callback.OnReloadListener {
            override fun onReload(v: View) {
                onReloadEvent(v)
            }
        }, LoadingConvert.instance)
    }

    override fun getLayoutId() = R.layout.layout_common_pager_view

    /**
     * The click handler looks up the notice by adapter position and picks the page title from
     * message_type. Types 1 and 5 get their own titles, and any other value gets the general
     * detail title. All three paths put the bundle into an intent for BaseWebViewActivity.
     */
    internal val adapter: DataRecyclerAdapter<SystemNotice, MeetingMessageViewHolder> by lazy {
        DataRecyclerAdapter(R.layout.item_meeting_message) { MeetingMessageViewHolder(it) { position ->
            when (adapter.data[position].message_type) {
                1 -> {
                    val meetingLink = H5PageLinkerManager.getDetailLinkerBundle(
                        "邀请会议详情",
                        adapter.data[position].meeting_id
                    )
                    val intent = Intent(this, BaseWebViewActivity::class.java)
                    intent.putExtras(meetingLink)
                    startActivity(intent)
                }
                5 -> {
                    val meetingLink = H5PageLinkerManager.getDetailLinkerBundle(
                        "会议审批",
                        adapter.data[position].meeting_id
                    )
                    val intent = Intent(this, BaseWebViewActivity::class.java)
                    intent.putExtras(meetingLink)
                    startActivity(intent)
                }
                else -> {
                    val meetingLink = H5PageLinkerManager.getDetailLinkerBundle(
                        " 会议详情 ",
                        adapter.data[position].meeting_id
                    )
                    val intent = Intent(this, BaseWebViewActivity::class.java)
                    intent.putExtras(meetingLink)
                    startActivity(intent)
                }
            }
        } }
    }

    private val viewModel: MeetingMessageViewModel by viewModels { ViewModelFactory }

    override fun onInitView() {
        super.onInitView()

        backTitle("会议通知")

        refreshRecycler.layoutManager = LinearLayoutManager(this)
        refreshRecycler.adapter = adapter

        // A null or empty list, whatever its page number, ends a running refresh and shows the
        // empty overlay.
        viewModel.data.observe(this) {
            if (it != null && it.second.isNotEmpty()) {
                // Page 1 is a refresh result. The overlay switches to success only if it is not
                // already showing, and then the list is replaced rather than extended.
                if (it.first == 1) {
                    if (loaderService.currentCallback != SuccessCallback::class.java) {
                        loaderService.showSuccess()
                    }
                    if (refreshLayout.state == RefreshState.Refreshing) {
                        refreshLayout.finishRefresh()
                    }
                    adapter.clear()
                    adapter.addAll(it.second)
                } else {
                    // The delivered list must hold at least as many items as are shown, or subList
                    // throws. Example: with 20 items shown and a page-2 list of 35, indices 20 to
                    // 34 are appended.
                    refreshLayout.finishLoadMore()
                    // only the items beyond those already shown are appended
                    adapter.addAll(it.second.subList(adapter.data.size, it.second.size))
                }
            } else {
                if (refreshLayout.state == RefreshState.Refreshing) {
                    refreshLayout.finishRefresh()
                }
                loaderService.showWithConvertor(Loading.EMPTY)
            }
        }
        viewModel.error.observe(this) {
            // When a list is already shown, it stays visible after a failed refresh or load-more
            // instead of being covered by the error overlay.
            if (loaderService.currentCallback != SuccessCallback::class.java) {
                loaderService.showWithConvertor(Loading.ERROR)
            }
            if (refreshLayout.state == RefreshState.Refreshing) {
                refreshLayout.finishRefresh()
            }
            if (refreshLayout.state == RefreshState.Loading) {
                refreshLayout.finishLoadMore()
            }
            // The second element of the error pair is the text shown in the toast.
            it?.let { xtoast(it.second) }
        }

        // Pull-down and swipe-up only forward to the view model, which decides which page is
        // fetched.
        refreshLayout.setOnRefreshListener { viewModel.refresh() }
        refreshLayout.setOnLoadMoreListener { viewModel.load() }

        // The loading overlay goes up before the first request, so the first data or error result
        // replaces it.
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh()
    }

    /**
     * Called from the empty or error overlay, and repeats the first-load sequence from page 1.
     */
    fun onReloadEvent(v: View) {
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh()
    }


    /**
     * The holder reports only its position. The listener resolves the notice itself from
     * adapter.data.
     */
    class MeetingMessageViewHolder(itemView: View, private val listener: (Int) -> Unit) :
        DataViewHolder<SystemNotice>(itemView), View.OnClickListener {
        private val tvTime: TextView by inject(R.id.tv_time)
        private val tvTitle: TextView by inject(R.id.tv_title)
        private val tvContent: TextView by inject(R.id.tv_content)
        private val vDetail: View by inject(R.id.fl_detail)

        init {
            // Only the detail area is clickable, not the whole row.
            vDetail.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            listener(adapterPosition)
        }

        /**
         * Fills the three text views from the notice's date, message and content. Position is not
         * used.
         */
        override fun bind(data: SystemNotice, position: Int) {
            tvTime.text = data.date
            tvTitle.text = data.message
            tvContent.text = data.content
        }
    }
}
