/*
 * Shows an update prompt whose text comes from the ARG_MSG_CONTENT argument, with an update button
 * and a skip button; the skip button stays only if isForce(true) was not called before the view is
 * bound.
 */
package com.valmetia.gaochi.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.dialog.BaseCommonDialog
import com.common.widget.hide
import com.valmetia.gaochi.R

class UpdateDialog : BaseCommonDialog<UpdateDialog>() {

  private var forceUpdate : Boolean = false
  private val tvUpdateHint: TextView by inject(R.id.tv_update_hint)
  private val btnUpdate: Button by inject(R.id.btn_update)
  private val btnSkip: Button by inject(R.id.btn_skip)

  override fun onBindView(root: View) {
    super.onBindView(root)
    tvUpdateHint.text = arguments?.getString("ARG_MSG_CONTENT")
    if (!forceUpdate) {
      btnSkip.setOnClickListener {
        dialog?.dismiss()
      }
      isCancelable = true
    } else {
      isCancelable = false
      btnSkip.hide()
    }
    btnUpdate.setOnClickListener {
      onPositiveClickListener?.onClick(dialog, 0)
    }
  }

  fun isForce(force: Boolean): UpdateDialog {
    this.forceUpdate = force
    return this
  }

  override fun getLayoutId(): Int = R.layout.dialog_update
}
