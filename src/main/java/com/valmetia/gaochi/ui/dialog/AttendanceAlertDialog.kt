/*
 * Shows a fixed attendance hint layout whose only wired control, the confirm button, simply closes
 * the dialog; it reads no arguments and reports no result.
 */
package com.valmetia.gaochi.ui.dialog

import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.dialog.BaseCommonDialog
import com.valmetia.gaochi.R

class AttendanceAlertDialog : BaseCommonDialog<AttendanceAlertDialog>() {

    private val tvConfirm by inject<TextView>(R.id.btn_confirm)

    override fun getLayoutId() = R.layout.dialog_attendance_hint

    override fun onBindView(root: View) {
        super.onBindView(root)
        tvConfirm.setOnClickListener {
            dismiss()
        }
    }

}
