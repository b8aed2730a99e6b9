/*
 * Edits the current user's name. The title bar's right-hand action submits the edit, and the field
 * starts with the name held in UserLiveData. updateUsername checks the input, sends it to the API
 * and, on success, writes the new name back into the shared user object and local store before
 * finishing with RESULT_OK.
 */
package com.valmetia.gaochi.ui.mine

import android.app.Activity
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.xtoast
import org.jetbrains.anko.textColor

class ModifyUsernameActivity : BaseActivity() {
    private val etUsername: TextView by inject(R.id.et_username)
    /**
     * This is the same shared instance the submit handler later updates.
     */
    private val userLiveData = UserLiveData.get()

    override fun getLayoutId() = R.layout.activity_modify_username

    override fun onInitView() {
        super.onInitView()
        backTitle("修改姓名")

        mTitle!!.rightText.run {
            text = "完成"
            textColor = ContextCompat.getColor(this@ModifyUsernameActivity, R.color.blue_2e79ff)
            setOnClickListener { updateUsername() }
        }

        etUsername.text = userLiveData.value!!.name
    }

    /**
     * Empty input shows a toast and keeps the screen open, and a name equal to the current one
     * closes it without a request. Any other name is uploaded behind the loading dialog.
     */
    private fun updateUsername() {
        val username = etUsername.text.toString().trim()

        if (username.isEmpty()) {
            xtoast("请输入姓名")
            return
        }

        if (username == userLiveData.value!!.name) {
            finish()
            return
        }

        loading.show("信息上传中...")

        // On success the User object held by the live data is changed in place and then saved with
        // updateLocal. On failure the toast shows the message in it.second, and the screen stays
        // open for another try.
        VoidDeferredCallback(ApiManager.api.updateUsername(UserLiveData.get().value!!.id, username))
            .kromise()
            .then {
                loading.dismiss()

                userLiveData.value!!.name = username
                userLiveData.updateLocal()

                xtoast("修改成功")

                setResult(Activity.RESULT_OK)
                finish()
            }.fail {
                xtoast(it.second)
                loading.dismiss()
            }
    }
}
