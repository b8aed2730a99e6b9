/*
 * Binds the create-meeting form, keeping the create button disabled until the subject field holds
 * non-blank text; the password field has no effect on that state.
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
 * 创建会议
 */
class CreateVideoMeetingBinder(itemView: View) : DialViewModel(itemView) {
    val etMeetingSubject by inject<EditText>(R.id.et_meeting_subject)
    val etMeetingPassword by inject<EditText>(R.id.et_meeting_password)
    val btnCreate by inject<Button>(R.id.btn_create)

    init {

        // Starts disabled, because the watcher only fires on later edits.
        btnCreate.isEnabled = false
        etMeetingSubject.addTextChangedListener(DefaultTextWatcher(null, null, object : AfterTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Text is trimmed before checking, so "  " leaves the button disabled and " a "
                // enables it.
                btnCreate.isEnabled = s.toString().trim().isNotEmpty()
            }
        }))



    }
}
