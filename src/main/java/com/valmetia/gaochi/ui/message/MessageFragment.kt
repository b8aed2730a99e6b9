/*
 * Shows the latest notice of each kind in a pull-to-refresh list and opens a different screen when
 * one is tapped, chosen by the notice's type. The view model is asked to refresh on every resume,
 * on pull-to-refresh and on reload from the status view. Its notice LiveData feeds the adapter,
 * and its error LiveData drives a toast and a status page. A LoadService wrapped around the
 * multi-status view switches between the loading, content, empty and error pages, and both
 * observers end any running refresh animation. initData reads the injected views and wires both
 * observers, so it needs the fragment's view to exist.
 */
package com.valmetia.gaochi.ui.message

import android.content.Intent
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.constants.RefreshState
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.loadsir.core.LoadService
import com.common.widget.loadsir.core.LoadSir
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.state.MultipleStatusView
import com.google.android.material.appbar.AppBarLayout
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.data.LoadingConvert
import com.valmetia.gaochi.model.LastNotice
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.NewsBaseInfo
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.MessageViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.message.binder.LatestMessageViewHolder
import com.valmetia.gaochi.ui.message.system.SysMsgActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

class MessageFragment : BaseFragment() {

    private val llCommonMessage: LinearLayout by inject(R.id.ll_common_message)
    private val recyclerView: RecyclerView by inject(R.id.refresh_recycler)
    private val refreshLayout: SmartRefreshLayout by inject(R.id.refresh_layout)
    private var data: NewsBaseInfo? = null
    /**
     * Scoped to this fragment and built by ViewModelFactory, so the refresh calls and the
     * observers all use one instance.
     */
    private val messageViewModel: MessageViewModel by viewModels {
        ViewModelFactory
    }

    /**
     * Lazy so the click lambda can refer to the adapter itself. The holder reports only a
     * position, and the notice is read from adapter.data when the tap happens, so that position
     * has to match the current list.
     */
    private val adapter: DataRecyclerAdapter<LastNotice, LatestMessageViewHolder> by lazy {
        DataRecyclerAdapter<LastNotice, LatestMessageViewHolder>(
            R.layout.item_message
        ) { view ->
            LatestMessageViewHolder(view) { index ->
                val notice = adapter.data[index]
                // Types 2, 3 and 4 open ReadableMessageActivity with page_type equal to the type
                // minus one (type 3 gives page_type 2), plus the notice's unread count (notnum)
                // and read count (num). A type not listed here does nothing on tap.
                when (notice.type) {
                    -1 -> {
                        //系统消息
                        startActivity(Intent(activity!!, SysMsgActivity::class.java))
                    }
                    1 -> {
                        // Web targets get their extras from H5PageLinkerManager. Types 1 and 5
                        // pass the notice id to build a detail link, while types 7 and 9 pass only
                        // a title to getLinkerBundle.
                        val info = H5PageLinkerManager.getDetailLinkerBundle("详情", notice.id)
                        val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                        intent.putExtras(info)
                        startActivity(intent)
                    }
                    2 -> {
                        val bundle = bundleOf("page_type" to 1, "unread_count" to notice.notnum, "read_count" to notice.num)
                        val intent = Intent(activity!!, ReadableMessageActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    3 -> {
                        val bundle = bundleOf("page_type" to 2, "unread_count" to notice.notnum, "read_count" to notice.num)
                        val intent = Intent(activity!!, ReadableMessageActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    4 -> {
                        val bundle = bundleOf("page_type" to 3, "unread_count" to notice.notnum, "read_count" to notice.num)
                        val intent = Intent(activity!!, ReadableMessageActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    5 -> {
                        //党建工作
                        val info = H5PageLinkerManager.getDetailLinkerBundle("党建工作", notice.id)
                        val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                        intent.putExtras(info)
                        startActivity(intent)
                    }
                    6 -> {
                        //会议消息
                        startActivity(Intent(activity!!, MeetingMessageActivity::class.java))
                    }
                    7 -> {
                        //规章制度
                        val info = H5PageLinkerManager.getLinkerBundle("规章制度")
                        val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                        intent.putExtras(info)
                        startActivity(intent)
                    }
                    8 -> {
                        //宣告
                        val bundle = bundleOf("sys_msg_type" to "proclamation")
                        // Unlike the other branches, this one opens SystemMessageActivity with a
                        // fixed sys_msg_type string and no notice fields.
                        val intent = Intent(activity!!, SystemMessageActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    9 -> {
                        //投票
                        val info = H5PageLinkerManager.getLinkerBundle("投票")
                        val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                        intent.putExtras(info)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun initData() {
        // Load-more is off because each refresh delivers the whole list, which is merged in the
        // notice observer below.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                messageViewModel.refresh()
            }
        })
        val layoutManager = LinearLayoutManager(activity!!)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Sets the header's scroll flags once, during setup. A flag of 0 keeps the common-message
        // header fixed, and SCROLL_FLAG_SCROLL lets it scroll off with the list. Later data
        // changes do not re-run this check.
        if (layoutManager.findLastVisibleItemPosition() <= adapter.data.size) {
            val params: AppBarLayout.LayoutParams =
                llCommonMessage.layoutParams as AppBarLayout.LayoutParams
            params.scrollFlags = 0
        } else {
            val params: AppBarLayout.LayoutParams =
                llCommonMessage.layoutParams as AppBarLayout.LayoutParams
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        }
        // Only notices of type 2, 3 and -1 are shown in the list
        messageViewModel.getLastNotice().observeForever(object : Observer<List<LastNotice>> {
            override fun onChanged(t: List<LastNotice>?) {
                if (!t.isNullOrEmpty()) {
                    // Switches to the content page only when another page is showing, so repeated
                    // refreshes do not call showSuccess again.
                    if (loaderService.currentCallback != SuccessCallback::class.java) {
                        loaderService.showSuccess()
                    }
                    val apply = t.filter { n -> n.type == 2 || n.type == 3 || n.type == -1 }
                    if (apply.isNotEmpty()) {
                        // The first load adds the filtered list as-is. Later loads first remove
                        // rows whose type is absent from the new list, then overwrite rows by
                        // position and append the rest. Example: the adapter holds types [2, -1]
                        // and the new list has [3, 2]. Row -1 is removed, leaving [2]. Index 0 is
                        // replaced by 3, and 2 is appended, giving [3, 2].
                        if (adapter.data.isEmpty()) {
                            adapter.addAll(apply)
                        } else {
                            //过滤无效数据
                            val filterNotice =
                                adapter.data.filterNot { n -> apply.any { n.type == it.type } }
                            if (filterNotice.isNotEmpty()) {
                                filterNotice.forEach {
                                    adapter.remove(it)
                                }
                            }
                            apply.forEachIndexed { index, notice ->
                                if (adapter.data.size > index) {
                                    adapter.replace(notice, index)
                                } else {
                                    adapter.add(notice)
                                }
                            }
                        }
                    } else {
                        // A list whose notices are all filtered out counts as empty: the rows are
                        // cleared and the empty-message page is shown.
                        adapter.clear()
                        loaderService.showWithConvertor(Loading.EMPTY_MESSAGE)
                    }
                } else {
                    // A null or empty result is handled the same way as a fully filtered one.
                    adapter.clear()
                    loaderService.showWithConvertor(Loading.EMPTY_MESSAGE)
                }
                // Stops the header animation only when a pull-to-refresh is in progress. Refreshes
                // started by onResume or onReloadEvent do not put the layout in that state.
                if (refreshLayout.getState() === RefreshState.Refreshing) {
                    refreshLayout.finishRefresh()
                }
            }
        })

        //错误信息
        messageViewModel.error.observeForever(object : Observer<Pair<String, String>> {
            override fun onChanged(t: Pair<String, String>?) {
                // When t is null, the toast and the page switch are skipped, but the refresh state
                // is still checked below.
                t?.let {
                    // The message text is toasted for every error, and the code in first only
                    // picks the page. "1000" shows the error page, and "1001" and "1002" both show
                    // the timeout page. Any other code leaves the current page unchanged.
                    xtoast(t.second)
                    when (t.first) {
                        "1000" -> {
                            loaderService.showWithConvertor(Loading.ERROR)
                        }
                        "1001" -> {
                            loaderService.showWithConvertor(Loading.TIMEOUT)
                        }
                        "1002" -> {
                            loaderService.showWithConvertor(Loading.TIMEOUT)
                        }
                        else -> {
                        }
                    }
                }
                if (refreshLayout.getState() === RefreshState.Refreshing) {
                    refreshLayout.finishRefresh()
                }
            }
        })

    }

    //消息刷新事件
    private val autoRefreshObserver = object : Observer<Any> {
        // Starts a refresh through the refresh layout rather than calling the view model directly,
        // so the layout's own refresh state and header are used.
        override fun onChanged(t: Any?) {
            refreshLayout.autoRefresh()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_message
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to this screen, not only on the first display.
        messageViewModel.refresh()
    }

    /************************以下视图状态处理************************ */
    private val multiStateView: MultipleStatusView by inject(R.id.multi_status)
    /**
     * Created on first access, from inside the observers or from onReloadEvent.
     * LoadingConvert.instance maps each Loading value to the page to show, and the reload listener
     * calls onReloadEvent.
     */
    private val loaderService: LoadService<Loading> by lazy {
        LoadSir.getDefault().register(
            multiStateView,
            Callback.OnReloadListener { onReloadEvent() },
            LoadingConvert.instance
        )
    }

    /**
     * Shows the loading page first, then refreshes. The notice observer or the error observer
     * replaces that page when a result arrives.
     */
    private fun onReloadEvent() {
        loaderService.showWithConvertor(Loading.LOADING)
        messageViewModel.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
