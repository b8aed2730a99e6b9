package com.valmetia.gaochi.ui.message.system

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.common.ktx.dateFormat
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.constants.RefreshState
import com.common.refresh.layout.listener.OnLoadMoreListener
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.recycler.DataViewHolder
import com.common.widget.show
import com.jeremyliao.liveeventbus.LiveEventBus
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.ServerConfig
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.SysMsg
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.SysMsgViewModel
import com.valmetia.gaochi.model.viewmodel.factory.MutableViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.base.BaseListFragment
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.web.FileReaderActivity
import com.valmetia.gaochi.ui.xtoast
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

/**
 * Shows one tab of system messages in a pull-to-refresh list. SysMsgViewModel delivers results as
 * a pair of page number and accumulated list, and the observer in initData uses that pair to
 * decide whether to replace or append rows. It casts its host to SysMsgActivity to update tab
 * counts, so any other host activity makes that cast throw.
 */
class SysMsgFragment : BaseListFragment() {

    /**
     * Message type this tab is filtered by. It is read from the "sys_msg_type" argument in
     * initData and changed by setType. When it is 0, autoRefreshObserver treats the tab as
     * matching every posted type.
     */
    private var type: Int = 0

    /**
     * The adapter is lazy so that the click lambda can refer to the adapter itself. The lambda
     * looks up the clicked row in adapter.data by the position the view holder reports.
     */
    private val adapter: DataRecyclerAdapter<SysMsg, SysMsgViewHolder> by lazy {
        DataRecyclerAdapter<SysMsg, SysMsgViewHolder>(
            R.layout.item_sys_msg
        ) {
            // Clicks are routed by row type. Type 10 opens a file preview and marks the rule read.
            // Types 8, 7, 6, 1 and 11 open a detail web page with a fixed title. Type 4 chooses a
            // page by its approval flag. Any other type opens nothing but still goes through the
            // unread check below.
            SysMsgViewHolder(it) { index ->
                when (adapter.data[index].type) {
                    10 -> {
                        // The preview URL is the server base URL, then a slash, then the row's
                        // annex path, so the annex must be a relative path without a leading
                        // slash.
                        val bundle = bundleOf(
                            "preview_url" to ServerConfig.baseUrl + "/" + adapter.data[index].annex,
                            "h5_title" to adapter.data[index].message_title
                        )
                        // readRule is called right after the activity start is requested, and it
                        // does not wait for the preview to be viewed.
                        startWithBundle<FileReaderActivity>(bundle)
                        //已读规章制度
                        readRule(adapter.data[index].data_id)
                    }
                    8 -> startWithBundle<BaseWebViewActivity>(
                        H5PageLinkerManager.getDetailLinkerBundle(
                            "党建工作",
                            adapter.data[index].data_id
                        )
                    )

                    7 -> startWithBundle<BaseWebViewActivity>(
                        H5PageLinkerManager.getDetailLinkerBundle(
                            "详情",
                            adapter.data[index].data_id
                        )
                    )
                    6 -> startWithBundle<BaseWebViewActivity>(
                        H5PageLinkerManager.getDetailLinkerBundle(
                            "通知详情",
                            adapter.data[index].data_id
                        )
                    )
                    4 -> {
                        // An approval of 1 opens the meeting approval page. Any other value,
                        // including 0, opens the meeting detail page.
                        when (adapter.data[index].approval) {
                            1 -> startWithBundle<BaseWebViewActivity>(
                                H5PageLinkerManager.getDetailLinkerBundle(
                                    "会议审批",
                                    adapter.data[index].data_id
                                )
                            )
                            else -> startWithBundle<BaseWebViewActivity>(
                                H5PageLinkerManager.getDetailLinkerBundle(
                                    " 会议详情 ",
                                    adapter.data[index].data_id
                                )
                            )
                        }
                    }
                    1 -> startWithBundle<BaseWebViewActivity>(
                        H5PageLinkerManager.getDetailLinkerBundle(
                            "派车详情",
                            adapter.data[index].data_id
                        )
                    )
                    11 -> startWithBundle<BaseWebViewActivity>(
                        H5PageLinkerManager.getDetailLinkerBundle(
                            "工资条",
                            adapter.data[index].data_id
                        )
                    )
                }
                // is_status 2 marks an unread row, which bind shows as a red dot. Two seconds
                // later the row type is posted to the typed event, so matching tabs auto-refresh.
                // A plain object is also posted under the same key for observers registered
                // without a type.
                if (adapter.data[index].is_status == 2) {
                    LiveEventBus.get("event_refresh", Int::class.java)
                        .postDelay(adapter.data[index].type, 2000)
                    LiveEventBus.get<Any>("event_refresh").postDelay(Any(), 2000)
                }
            }
        }
    }

    // Opens activity T with the given extras
    private inline fun <reified T : Activity> startWithBundle(bundle: Bundle) {
        // activity!! throws if the fragment is not attached when a row is clicked.
        val intent = Intent(activity!!, T::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Reports the rule with this id as read for the current user. UserLiveData must hold a user,
     * because value!! throws otherwise. The result handler is empty, so neither success nor
     * failure changes this screen.
     */
    private fun readRule(id: String) {
        DeferredCallback(
            ApiManager.api.readRule(
                UserLiveData.get().value!!.id,
                id
            )
        ).kromise().then { }
    }

    /**
     * viewModels scopes the model to this fragment, so each tab fragment keeps its own paging
     * state.
     */
    private val viewModel by viewModels<SysMsgViewModel> { MutableViewModelFactory }

    /**
     * Retry from the loader's error or empty view: shows the loading state again and reloads the
     * first page for the current type.
     */
    override fun onReloadEvent(v: View) {
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh(type)
    }

    /**
     * Sets up the list, observers and listeners first, then shows loading and starts the first
     * refresh at the end.
     */
    override fun initData() {
        refreshRecycler.layoutManager = LinearLayoutManager(requireContext())
        refreshRecycler.adapter = adapter
        refreshRecycler.backgroundColor = ContextCompat.getColor(
            requireContext(), R.color.gray_f6f6f6
        )

        // Throws if the argument is missing or not an Int, so every creator of this fragment must
        // supply "sys_msg_type".
        type = arguments?.get("sys_msg_type") as Int

        viewModel.data.observe(this, Observer {
            // A null result or an empty list shows the empty view whatever the page is, and a
            // running pull-to-refresh is closed. A pending load-more is not finished on this path.
            if (it == null || it.second.isEmpty()) {
                loaderService.showWithConvertor(Loading.EMPTY)
                if (refreshLayout.state == RefreshState.Refreshing) {
                    refreshLayout.finishRefresh()
                }
            } else {
                // Page 1 replaces all rows. For example, a refresh that returns 20 items clears
                // the adapter and adds those 20.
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
                    // For later pages, the second value holds the whole list so far. If its size
                    // equals the number of rows shown, nothing new arrived and load-more ends with
                    // no more data. Otherwise only the tail is appended: with 20 shown and 35
                    // received, items at indices 20 to 34 are added.
                    if (it.second.size == adapter.data.size) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                        adapter.addAll(it.second.subList(adapter.data.size, it.second.size))
                    }
                }
            }
        })
        // If content is already shown, an error leaves the list in place instead of showing the
        // error view. It closes whichever refresh or load-more is running and toasts the pair's
        // second value when the pair is not null.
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
            if (null != it) {
                it.second.xtoast()
            }
        })
        // Passes the message count to the host activity's tab. The cast throws under any host
        // other than SysMsgActivity.
        viewModel.msgCount.observe(this, Observer {
            val activity = requireActivity() as SysMsgActivity
            activity.updateTab(it)
        })

        // Pull-to-refresh reloads the first page for the current type. Load-more asks the model
        // for the next page without passing a type.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                viewModel.refresh(type)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                viewModel.load()
            }
        })
        loaderService.showWithConvertor(Loading.LOADING)
        viewModel.refresh(type)
        // Subscribes with this fragment as lifecycle owner. onDestroy also removes the observer
        // explicitly.
        LiveEventBus.get("event_refresh", Int::class.java)
            .observe(this, autoRefreshObserver)
    }

    /**
     * Reacts to a type posted after a click on an unread row. A tab of type 0 refreshes on any
     * post, while a tab of type 4 refreshes only when 4 is posted.
     */
    private val autoRefreshObserver = Observer<Int> {
        if (type != 0 && type != it) {
            return@Observer
        }
        refreshLayout.autoRefresh()
    }

    /**
     * Unregisters the bus observer so that later posts no longer reach this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        LiveEventBus.get("event_refresh", Int::class.java)
            .removeObserver(autoRefreshObserver)
    }

    /**
     * Changes the filter and starts a refresh. refreshLayout is used directly, so call this only
     * after the fragment's view exists.
     */
    fun setType(type: Int) {
        this.type = type
        refreshLayout.autoRefresh()
    }

    /**
     * Row holder for one message. A click on the whole row reports its position to the lambda the
     * adapter passes in.
     */
    class SysMsgViewHolder(
        itemView: View,
        private val listener: (Int) -> Unit,
    ) : DataViewHolder<SysMsg>(itemView), View.OnClickListener {

        private val ivMessageIcon: ImageView by inject(R.id.iv_message_icon)
        private val vRedDot: View by inject(R.id.v_red_dot)
        private val tvMessageType: TextView by inject(R.id.tv_message_type)
        private val tvMessageTitle: TextView by inject(R.id.tv_message_title)
        private val tvMessageContent: TextView by inject(R.id.tv_message_content)
        private val tvTime: TextView by inject(R.id.tv_time)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Passes the holder's current adapter position, which the fragment's lambda uses as the
         * index into adapter.data.
         */
        override fun onClick(v: View?) = listener.invoke(adapterPosition)

        override fun bind(data: SysMsg, position: Int) {
            // Types not listed here clear the icon and label, so a recycled view keeps none of its
            // previous row's.
            when (data.type) {
                //派车
                1 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_cars)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.blue_2e79ff)
                    tvMessageType.text = "用车管理"
                }
                //会议
                4 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_meeting_msg)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.yellow_f5a703)
                    tvMessageType.text = "会议"
                }
                //通知
                6 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_notice_msg)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.red_f54b03)
                    tvMessageType.text = "通知"
                }
                //新闻
                7 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_news_message)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.yellow_f5a703)
                    tvMessageType.text = "公司新闻"
                }
                //党建
                8 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_party_message)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.red_f54b03)
                    tvMessageType.text = "党建工作"
                }
                //规章制度
                10 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_system_message)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.green_57CC95)
                    tvMessageType.text = "规章制度"
                }
                //工资条
                11 -> {
                    ivMessageIcon.setImageResource(R.mipmap.icon_salary)
                    tvMessageType.textColor =
                        ContextCompat.getColor(itemView.context, R.color.green_57CC95)
                    tvMessageType.text = "工资条"
                }
                else -> {
                    ivMessageIcon.setImageDrawable(null)
                    tvMessageType.text = ""
                }
            }
            // Only types 1, 4 and 10 use message_title as the row title. Every other type shows
            // message_content there, and the separate content view is always hidden below.
            when (data.type) {
                //派车
                1 -> tvMessageTitle.text = data.message_title
                //会议
                4 -> tvMessageTitle.text = data.message_title
                //规章制度
                10 -> tvMessageTitle.text = data.message_title
                else -> tvMessageTitle.text = data.message_content
            }
            tvMessageContent.hide()
            // create_time is shown through the dateFormat extension.
            tvTime.text = data.create_time.dateFormat()
            // Both branches are needed because holders are recycled: without the hide, a read row
            // could keep the red dot of an earlier unread one.
            if (data.is_status == 2) {
                vRedDot.show()
            } else {
                vRedDot.hide()
            }
        }

    }

}
