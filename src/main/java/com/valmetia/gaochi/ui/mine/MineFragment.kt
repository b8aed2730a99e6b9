/*
 * Builds the profile tab from a layout with function-menu rows, list rows and a user card.
 * initData gives each row a click action that opens a screen, mostly BaseWebViewActivity fed with
 * an H5 link bundle looked up by a label string. It then fills the card from UserLiveData and
 * hides the salary row. The card binder is created lazily, so it must first be touched after the
 * fragment's view exists; initData meets this. The card is bound once from the current user value
 * and bound again on each later non-null emission.
 */
package com.valmetia.gaochi.ui.mine

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import com.common.widget.hide
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.FunctionMenuModel
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.ui.binder.FunctionMenuBinder
import com.valmetia.gaochi.ui.web.BaseWebViewActivity

class MineFragment : BaseFragment() {
    /**
     * The binder is built on first access around the item_user_info view, and tapping the whole
     * card opens BaseInfoSettingsActivity.
     */
    private val userInfoCardBinder by lazy {
        UserInfoCardBinder(view?.findViewById<View>(R.id.item_user_info) as View)
            .apply {
                with(itemView) {
                    setOnClickListener {
                        startActivity(Intent(activity!!, BaseInfoSettingsActivity::class.java))
                    }
                }
            }
    }

    /**
     * Each FunctionMenuBinder takes its row view and a click lambda; bind then supplies the label
     * and icon shown on the row. The label passed to getLinkerBundle is the same string as the
     * row's label.
     */
    override fun initData() {
        (view?.findViewById<View>(R.id.item_knowledge_manager) as View).run {
            FunctionMenuBinder(this@run) {
                val linkerBundle = H5PageLinkerManager.getLinkerBundle("知识管理")
                startActivity(Intent(activity!!, BaseWebViewActivity::class.java).apply { putExtras(linkerBundle) })
            }.bind(FunctionMenuModel("知识管理", R.mipmap.icon_knowledge_manage))
        }
        (view?.findViewById<View>(R.id.item_library_manager) as View).run {
            FunctionMenuBinder(this@run) {
                val linkerBundle = H5PageLinkerManager.getLinkerBundle("图书管理")
                startActivity(Intent(activity!!, BaseWebViewActivity::class.java).apply { putExtras(linkerBundle) })
            }.bind(FunctionMenuModel("图书管理", R.mipmap.icon_library_manage))
        }
        (view?.findViewById<View>(R.id.item_my_info) as View).run {
            FunctionMenuBinder(this@run) {
                val linkerBundle = H5PageLinkerManager.getLinkerBundle("我的资料")
                startActivity(Intent(activity!!, BaseWebViewActivity::class.java).apply { putExtras(linkerBundle) })
            }.bind(FunctionMenuModel("我的资料", R.mipmap.icon_my_info))
        }

        // Reads the current value directly, so the card is filled right away rather than waiting
        // for the observer's first callback.
        userInfoCardBinder.bind(UserLiveData.get().value!!)

        (view?.findViewById<View>(R.id.lml_reset_pwd) as View).setOnClickListener {
            val linkerBundle = H5PageLinkerManager.getLinkerBundle("密码修改")
            startActivity(Intent(activity!!, BaseWebViewActivity::class.java).apply { putExtras(linkerBundle) })
        }
        (view?.findViewById<View>(R.id.lml_system_setting) as View).setOnClickListener {
            startActivity(Intent(activity!!, BaseInfoSettingsActivity::class.java))
        }
        (view?.findViewById<View>(R.id.lml_feedback) as View).setOnClickListener {
            startActivity(Intent(activity!!, FeedbackActivity::class.java))
        }
        (view?.findViewById<View>(R.id.lml_salary) as View).hide()

        // The fragment is the lifecycle owner, so updates arrive only while it is active, and a
        // null user is skipped, leaving the card's last data in place.
        UserLiveData.get().observe(this, Observer<User> {
            it?.let { userInfoCardBinder.bind(it) }
        })
    }

    override fun getLayoutId() = R.layout.fragment_mine
}
