/*
 * Shows one type of workflow approval message as a paged, pull-to-refresh list and opens a tapped
 * item's approval detail in a web page. initData must run first: it binds the adapter, picks the
 * per-type state view model from the "sys_msg_type" argument and subscribes to its data, error and
 * count streams. Refresh, load-more, keyword search and the reload button all go back to that
 * state view model. Its emissions drive the list, the loading/empty/error pages and the refresh
 * layout's state. A "event_refresh" bus event triggers an animated refresh until the fragment is
 * destroyed.
 */
package com.valmetia.gaochi.ui.message

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.common.refresh.layout.constants.RefreshState
import com.common.widget.components.inject
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.recycler.DataViewHolder
import com.common.widget.round.RoundedImageView
import com.common.widget.hide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.WorkFlowMessage
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.WorkFlowViewModel
import com.valmetia.gaochi.model.viewmodel.factory.MutableViewModelFactory
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

import org.jetbrains.anko.textColor

class WorkFlowMessageFragment : SearchableFragment() {
    /**
     * The click handler reads adapter.data through the adapter itself, which works because by the
     * time a row can be tapped the lazy value has been created.
     */
    private val adapter: DataRecyclerAdapter<WorkFlowMessage, WorkFlowMessageViewHolder> by lazy {
        DataRecyclerAdapter<WorkFlowMessage, WorkFlowMessageViewHolder>(layoutId = R.layout.item_documents) { view ->
            WorkFlowMessageViewHolder(view) {
                // The index is the holder's adapterPosition, so it points into the list the
                // adapter currently holds.
                val data = adapter.data.get(it)
                // A null perid is sent as an empty string, while the other fields go to the
                // approval-detail link as they are.
                val bundle = bundleOf(
                    "h5_title" to "审批详情",
                    "linker" to H5PageLinkerManager.getApprovalDetail(
                        data.id,
                        data.pertype,
                        data.step,
                        data.uid,
                        data.perid ?: "",
                        data.number
                    )
                )
                // Needs the fragment to be attached to an activity when the row is tapped.
                startActivity(
                    Intent(
                        activity!!,
                        BaseWebViewActivity::class.java
                    ).apply { putExtras(bundle) }
                )
            }
        }
    }

    /**
     * Fragment-scoped, so each fragment instance gets its own WorkFlowViewModel from
     * MutableViewModelFactory.
     */
    private val workFlowViewModel: WorkFlowViewModel by viewModels { MutableViewModelFactory }
    /**
     * Assigned in initData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: WorkFlowViewModel.WorkFlowStateViewModel

    override fun initData() {
        refreshRecycler.layoutManager = LinearLayoutManager(requireContext())
        refreshRecycler.adapter = adapter

        // The same type also chooses which tab the count observer updates.
        val type = arguments?.get("sys_msg_type") as Int
        viewModel = workFlowViewModel.getViewModel(type)
        // Each emission pairs a page number with the list to show for that page.
        viewModel.data.observe(this, Observer {
            // A null or empty list shows the empty page for a first page; an empty later page only
            // ends the load-more and keeps the content.
            if (it != null && !it.second.isNullOrEmpty()) {
                // Page 1 is a refresh, so the adapter is cleared and refilled rather than appended
                // to.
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
                    // Later pages carry the whole list loaded so far: with 20 rows shown and 35
                    // received, rows 20 to 34 are appended, while receiving 20 again means the
                    // server had nothing more.
                    if (it.second.size == adapter.data.size) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                        // only append the items not shown yet
                        adapter.addAll(
                            it.second.subList(adapter.data.size, it.second.size)
                        )
                    }
                }
            } else {
                if (refreshLayout.state == RefreshState.Refreshing) {
                    refreshLayout.finishRefresh()
                }
                if (it == null || it.first == 1) {
                    loaderService.showWithConvertor(Loading.EMPTY)
                } else {
                    refreshLayout.finishLoadMore()
                }
            }
        })

        // Each error emission also carries a message, which is shown as a toast. The error page
        // replaces the content only while the success page is not shown, so a failed later page
        // keeps the list on screen.
        viewModel.error.observe(this, Observer {
            if (loaderService.currentCallback != SuccessCallback::class.java) {
                loaderService.showWithConvertor(Loading.ERROR)
            }
            if (refreshLayout.state == RefreshState.Refreshing) {
                refreshLayout.finishRefresh()
            }
            if (refreshLayout.state == RefreshState.Loading) {
                refreshLayout.finishLoadMore()
            }
            it?.let { xtoast(it.second) }
        })

        // Type 1 updates tab 0 and every other type updates tab 1; the host activity must be a
        // ReadableMessageActivity or the cast throws.
        viewModel.numData.observe(this, Observer {
            (activity as ReadableMessageActivity).updateTab(
                it, if (type == 1) 0 else 1
            )
        })

        refreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }
        refreshLayout.setOnLoadMoreListener {
            viewModel.load()
        }

        // Shows the loading page before the first request so that the first result or error can
        // replace it.
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh()
        // Tied to this fragment's lifecycle, and also removed by hand in onDestroy.
        LiveEventBus.get<Any>("event_refresh").observe(this, autoRefreshObserver)
    }

    override fun updateKeywords(keywords: String) {
        // If this is called before initData has set viewModel, the lateinit access throws and the
        // catch drops the search.
        try {
            viewModel.refresh(keywords)
        } catch (e: Exception) {
        }
    }

    /**
     * Runs from the empty or error page, so it first goes back to the loading page and then
     * fetches page 1 again.
     */
    override fun onReloadEvent(v: View) {
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh()
    }

    /**
     * Kept in a field so that onDestroy can remove the same instance it registered.
     */
    private val autoRefreshObserver = Observer<Any> {
        refreshLayout.autoRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        LiveEventBus.get<Any>("event_refresh").removeObserver(autoRefreshObserver)
    }

    /**
     * Reports the tapped position to the fragment instead of handling the click itself.
     */
    class WorkFlowMessageViewHolder(itemView: View, private val listener: (Int) -> Unit) :
        DataViewHolder<WorkFlowMessage>(itemView), View.OnClickListener {
        private val tvMessageTitle by inject<TextView>(R.id.tv_message_title)
        private val tvEmergency by inject<TextView>(R.id.tv_emergency)
        private val tvTime by inject<TextView>(R.id.tv_time)
        private val tvStatus by inject<TextView>(R.id.tv_status)
        private val rivAvatar by inject<RoundedImageView>(R.id.riv_avatar)
        private val tvContent by inject<TextView>(R.id.tv_content)

        /**
         * The emergency label is hidden for every row at creation, and bind never shows it again.
         */
        init {
            itemView.setOnClickListener(this)
            tvEmergency
                .hide()
        }

        override fun onClick(v: View) {
            listener.invoke(adapterPosition)
        }

        /**
         * Every call sets all text fields and the avatar, so a recycled holder keeps nothing from
         * the row it showed before.
         */
        override fun bind(data: WorkFlowMessage, position: Int) {
            tvMessageTitle.text = "${data.name} - ${data.typename}"
            tvContent.text = "标题: ${data.title}"
            tvTime.text = "时间: ${data.date}"
            // Status codes outside "0".."5" clear the text, so a recycled holder shows no previous
            // status.
            when (data.pertype) {
                "0" -> {
                    tvStatus.text = "未审批"
                    tvStatus.textColor =
                        ContextCompat.getColor(itemView.context, R.color.yellow_f9b602)
                }
                "1" -> {
                    tvStatus.text = "审批"
                    tvStatus.textColor =
                        ContextCompat.getColor(itemView.context, R.color.blue_2e79ff)
                }
                "2" -> {
                    tvStatus.text = "拒绝"
                    tvStatus.textColor =
                        ContextCompat.getColor(itemView.context, R.color.red_f54b03)
                }
                "3" -> {
                    tvStatus.text = "退回"
                    tvStatus.textColor =
                        ContextCompat.getColor(itemView.context, R.color.red_f54b03)
                }
                "4" -> {
                    tvStatus.text = "等待审批"
                    tvStatus.textColor =
                        ContextCompat.getColor(itemView.context, R.color.blue_2e79ff)
                }
                "5" -> {
                    tvStatus.text = "结束"
                    tvStatus.textColor =
                        ContextCompat.getColor(itemView.context, R.color.green_08b47a)
                }
                else -> tvStatus.text = ""
            }
            rivAvatar.loadAvatar(data.pic)
        }
    }
}
