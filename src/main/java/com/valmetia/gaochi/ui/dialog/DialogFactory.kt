/*
 * Builds dialogs by reflection and gives each an empty arguments bundle, so callers can fill in
 * arguments before showing it.
 */
package com.valmetia.gaochi.ui.dialog

import android.os.Bundle
import com.common.widget.dialog.BaseCommonDialog

object DialogFactory {

    fun <T : BaseCommonDialog<out T>> newDialog(clazz: Class<T>): T {
        // The class must have a public no-argument constructor.
        val dialog = clazz.newInstance()
        dialog.arguments = Bundle()
        return dialog
    }

    fun newSingleChoiceDialog() = newDialog(SingleChoiceDialog::class.java)

    fun alert() = newDialog(AlertDialog::class.java)

    fun update() = newDialog(UpdateDialog::class.java)

    fun protocol() = newDialog(ProtocolDialog::class.java)
}
