/*
 * Base activity that builds its content view from the subclass layout, optionally placed inside a
 * title container and/or a MultipleStatusView whose retry button calls onRefresh. onCreate keeps a
 * fixed order: onPreCreate runs before super.onCreate, then the content view is set up, then the
 * status bar is styled when shouldInitImmersionBar is true, and finally onInitView and onInitData
 * run. Overrides of withTitle, withState and shouldInitImmersionBar must have their values by the
 * time onCreate reads them. Resuming clears all push notifications.
 */
package com.valmetia.gaochi.app.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import cn.jpush.android.api.JPushInterface
import com.common.ktx.Rom
import com.common.ktx.isNull
import com.common.widget.TitleLayout
import com.common.widget.bar.ImmersionBar
import com.common.widget.state.MultipleStatusView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.utils.SoftKeyboardUtil
import com.valmetia.gaochi.widget.video.view.ViewLoadingDialog

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * A result with this request code and RESULT_OK makes onActivityResult start this
         * activity's intent again.
         */
        const val REQUEST_CODE_LOGIN = 11111
    }

    var immersionBar: ImmersionBar? = null

    var mTitle: TitleLayout? = null

    open var withTitle: Boolean = true

    open var withState: Boolean = false

    /**
     * Created on first access, so activities that never show it build no dialog.
     */
    val loading by lazy {
        ViewLoadingDialog.Builder(this).create()
    }

    /**
     * Lazy, so it is inflated only when withState is true or a subclass touches it.
     */
    val stateView: MultipleStatusView by lazy {
        LayoutInflater.from(this).inflate(R.layout.layout_multi_state, null) as MultipleStatusView
    }

    /**
     * 布局ID
     */
    @LayoutRes
    abstract fun getLayoutId(): Int


    open fun onInitView() {}

    open fun onInitData() {}

    open fun onRefresh() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any content view exists, so subclasses can change
        // the flags here.
        onPreCreate()
        super.onCreate(savedInstanceState)
        when {
            withTitle -> {
                setContentView(R.layout.layout_title_container)
                when {
                    withState -> {
                        // With attachToRoot true, inflate returns stateView itself, with
                        // getLayoutId()'s views added as children.
                        stateView.setContentView(LayoutInflater.from(this).inflate(getLayoutId(), stateView as ViewGroup, true))
                        (findViewById<View>(R.id.fl_content_layout) as FrameLayout).addView(stateView)
                        stateView.setOnRetryClickListener { onRefresh() }
                    }
                    // Inflated with a null parent, so the layout root's own layout_ attributes are
                    // not applied inside fl_content_layout.
                    !withState -> {
                        (findViewById<View>(R.id.fl_content_layout) as FrameLayout).addView(LayoutInflater.from(this).inflate(getLayoutId(), null))
                    }
                }
                // layout_title_container must contain a TitleLayout with id tl_title, or this cast
                // fails.
                mTitle = findViewById<View>(R.id.tl_title) as TitleLayout
            }
            !withTitle -> {
                when {
                    withState -> {
                        stateView.setContentView(LayoutInflater.from(this).inflate(getLayoutId(), stateView as ViewGroup, true))
                        setContentView(stateView)
                        stateView.setOnRetryClickListener { onRefresh() }
                    }
                    !withState -> {
                        setContentView(getLayoutId())
                    }
                }
            }
        }
        // Created even when shouldInitImmersionBar is false, so onDestroy always has a bar to
        // release.
        immersionBar = ImmersionBar.with(this)
        if (shouldInitImmersionBar) {
            setStatusBar()
        }
        onInitView()
        onInitData()
    }

    override fun onResume() {
        super.onResume()
        JPushInterface.clearAllNotifications(this)
    }

    private fun setStatusBar() {
        //Android6.0以前且不是flyme和miui的手机设置为状态栏灰底浅色字，其余为白底黑字
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1
                && !Rom.isFlyme() && !Rom.isMiui()) {
            // immersionBar is non-null here because onCreate assigns it just before calling
            // setStatusBar.
            immersionBar!!.statusBarColor(R.color.gray_ccc, R.color.gray_ccc)
                    .fitsSystemWindows(true)
                    .statusBarDarkFont(false)
                    .init()
            return
        }
        immersionBar!!.statusBarColor(R.color.white, R.color.white)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init()
    }


    /**
     * Starts this activity's own launching intent again after a successful login. The current
     * instance is not finished here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK)
            startActivity(intent)
    }

    open fun onPreCreate() {}


    override fun onBackPressed() {
        SoftKeyboardUtil.hideSoftKeyboard(this)
        super.onBackPressed()
    }


    /**
     * 初始化沉浸式
     */
    open var shouldInitImmersionBar: Boolean = true


    override fun onDestroy() {
        super.onDestroy()
        // Set to null after destroy so the bar is not released twice.
        if (!immersionBar.isNull()) {
            immersionBar?.destroy()
            immersionBar = null
        }
    }


}
