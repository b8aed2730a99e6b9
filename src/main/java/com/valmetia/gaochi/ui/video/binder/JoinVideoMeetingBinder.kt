/*
 * Binds the join-meeting form: the join button is enabled only while the meeting number field
 * holds non-blank text, and setMeetingData fills the number and password fields.
 */
package com.valmetia.gaochi.ui.video.binder

import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.AfterTextWatcher
import com.valmetia.gaochi.app.base.DefaultTextWatcher

/**
 * 加入会议
 */
class JoinVideoMeetingBinder(itemView: View) : DialViewModel(itemView) {
    val etMeetingNumber by inject<EditText>(R.id.et_meeting_number)
    val etCallPassword by inject<EditText>(R.id.et_call_password)
    val btnJoin by inject<Button>(R.id.btn_join)

    init {

        // Disabled initially, since the watcher reacts only to changes made after it is added.
        btnJoin.isEnabled = false
        etMeetingNumber.addTextChangedListener(DefaultTextWatcher(null, null, object : AfterTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimmed check, so a number made only of spaces keeps the button disabled.
                btnJoin.isEnabled = s.toString().trim().isNotEmpty()
            }
        }))
        btnJoin.setOnClickListener {

        }


    }

    /**
     * 设置会议数据
     *
     * @param number 会议号
     * @param password 会议密码
     */
    fun setMeetingData(number: String, password: String) {
        // Setting the number fires the watcher added in init, so a non-blank number passed here
        // enables btnJoin at once.
        etMeetingNumber.setText(number)
        etCallPassword.setText(password)
    }
}
