/*
 * Runs a two-step password reset on one screen. The retrieve fragment's phone and code go to
 * loginByCaptcha, and a non-null userLiveDate value hides that fragment and shows the new-password
 * fragment. That fragment's password goes to resetPassword, which closes the activity on success
 * or shows the returned message on failure. Both fragments sit in fl_content together and are
 * switched with hide/show.
 */
package com.valmetia.gaochi.ui.login.reset

import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.FragmentFactory
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.xtoast

/**
 * 快捷登陆然后修改密码
 */
class ForgetPasswordActivity : BaseActivity() {
    private val userViewMode by viewModels<UserViewModel>{ ViewModelFactory }
    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = false
    }

    private val retrieveFragment = FragmentFactory.newInstance(RetrievePasswordFragment::class.java)
    private val newPasswordFragment = FragmentFactory.newInstance(NewPasswordFragment::class.java)

    override fun onInitView() {
        super.onInitView()
        immersionBar!!
            .fitsSystemWindows(false)
            .statusBarColor(R.color.transparent, R.color.transparent, 1F)
            .keyboardEnable(true)
            .init()
        val finish: View = findViewById(R.id.iv_finish)
        finish.setOnClickListener { onBackPressed() }
        // A null value is ignored, so only a non-null user moves the flow forward.
        userViewMode.userLiveDate.observe(this, Observer {
            if(it != null){
                supportFragmentManager.beginTransaction()
                    .hide(retrieveFragment)
                    .show(newPasswordFragment)
                    .commit()
            }
        })
        val transaction = supportFragmentManager.beginTransaction()
        // Clears fragments the manager restored into fl_content, for example after recreation, so
        // the two fresh instances are not stacked on top of old ones.
        supportFragmentManager.fragments.filter { it.id == R.id.fl_content }.forEach { transaction.remove(it) }
        transaction
            .add(R.id.fl_content, retrieveFragment)
            .add(R.id.fl_content, newPasswordFragment)
            .hide(newPasswordFragment)
            .commit()
        retrieveFragment.next = { phone, code ->
            userViewMode.loginByCaptcha(phone, code)
        }
        // Going back hides rather than removes, so the first step keeps its entered input.
        newPasswordFragment.preview = {
            supportFragmentManager.beginTransaction()
                .hide(newPasswordFragment)
                .show(retrieveFragment)
                .commit()
        }
        newPasswordFragment.confirm = { pwd ->
            userViewMode.resetPassword(pwd).then {
                xtoast("密码修改成功")
                finish()
            }.fail {
                xtoast(it.second)
            }
        }
    }

    override fun onBackPressed() {
        // Clears the stored user before leaving; the observer ignores null, so this does not swap
        // fragments.
        userViewMode.userLiveDate.postValue(null)
        super.onBackPressed()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_froget_password
    }
}
