/*
 * Runs a contact search screen whose edit box switches the view between a list of saved past
 * queries and a paged list of results. Submitting a query, from the action button or by tapping a
 * past entry, stores it in the persisted "search_history" set, puts the results area into a
 * loading state and passes the keywords to SearchViewModel. Results arrive through that view
 * model's data and error LiveData, which fill or extend the contact adapter and drive both the
 * pull-to-refresh layout and the LoadService status page. Each contact row can open a business
 * card or, after a confirm dialog and a CALL_PHONE permission check, dial the number and record
 * the call through the API or, when offline, in the "recent_call" set.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.ktx.PermissionHelper
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.constants.RefreshState
import com.common.refresh.layout.listener.OnLoadMoreListener
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.loadsir.core.LoadService
import com.common.widget.loadsir.core.LoadSir
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.common.widget.show
import com.common.widget.utils.KeyboardUtils
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.data.LoadingConvert
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Loading
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.SearchViewModel
import com.valmetia.gaochi.model.viewmodel.factory.MutableViewModelFactory
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.callPhone
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.contact.binder.SearchContactViewHolder
import com.valmetia.gaochi.ui.dialog.DialogFactory

class SearchActivity : BaseActivity() {

    /**
     * Labels for the action button; its current text is compared against TEXT_CANCEL to decide
     * whether a tap closes the screen or runs a search.
     */
    companion object {
        private const val TEXT_CANCEL = "取消"
        private const val TEXT_SEARCH = "搜索"
    }

    private val contactViewModel: ContactViewModel by viewModels { ViewModelFactory }
    private val permissionHelper = PermissionHelper.with(this)
    override fun getLayoutId():Int = R.layout.activity_search

    private val tvCancel: TextView by inject(R.id.tv_cancel)

    private val etSearch: EditText by inject(R.id.et_search)

    private val tvRecent: TextView by inject(R.id.tv_recent)

    private val ivDelete: ImageView by inject(R.id.iv_delete)

    private val recyclerView: RecyclerView by inject(R.id.recycler_view)
    private val refreshLayout: SmartRefreshLayout by inject(R.id.refresh_layout)

    private val refreshRecycler: RecyclerView by inject(R.id.refresh_recycler)

    private val flRoot: FrameLayout by inject(R.id.fl_root)

    private val searchViewModel: SearchViewModel by viewModels { MutableViewModelFactory }

    /**
     * Past queries are loaded once from the "search_history" store, with an empty HashSet as the
     * fallback. This same set is changed and written back on every search and every delete, so a
     * query searched twice is kept only once.
     */
    private val history = DataProvider.getStringSet("search_history", HashSet())

    /**
     * Rows of past queries. A type 0 tap reruns that query, filling the box first so the text
     * watcher switches the button to TEXT_SEARCH. Any other type deletes the entry from the set,
     * from the adapter and from the stored copy.
     */
    private val searchAdapter:SimpleRecyclerAdapter<String, SearchHistoryViewHolder> by lazy{
        SimpleRecyclerAdapter {parent, _ ->
            SearchHistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false)) { position,type ->
                if(type == 0){
                    etSearch.setText(searchAdapter.data[position])
                    search(searchAdapter.data[position])
                }else{
                    history!!.remove(searchAdapter.data[position])
                    searchAdapter.removeAt(position)
                    DataProvider.putStringSet("search_history", history!!)
                }
            }
        }
    }

    /**
     * Each result row pairs the query text with a Contact; type 0 opens the contact's card and
     * type 1 asks before calling.
     */
    private val adapter:SimpleRecyclerAdapter<Pair<String,Contact>, SearchContactViewHolder> by lazy{
        SimpleRecyclerAdapter { parent, _ ->
            SearchContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)){ position, type ->
                when(type){
                    // open the business card
                    0->{
                        // The contact is passed to BusinessCardActivity as a JSON string under the
                        // "contact" extra.
                        val bundle = bundleOf("contact" to Gson().toJson(adapter.data[position].second))
                        val intent = Intent(this@SearchActivity, BusinessCardActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    // confirm and call the contact
                    1->{
                        val contact = adapter.data[position].second
                        DialogFactory.alert().setCanceledOnTouchOutside(false)
                            .setTitle("呼叫")
                            .setContent(("${contact.position}-${contact.name} ${contact.phone}"))
                            .setNegativeButton("取消") { dialog,_ -> dialog.dismiss() }
                            .setPositiveButton("确定") { dialog,_ ->
                                if(!TextUtils.isEmpty(contact.phone)){
                                    // Dialing runs only after the permission check succeeds; a
                                    // denial or never-ask-again shows a toast instead. The dialog
                                    // is dismissed on every path, including an empty phone number.
                                    permissionHelper.check(Manifest.permission.CALL_PHONE)
                                        .onSuccess {
                                            callPhone(contact.phone)
                                            // When the network is available, the call is reported
                                            // to the server and the contact list view model is
                                            // refreshed once the request completes. When it is
                                            // not, the contact id is saved in the "recent_call"
                                            // set instead.
                                            if(NetWorkMonitorManager.isNetworkAvailable()){
                                                VoidDeferredCallback(ApiManager.api.contactRecentCall(UserLiveData.get().value!!.id,contact.id)).kromise().then{
                                                    contactViewModel.doRefresh()
                                                }
                                            }else{
                                                val set = DataProvider.getStringSet("recent_call")
                                                // A missing or empty set is replaced by a new
                                                // one-element set. Otherwise the loaded set is
                                                // extended in place and written back, so {a} becomes
                                                // {a, b}.
                                                if (set.isNullOrEmpty()) {
                                                    DataProvider.putStringSet("recent_call", setOf(contact.id))
                                                } else {
                                                    set.add(contact.id)
                                                    DataProvider.putStringSet("recent_call", set)
                                                }
                                            }
                                        }
                                        .onDenied { xtoast("请求授权失败") }
                                        .onNeverAskAgain { xtoast("请求授权失败") }
                                        .run()
                                }else{
                                    xtoast("无效电话号码")
                                }
                                dialog.dismiss() }
                            .show(supportFragmentManager, "alert")
                    }
                }
            }
        }
    }

    /**
     * Sets the base class flags withTitle and withState to false in the pre-create hook.
     */
    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = false
        withState = false
    }

    override fun onInitView() {
        super.onInitView()
    }

    override fun onInitData() {
        super.onInitData()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Text made only of whitespace counts as empty: it restores the history view and the
            // TEXT_CANCEL label and hides the clear icon.
            override fun afterTextChanged(s: Editable?) {
                s.toString().apply {
                    if(trim().isEmpty()){
                        tvCancel.text = TEXT_CANCEL
                        showRecent()
                        ivDelete.hide()
                    }else{
                        tvCancel.text = TEXT_SEARCH
                        ivDelete.show()
                    }
                }
            }

        })
        // Both branches hide the keyboard; when TEXT_SEARCH is showing, the trimmed text is
        // searched.
        tvCancel.setOnClickListener {
            if(tvCancel.text == TEXT_CANCEL){
                KeyboardUtils.hideKeyboard(this)
                finish()
            }else{
                KeyboardUtils.hideKeyboard(this)
                search(etSearch.text.toString().trim())
            }
        }

        // Clearing the box goes through the text watcher, which returns the screen to the history
        // list.
        ivDelete.setOnClickListener {
            etSearch.setText("")
            KeyboardUtils.hideKeyboard(this)
        }
        // The starting state matches an empty box, with the clear icon hidden and the history list
        // shown.
        ivDelete.hide()
        refreshRecycler.adapter = adapter
        refreshRecycler.layoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = searchAdapter
        showRecent()
        // Each emission is a pair whose second element is the full contact list; a null value or
        // an empty list shows the EMPTY page.
        searchViewModel.data.observe(this, Observer {
            if(it != null && it.second.isNotEmpty()){
                // The raw, untrimmed text in the box is paired with every contact in the emitted
                // list.
                val id = etSearch.text.toString()
                // A first value of 1 replaces the whole list and switches the loading page to
                // content if needed; any other value is treated as a further page.
                when(it.first){
                    1->{
                        if (loaderService.currentCallback != SuccessCallback::class.java) {
                            loaderService.showSuccess()
                        }
                        if(refreshLayout.state == RefreshState.Refreshing){
                            refreshLayout.finishRefresh()
                        }
                        adapter.clear()
                        adapter.addAll(it.second.map { Pair(id,it) })
                    }else->{
                            refreshLayout.finishLoadMore()
                            // The emitted list is expected to hold all results so far, with the
                            // adapter's rows as its prefix, so only the tail is appended. With 20
                            // rows shown and 35 emitted, items 20 to 34 are added.
                            adapter.addAll(it.second.subList(adapter.data.size,it.second.size).map { Pair(id,it) })
                        }
                }
            }else{
                if(refreshLayout.state == RefreshState.Refreshing){
                    refreshLayout.finishRefresh()
                }
                loaderService.showWithConvertor(Loading.EMPTY)
            }
        })

        searchViewModel.error.observe(this, Observer {
            // The ERROR page replaces only a non-content state, so rows already shown stay
            // visible. Any running refresh or load-more is then ended, and the message in the
            // second element is toasted.
            if (loaderService.currentCallback != SuccessCallback::class.java) {
                loaderService.showWithConvertor(Loading.ERROR)
            }
            if(refreshLayout.state == RefreshState.Refreshing){
                refreshLayout.finishRefresh()
            }
            if(refreshLayout.state == RefreshState.Loading){
                refreshLayout.finishLoadMore()
            }
            it?.apply {
                xtoast(it.second)
            }
        })
        // Pulling down reruns the current query through refresh; pulling up asks for the next page
        // through load.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                searchViewModel.refresh()
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                searchViewModel.load()
            }
        })
    }

    /**
     * Switches to the history view: it reloads past queries from the in-memory set, resets the
     * search view model and empties the results so that a later search starts clean.
     */
    private fun showRecent(){
        tvRecent.show()
        recyclerView.show()
        searchAdapter.clear()
        searchAdapter.addAll(history!!.toList())
        searchViewModel.reset()
        adapter.clear()
        flRoot.hide()
    }

    /**
     * A retry from the status page shows loading again and refreshes the current query.
     */
    private fun onReloadEvent(v: View) {
        loaderService.showWithConvertor(Loading.LOADING)
        searchViewModel.refresh()
    }

    /**
     * Records the query before searching, then shows the loading page and hands the keywords to
     * the view model. The results area then replaces the history view.
     */
    private fun search(id:String){
        history!!.add(id)
        DataProvider.putStringSet("search_history", history)
        loaderService.showWithConvertor(Loading.LOADING)
        searchViewModel.setKeywords(id)
        flRoot.show()
        recyclerView.hide()
        tvRecent.hide()
    }

    /**
     * Created on first use and registered on refreshLayout with LoadingConvert, so the status
     * pages cover the results area. Its reload callback routes to onReloadEvent.
     */
    private val loaderService: LoadService<Loading> by lazy {
        LoadSir.getDefault().register(refreshLayout, object : Callback.OnReloadListener {
            override fun onReload(v: View) {
                onReloadEvent(v)
            }
        }, LoadingConvert.instance)
    }

    /**
     * The results are forwarded so that the helper's pending check can run its onSuccess or denial
     * handlers.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * Releases the permission helper's subscription when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        permissionHelper.unsubscribe()
    }
}
