/*
 * Shows a two-button message dialog whose title, message and button labels come from the arguments
 * bundle, with Chinese defaults. Confirm and cancel clicks go to the positive and negative
 * listeners held by the base dialog.
 */
package com.valmetia.gaochi.ui.dialog

import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.dialog.BaseCommonDialog
import com.valmetia.gaochi.R

/**
 * 通用弹窗
 */
class AlertDialog : BaseCommonDialog<AlertDialog>() {

    private val tvTitle by inject<TextView>(R.id.tv_dialog_title)

    private val tvMsgContent by inject<TextView>(R.id.tv_msg_content)

    private val tvConfirm by inject<TextView>(R.id.tv_confirm)

    private val tvCancel by inject<TextView>(R.id.tv_cancel)

    override fun getLayoutId() = R.layout.dialog_alert

    override fun onBindView(root: View) {
        super.onBindView(root)
        // The fallback title applies only when the key is absent, because getString with a default
        // returns that default only then.
        tvTitle.text = arguments?.getString("ARG_MEG_TITLE", "提示")
        tvMsgContent.text = arguments?.getString("ARG_MSG_CONTENT", "")
        val positiveText = arguments?.getString("ARG_POSITIVE_TEXT", "")
        val negativeText = arguments?.getString("ARG_NEGATIVE_TEXT", "")
        // A missing label key also yields "", so both a missing and an empty label show the
        // built-in text.
        tvConfirm.text = if (positiveText == "") "确定" else positiveText
        tvCancel.text = if (negativeText == "") "取消" else negativeText
        // Each handler passes 0 as the button index and does not call dismiss itself.
        tvConfirm.setOnClickListener { onPositiveClickListener?.onClick(dialog, 0) }
        tvCancel.setOnClickListener { onNegativeClickListener?.onClick(dialog, 0) }
    }

}
