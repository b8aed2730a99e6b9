/*
 * Stand-in for Android-PickerView's TimePickerView (com.contrarywind:Android-PickerView, not
 * served): instead of its wheels it shows Android's DatePickerDialog within the range, then a
 * TimePickerDialog when hours or minutes are asked for, and hands the chosen Date to the
 * OnTimeSelectListener with the picker view; Cancel goes to the cancel listener with its button.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private final TimePickerBuilder builder;

    public TimePickerView(TimePickerBuilder builder) {
        this.builder = builder;
    }

    public void show() {
        final Calendar chosen = Calendar.getInstance();
        if (builder.date != null) chosen.setTime(builder.date.getTime());
        // Seconds (type[5]) are never offered, and a date dialog always comes first, unlike the
        // library's wheels.
        final boolean withTime = builder.type.length > 4 && (builder.type[3] || builder.type[4]);
        DatePickerDialog dateDialog = new DatePickerDialog(builder.context, (datePicker, year, month, day) -> {
            chosen.set(year, month, day);
            if (!withTime) {
                builder.timeSelectListener.onTimeSelect(chosen.getTime(), datePicker);
                return;
            }
            show(new TimePickerDialog(builder.context, (timePicker, hour, minute) -> {
                chosen.set(Calendar.HOUR_OF_DAY, hour);
                chosen.set(Calendar.MINUTE, minute);
                builder.timeSelectListener.onTimeSelect(chosen.getTime(), timePicker);
            }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true));
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        if (builder.startDate != null) dateDialog.getDatePicker().setMinDate(builder.startDate.getTimeInMillis());
        if (builder.endDate != null) dateDialog.getDatePicker().setMaxDate(builder.endDate.getTimeInMillis());
        show(dateDialog);
    }

    private void show(final AlertDialog dialog) {
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, builder.context.getString(android.R.string.cancel), (d, which) -> {
            if (builder.cancelListener != null) builder.cancelListener.onClick(dialog.getButton(which));
        });
        dialog.show();
    }
}
