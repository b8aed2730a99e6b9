/*
 * Base for dialog fragments whose chained setters write options into the arguments Bundle and
 * return the concrete subtype T. onCreateDialog reads those options to build a plain or
 * bottom-sheet dialog with the subclass layout. onStart stretches the window and calls onBindView,
 * and findView lets ViewInjector delegates resolve views inside the dialog window. Setters only
 * take effect if called before the dialog is created, on a fragment that already has arguments.
 */
package com.common.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment
import com.common.widget.R
import com.common.widget.components.Finder
import com.google.android.material.bottomsheet.BottomSheetDialog

abstract class BaseCommonDialog<T : BaseCommonDialog<T>> : AppCompatDialogFragment(),

    Finder {

    companion object {
        const val ARG_IS_BOTTOM = "ARG_IS_BOTTOM"
        const val ARG_THEME_ID = "ARG_THEME_ID"
        const val ARG_CANCEL_ON_OUTSIDE = "ARG_CANCEL_ON_OUTSIDE"
        const val ARG_MEG_TITLE = "ARG_MEG_TITLE"
        const val ARG_MSG_CONTENT = "ARG_MSG_CONTENT"
        const val ARG_POSITIVE_TEXT = "ARG_POSITIVE_TEXT"
        const val ARG_NEGATIVE_TEXT = "ARG_NEGATIVE_TEXT"
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    protected var onPositiveClickListener: DialogInterface.OnClickListener? = null

    protected var onNegativeClickListener: DialogInterface.OnClickListener? = null


    open fun onBindView(root: View) {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing keys fall back to a plain dialog, the Base_Alert_Dialog theme, and cancel on
        // outside touch enabled.
        val isBottomDialog = arguments!!.getBoolean(ARG_IS_BOTTOM, false)
        val style = arguments!!.getInt(ARG_THEME_ID, R.style.Base_Alert_Dialog)
        val dialog = if (isBottomDialog) BottomSheetDialog(activity!!, style) else Dialog(activity!!, style)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(getLayoutId())
        dialog.setCanceledOnTouchOutside(arguments!!.getBoolean(ARG_CANCEL_ON_OUTSIDE, true))
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so onBindView may be called more than once for one dialog; the
        // window fills the screen in both directions.
        val wnd = dialog!!.window!!
        val params = wnd.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        wnd.attributes = params
        onBindView(wnd.decorView)
    }

    /**
     * The cast to T is unchecked, so a wrong type fails where the caller uses the view; the dialog
     * must already exist.
     */
    override fun <T : View> findView(resId: Int): T {
        return dialog!!.window!!.decorView.findViewById<View>(resId) as T
    }

    /**
     * When arguments is null the value is silently dropped, and the same holds for every setter
     * below.
     */
    fun isBottomDialog(isBottom: Boolean): T {
        arguments?.putBoolean(ARG_IS_BOTTOM, isBottom)
        return this as T
    }

    fun setCanceledOnTouchOutside(isEnable: Boolean): T {
        arguments?.putBoolean(ARG_CANCEL_ON_OUTSIDE, isEnable)
        return this as T
    }

    fun setTitle(title: String): T {
        arguments?.putString(ARG_MEG_TITLE, title)
        return this as T
    }

    fun setContent(content: String): T {
        arguments?.putString(ARG_MSG_CONTENT, content)
        return this as T
    }

    fun setTheme(resId: Int): T {
        arguments?.putInt(ARG_THEME_ID, resId)
        return this as T
    }

    /**
     * The button text goes into arguments, but the listener is held only in a field, so it is not
     * kept in the Bundle.
     */
    fun setPositiveButton(text: String = "确定", listener: DialogInterface.OnClickListener? = null): T {
        arguments?.putString(ARG_POSITIVE_TEXT, text)
        onPositiveClickListener = listener
        return this as T
    }


    fun setNegativeButton(text: String = "取消", listener: DialogInterface.OnClickListener? = null): T {
        arguments?.putString(ARG_NEGATIVE_TEXT, text)
        onNegativeClickListener = listener
        return this as T
    }

    /**
     * Runs the block with arguments as receiver, which may be null, for keys the setters do not
     * cover.
     */
    fun addArgs(argsHolder: Bundle?.() -> Unit): T {
        argsHolder(arguments)
        return this as T
    }

}
