/*
 * Shows notices of one system message type, read from the "sys_msg_type" argument, in a
 * pull-to-refresh list that can load more and can be filtered by search keywords. initData sets up
 * the recycler and picks the typed state view model. It then connects that model's data, error and
 * count streams to the adapter, the refresh layout and the loader pages, and starts the first
 * refresh. Tapping a row opens the notice's detail page in a web activity. Type-1 taps also post
 * "event_refresh", which this fragment handles by auto-refreshing. viewModel is lateinit, so
 * updateKeywords and onReloadEvent depend on initData having run first.
 */
package com.valmetia.gaochi.ui.message

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.common.refresh.layout.constants.RefreshState
import com.common.widget.components.inject
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.recycler.DataViewHolder
import com.jeremyliao.liveeventbus.LiveEventBus
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.NoticeMessage
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.NoticeViewModel
import com.valmetia.gaochi.model.viewmodel.factory.MutableViewModelFactory
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

class CompanyMessageFragment : SearchableFragment() {

  /**
   * Assigned only in initData, from noticeViewModel.getViewModel(sysMsgType, 4).
   */
  private lateinit var viewModel: NoticeViewModel.NoticeStateViewModel

  internal val adapter: DataRecyclerAdapter<NoticeMessage, CompanyMessageViewHolder> by lazy {
    DataRecyclerAdapter<NoticeMessage, CompanyMessageViewHolder>(R.layout.item_company_notice) { view ->
      CompanyMessageViewHolder(view) {
        // The position comes from the clicked holder and indexes the adapter's current data to
        // find the notice id.
        val linkerBundle = H5PageLinkerManager.getDetailLinkerBundle("通知详情", adapter.data[it].id)
        startActivity(
          Intent(activity!!, BaseWebViewActivity::class.java)
            .putExtras(linkerBundle)
        )
        // Opening a type-1 notice changes its read state, so ask the list to refresh
        val sysMsgType = arguments?.get("sys_msg_type") as Int
        if (sysMsgType == 1) LiveEventBus.get<Any>("event_refresh").post(Any())
      }
    }
  }

  private val noticeViewModel: NoticeViewModel by viewModels(
    factoryProducer = { MutableViewModelFactory }
  )

  override fun updateKeywords(keywords: String) {
    viewModel.refresh(keywords)
  }

  override fun onReloadEvent(v: View) {
    loaderService.showWithConvertor(Loading.LOADING)
    viewModel.refresh()
  }

  override fun initData() {
    refreshRecycler.layoutManager = LinearLayoutManager(requireContext())
    refreshRecycler.adapter = adapter
    val sysMsgType = arguments?.get("sys_msg_type") as Int
    viewModel = noticeViewModel.getViewModel(sysMsgType, 4)
    viewModel.data.observe(this) {
      // The first pair value selects the branch: 1 replaces the whole list, while any other value
      // means second holds the accumulated list, so only its new tail is appended.
      if (it != null && it.second.isNotEmpty()) {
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
          // Example: with 20 rows shown and a 30-item list, rows 20 to 29 are appended. A list
          // that is still 20 long ends loading with no more data.
          if (it.second.size == adapter.data.size) {
            refreshLayout.finishLoadMoreWithNoMoreData()
          } else {
            refreshLayout.finishLoadMore()
            adapter.addAll(it.second.subList(adapter.data.size, it.second.size))
          }
        }
      } else {
        if (refreshLayout.state == RefreshState.Refreshing) {
          refreshLayout.finishRefresh()
        }
        loaderService.showWithConvertor(Loading.EMPTY)
      }
    }
    viewModel.error.observe(this) {
      // The error page replaces content only while success is not already showing, so a loaded
      // list stays visible and only the toast appears.
      if (loaderService.currentCallback != SuccessCallback::class.java) {
        loaderService.showWithConvertor(Loading.ERROR)
      }
      if (refreshLayout.state == RefreshState.Refreshing) {
        refreshLayout.finishRefresh()
      }
      if (refreshLayout.state == RefreshState.Loading) {
        refreshLayout.finishLoadMore()
      }
      it?.let { data ->
        xtoast(data.second)
      }
    }
    viewModel.numData.observe(this) {
      // The host must be ReadableMessageActivity. The count goes to tab 0 for type 1 and to tab 1
      // for every other type.
      val activity = activity as ReadableMessageActivity
      activity.updateTab(it, if (sysMsgType == 1) 0 else 1)
    }
    refreshLayout.setOnRefreshListener { viewModel.refresh() }
    refreshLayout.setOnLoadMoreListener { viewModel.load() }
    loaderService.showWithConvertor(Loading.LOADING)
    viewModel.refresh()

    // Any post to this shared event, including one from a type-1 tap here, triggers an
    // auto-refresh of this list.
    LiveEventBus.get<Any>("event_refresh").observe(this, autoRefreshObserver)
  }

  /**
   * This property initializer runs when the fragment is constructed, so the observer already
   * exists by the time initData registers it.
   */
  private val autoRefreshObserver = Observer<Any> {
    refreshLayout.autoRefresh()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Removes the observer that initData registered, so a destroyed fragment no longer reacts to
    // refresh events.
    LiveEventBus.get<Any>("event_refresh").removeObserver(autoRefreshObserver)
  }

  class CompanyMessageViewHolder(
    itemView: View,
    private val listener: (Int) -> Unit
  ) : DataViewHolder<NoticeMessage>(itemView) {

    private val tvMessageContent: TextView by inject(R.id.tv_message_content)
    private val tvUsername: TextView by inject(R.id.tv_username)
    private val tvTime: TextView by inject(R.id.tv_time)

    init {
      itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
      listener.invoke(adapterPosition)
    }

    override fun bind(data: NoticeMessage, position: Int) {
      tvMessageContent.text = data.title
      tvUsername.text = data.name
      tvTime.text = data.date
    }
  }
}
