/*
 * Stand-in for Android-PickerView's TimePickerBuilder (com.contrarywind:Android-PickerView, not
 * served): collects the settings for view.TimePickerView, which shows Android's own date and time
 * dialogs. Settings of the wheel's look are accepted and not used.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    public final Context context;
    public final OnTimeSelectListener timeSelectListener;
    /** Year, month, day, hour, minute, second: the fields to choose. */
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar startDate;
    public Calendar endDate;
    public Calendar date;
    public boolean cancelable = true;
    public View.OnClickListener cancelListener;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.timeSelectListener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) { this.type = type; return this; }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

    public TimePickerBuilder isCyclic(boolean cyclic) { return this; }

    public TimePickerBuilder setBgColor(int color) { return this; }

    public TimePickerBuilder isCenterLabel(boolean centerLabel) { return this; }

    public TimePickerBuilder setGravity(int gravity) { return this; }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) { this.date = date; return this; }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) { return this; }

    /**
     * isDialog is ignored here, and so is setGravity. In Android-PickerView, isDialog shows the
     * wheels inside a dialog. This stub always shows Android's own date and time dialogs, whatever
     * either setting is.
     */
    public TimePickerBuilder isDialog(boolean isDialog) { return this; }

    public TimePickerBuilder setTextColorCenter(int color) { return this; }

    public TimePickerBuilder addOnCancelClickListener(View.OnClickListener listener) { this.cancelListener = listener; return this; }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
