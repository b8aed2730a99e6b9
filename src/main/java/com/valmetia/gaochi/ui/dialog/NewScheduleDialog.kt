/*
 * Offers two choices, a new meeting or a new schedule, and reports the choice through an Int
 * callback. A tap around the rows closes the dialog without a choice. Callers chain the setters
 * before showing it.
 */
package com.valmetia.gaochi.ui.dialog

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.common.widget.components.inject
import com.common.widget.dialog.BaseCommonDialog
import com.valmetia.gaochi.R

class NewScheduleDialog : BaseCommonDialog<NewScheduleDialog>() {

    private var onDismissListener: (() -> Unit)? = null

    private var listener: ((Int) -> Unit)? = null

    private val llNewMeeting by inject<LinearLayout>(R.id.ll_new_meeting)
    private val llNewSchedule by inject<LinearLayout>(R.id.ll_new_schedule)

    override fun getLayoutId() = R.layout.dialog_new_schedule
    override fun onBindView(root: View) {
        super.onBindView(root)


        // The callback receives 1 for a meeting and 0 for a schedule, and runs before dismiss.
        llNewMeeting.setOnClickListener {
            listener?.invoke(1)
            dismiss()
        }

        llNewSchedule.setOnClickListener {
            listener?.invoke(0)
            dismiss()
        }

        (llNewSchedule.parent as ViewGroup).setOnClickListener {
            // Tapping the parent layout of the rows closes the dialog without calling the item
            // callback.
            dismiss()
        }
    }

    /**
     * The caller's dismiss callback runs before the base class handles the dismissal, so it fires
     * whichever way the dialog closes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        onDismissListener?.invoke()
        super.onDismiss(dialog)
    }

    /**
     * Setters return this so they can be chained.
     */
    fun setOnItemSelectedListener(listener: (Int) -> Unit): NewScheduleDialog {
        this.listener = listener
        return this
    }

    fun setOnDismissListener(onDismissListener: () -> Unit): NewScheduleDialog {
        this.onDismissListener = onDismissListener
        return this
    }

}
