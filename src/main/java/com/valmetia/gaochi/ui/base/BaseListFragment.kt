/*
 * Base fragment for list screens. It inflates one shared layout that holds a refresh layout, a
 * header, a recycler view and a footer, and it exposes those views to subclasses. A load-state
 * service wraps the refresh layout, and every reload request from that service goes to the
 * subclass's onReloadEvent.
 */
package com.valmetia.gaochi.ui.base

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.footer.ClassicsFooter
import com.common.refresh.layout.header.MaterialHeader
import com.common.widget.components.inject
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.core.LoadService
import com.common.widget.loadsir.core.LoadSir
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.data.LoadingConvert
import com.valmetia.gaochi.model.Loading

abstract class BaseListFragment : BaseFragment() {

    protected val flRoot: FrameLayout by inject(R.id.fl_root)
    protected val refreshLayout: SmartRefreshLayout by inject(R.id.refresh_layout)
    protected val refreshHeader: MaterialHeader by inject(R.id.refresh_header)
    protected val refreshRecycler: RecyclerView by inject(R.id.refresh_recycler)
    protected val refreshFooter: ClassicsFooter by inject(R.id.refresh_footer)

    /**
     * The service is built on first read, not when the fragment is constructed, because
     * registering it needs refreshLayout.
     */
    protected val loaderService: LoadService<Loading> by lazy {
        LoadSir.getDefault().register(refreshLayout, object : Callback.OnReloadListener {
            override fun onReload(v: View) {
                onReloadEvent(v)
            }
        }, LoadingConvert.instance)
    }

    /**
     * Subclasses restart their loading here when the user asks the load-state view to retry.
     */
    abstract fun onReloadEvent(view: View)

    override fun getLayoutId(): Int  = R.layout.layout_common_pager_view
}
