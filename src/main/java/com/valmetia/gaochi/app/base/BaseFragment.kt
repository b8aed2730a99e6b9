/*
 * Base fragment that inflates its layout inside a MultipleStatusView and keeps the result in root.
 * Later onCreateView calls return that same view, and initData runs only for the first created
 * view. root is assigned in onViewCreated, not in onCreateView.
 */
package com.valmetia.gaochi.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.common.ktx.isNull
import com.common.widget.state.MultipleStatusView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.widget.video.view.ViewLoadingDialog

abstract class BaseFragment : Fragment() {

    var root: View? = null
    lateinit var stateView: MultipleStatusView

    /**
     * 布局ID
     */
    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun initData()

    val loading by lazy {
        // Needs the fragment to be attached to an activity on first access.
        ViewLoadingDialog.Builder(activity!!).create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (root.isNull()) {
            // Requires a non-null container. attachToRoot is false because the fragment manager
            // attaches the view itself.
            stateView = inflater.inflate(R.layout.layout_multi_state, container!!, false) as MultipleStatusView
            stateView.setContentView(inflater.inflate(getLayoutId(), stateView as ViewGroup, true))
            stateView
        } else {
            root!!
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (view.isNull()) {
            return
        }
        // Only the first view triggers initData. Later view creations reuse root and skip it.
        if (root.isNull()) {
            root = view
            initData()
        }
    }

}
