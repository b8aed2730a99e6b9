/*
 * Shows document messages in a pull-to-refresh list fed by UnReadDocsViewModel, and opens a web
 * page for the tapped item. initData sets up the adapter, observes the view model's data and error
 * streams, and links the refresh and load-more gestures to refresh() and load(). It then starts
 * the first load and listens on the "event_refresh" bus channel. Each data emission is a pair: a
 * first value of 1 replaces the list, and any other value delivers a growing list whose new tail
 * is appended. The bus observer is held in a field so onDestroy can remove the same instance.
 */
package com.valmetia.gaochi.ui.message

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.constants.RefreshState
import com.common.refresh.layout.listener.OnLoadMoreListener
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.recycler.DataViewHolder
import com.common.widget.round.RoundedImageView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.DocumentMessage
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.UnReadDocsViewModel
import com.valmetia.gaochi.model.viewmodel.factory.MutableViewModelFactory
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

class DocsMessageFragment : SearchableFragment() {

    private val viewModel: UnReadDocsViewModel by viewModels { MutableViewModelFactory }

    /**
     * Lazy so the click lambda can refer to the adapter itself. The holder reports only a
     * position, which is looked up in adapter.data.
     */
    private val adapter: DataRecyclerAdapter<DocumentMessage, DocsViewHolder> by lazy {
        DataRecyclerAdapter(R.layout.item_documents) { view ->
            DocsViewHolder(view) {
                val data = adapter.data[it]
                // An rid of "0" opens the handling page through getHandleDetail, with a null perid
                // passed as an empty string. Any other rid opens the reading page through
                // readDocument. A null tpltype or tplid, or a detached fragment with a null
                // activity, throws NullPointerException.
                if (data.rid == "0") {
                    val linker = H5PageLinkerManager.getHandleDetail(
                        data.id, data.tpltype ?: throw NullPointerException(),
                        data.tplid ?: throw NullPointerException(), "", data.perid ?: "", ""
                    )
                    // The title and linker travel to BaseWebViewActivity as intent extras.
                    val bundle = bundleOf("h5_title" to "公文办理", "linker" to linker)
                    val intent = Intent(activity ?: throw NullPointerException(), BaseWebViewActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                } else {
                    val linker = H5PageLinkerManager.readDocument(
                        data.id, data.tpltype ?: throw NullPointerException(),
                        data.tplid ?: throw NullPointerException(), data.rid
                    )
                    val bundle = bundleOf("h5_title" to "阅读公文", "linker" to linker)
                    val intent = Intent(activity ?: throw NullPointerException(), BaseWebViewActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Kept as a field because removeObserver in onDestroy needs the exact instance passed to
     * observe.
     */
    private val autoRefreshObserver = Observer<Any> {
        refreshLayout.autoRefresh()
    }

    /**
     * Search keywords go straight to the view model, which emits a fresh result through the data
     * observer.
     */
    override fun updateKeywords(keywords: String) {
        viewModel.refresh(keywords)
    }

    /**
     * The loading state is shown first, and the next data or error emission replaces it.
     */
    override fun onReloadEvent(v: View) {
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh()
    }

    override fun initData() {
        refreshRecycler.layoutManager = LinearLayoutManager(requireContext())
        refreshRecycler.adapter = adapter

        // Casting with as Int throws if the argument is missing or is not an Int.
        val type = arguments?.get("sys_msg_type") as Int

        viewModel.data.observe(this) {
            if (it != null && it.second.isNotEmpty()) {
                if (it.first == 1) {
                    // The switch to success only happens when another state is showing, so
                    // repeated first-page results do not re-trigger it.
                    if (loaderService.currentCallback != SuccessCallback::class.java) {
                        loaderService.showSuccess()
                    }
                    if (refreshLayout.state == RefreshState.Refreshing) {
                        refreshLayout.finishRefresh()
                    }
                    adapter.clear()
                    adapter.addAll(it.second)
                } else {
                    val count = it.second.size
                    // The emitted list is treated as all pages so far. With 20 items shown, an
                    // emission of 20 ends paging, while an emission of 35 appends items 20 to 34.
                    if (count == adapter.data.size) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                        adapter.addAll(it.second.subList(adapter.data.size, it.second.size))
                    }
                }
            } else {
                // A null or empty emission shows the empty state whatever its first value is,
                // including on a load-more.
                if (refreshLayout.state == RefreshState.Refreshing) {
                    refreshLayout.finishRefresh()
                }
                loaderService.showWithConvertor(Loading.EMPTY)
            }
        }

        // The error state replaces the screen only when no list is showing. An already loaded list
        // stays visible, and only the toast reports the failure.
        viewModel.error.observe(this) {
            if (loaderService.currentCallback != SuccessCallback::class.java) {
                loaderService.showWithConvertor(Loading.ERROR)
            }
            // Stops whichever gesture is in progress, so the refresh or load-more spinner does not
            // keep running after a failure.
            if (refreshLayout.state == RefreshState.Refreshing) {
                refreshLayout.finishRefresh()
            }
            if (refreshLayout.state == RefreshState.Loading) {
                refreshLayout.finishLoadMore()
            }
            // The second value of the error pair is the toast message, and a null pair shows no
            // toast.
            it?.let {
                xtoast(it.second)
            }
        }

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                viewModel.refresh()
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                viewModel.load()
            }
        })

        // The initial fetch mirrors onReloadEvent: the loading state first, then refresh().
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh()
        // Bound to this fragment's lifecycle. Any event posted on "event_refresh" triggers the
        // refresh layout's autoRefresh.
        LiveEventBus.get<Any>("event_refresh").observe(this, autoRefreshObserver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the bus observer by the same instance registered in initData.
        LiveEventBus.get<Any>("event_refresh").removeObserver(autoRefreshObserver)
    }

    /**
     * Each tap forwards the holder's adapterPosition to listener, which the adapter uses to find
     * the clicked item.
     */
    class DocsViewHolder(itemView: View, private val listener: (Int) -> Unit) :
        DataViewHolder<DocumentMessage>(itemView), View.OnClickListener {
        private val tvMessageTitle: TextView by inject(R.id.tv_message_title)
        private val tvEmergency: TextView by inject(R.id.tv_emergency)
        private val tvTime: TextView by inject(R.id.tv_time)
        private val tvStatus: TextView by inject(R.id.tv_status)
        private val rivAvatar: RoundedImageView by inject(R.id.riv_avatar)
        private val tvContent: TextView by inject(R.id.tv_content)

        init {
            // The emergency label is hidden once per holder, and bind never shows it again.
            tvEmergency.hide()
            itemView.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        override fun bind(data: DocumentMessage, position: Int) {
            tvMessageTitle.text = "${data.name} - ${data.typename}"
            tvContent.text = "标题: ${data.title}"
            tvTime.text = "时间: ${data.date}"
            // pertype values "0" to "5" each set a status label and colour. Any other value leaves
            // the text and colour the recycled view already had.
            when (data.pertype) {
                "0" -> {
                    tvStatus.text = "未审批"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.yellow_f9b602))
                }
                "1" -> {
                    tvStatus.text = "审批"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_2e79ff))
                }
                "2" -> {
                    tvStatus.text = "拒绝"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_f54b03))
                }
                "3" -> {
                    tvStatus.text = "退回"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_f54b03))
                }
                "4" -> {
                    tvStatus.text = "等待审批"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_2e79ff))
                }
                "5" -> {
                    tvStatus.text = "结束"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.green_08b47a))
                }
            }
            // The avatar is loaded from data.pic through the shared loadAvatar extension.
            rivAvatar.loadAvatar(data.pic)
        }

        override fun onClick(v: View?) {
            listener.invoke(adapterPosition)
        }

    }

}
