/*
 * Shows the app's update status and a list of released versions. At setup the update view model is
 * asked about the installed version name, and its observed result either shows the newer version
 * and reveals the download group, or shows the up-to-date hint and hides it. Pull-to-refresh and
 * the automatic refresh at start both call refresh(), which fetches the version list and replaces
 * the adapter's rows on success.
 */
package com.valmetia.gaochi.ui.about

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.api.RefreshLayout
import com.common.refresh.layout.listener.OnRefreshListener
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.Version
import com.valmetia.gaochi.model.viewmodel.UpdateViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.backTitle

class VersionActivity : BaseActivity() {

    internal val tvVersionHint by inject<TextView>(R.id.tv_version)
    internal val groupDownload by inject<Group>(R.id.group_download)
    private val refreshLayout by inject<SmartRefreshLayout>(R.id.refresh_layout)
    private val recyclerView by inject<RecyclerView>(R.id.recycler_view)
    private val updateViewModel by viewModels<UpdateViewModel> { ViewModelFactory }

    /**
     * Created lazily on first access in onInitView; each row inflates item_app_version without
     * attaching it to the parent, leaving that to the RecyclerView.
     */
    private val adapter by lazy {
        SimpleRecyclerAdapter<Version, VersionViewHolder> { parent, _ ->
            VersionViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_app_version, parent, false)
            )
        }
    }

    override fun onInitView() {
        super.onInitView()

        backTitle("示例OA")

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)


        // The observer treats a non-null result as a newer release and null as none, toggling the
        // download group to match.
        updateViewModel.getVersion(packageManager.getPackageInfo(packageName, 0).versionName)
                .observe(this, Observer {
                    if (it != null) {
                        tvVersionHint.text = "当前版本V${packageManager.getPackageInfo(packageName, 0).versionName}，最新版本V${it.version_num}"
                        groupDownload.show()

                        // The listener is replaced on every non-null emission, so the button opens
                        // the URL of the latest result.
                        findViewById<View>(R.id.btn_update).setOnClickListener { v: View? ->
                            val intent = Intent()
                            intent.action = "android.intent.action.VIEW"
                            intent.data = Uri.parse(it.version_url)
                            startActivity(intent)
                        }
                    } else {
                        tvVersionHint.text = "已是最新版本，不需更新"

                        groupDownload.hide()
                    }
                })

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refresh()
            }
        })

        // Fires the refresh listener above, so the list loads once when the screen opens without a
        // user pull.
        refreshLayout.autoRefresh()

    }

    /**
     * Both branches call finishRefresh so the spinner stops whether the request succeeds or fails;
     * on failure the previous rows stay on screen.
     */
    private fun refresh() {

        DeferredCallback(ApiManager.api.versionList("1"))
                .kromise()
                .then {
                    refreshLayout.finishRefresh()

                    // Clearing first replaces rather than appends, so repeated pulls don't
                    // duplicate rows.
                    adapter.clear()
                    adapter.addAll(it.data)

                }
                .fail {
                    refreshLayout.finishRefresh()
                }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_version
    }


}
