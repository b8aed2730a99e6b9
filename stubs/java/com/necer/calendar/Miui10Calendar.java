/*
 * Stand-in for NCalendar's Miui10Calendar (com.necer.ncalendar, not served): a month calendar
 * that folds to the selected day's week. A vertical LinearLayout: the month page and the week
 * page (one of them shown) come first, the children given in the layout follow below. One day is
 * always selected (today at first); each change of it, by a tap, a page turn, toToday or jumpDate,
 * goes to the OnCalendarChangedListener, each fold or unfold to the OnCalendarStateChangedListener.
 */
package com.necer.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.necer.enumeration.CalendarState;
import com.necer.enumeration.SelectedModel;
import com.necer.listener.OnCalendarChangedListener;
import com.necer.listener.OnCalendarStateChangedListener;

import org.joda.time.LocalDate;

public class Miui10Calendar extends LinearLayout {
    protected final BaseCalendar monthCalendar;
    protected final BaseCalendar weekCalendar;
    private CalendarState calendarState = CalendarState.MONTH;
    private OnCalendarChangedListener onCalendarChangedListener;
    private OnCalendarStateChangedListener onCalendarStateChangedListener;

    public Miui10Calendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        monthCalendar = new BaseCalendar(context, this, false);
        weekCalendar = new BaseCalendar(context, this, true);
        weekCalendar.setVisibility(View.GONE);
        addView(monthCalendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(weekCalendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public BaseCalendar getMonthCalendar() {
        return monthCalendar;
    }

    public BaseCalendar getWeekCalendar() {
        return weekCalendar;
    }

    /** SINGLE_SELECTED, the only mode, is what this calendar does. */
    public void setSelectedMode(SelectedModel selectedModel) {
    }

    public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
        onCalendarChangedListener = listener;
    }

    public void setOnCalendarStateChangedListener(OnCalendarStateChangedListener listener) {
        onCalendarStateChangedListener = listener;
    }

    void setCalendarState(CalendarState state) {
        if (state == calendarState) return;
        calendarState = state;
        monthCalendar.setVisibility(state == CalendarState.MONTH ? View.VISIBLE : View.GONE);
        weekCalendar.setVisibility(state == CalendarState.WEEK ? View.VISIBLE : View.GONE);
        if (onCalendarStateChangedListener != null) onCalendarStateChangedListener.onCalendarStateChange(state);
    }

    public void toToday() {
        select(calendarState == CalendarState.MONTH ? monthCalendar : weekCalendar, new LocalDate());
    }

    /** Selects the given day (month 1-12), turning to its page. */
    public void jumpDate(int year, int month, int day) {
        select(calendarState == CalendarState.MONTH ? monthCalendar : weekCalendar, new LocalDate(year, month, day));
    }

    void select(BaseCalendar from, LocalDate date) {
        monthCalendar.show(date);
        weekCalendar.show(date);
        if (onCalendarChangedListener != null)
            onCalendarChangedListener.onCalendarChange(from, date.getYear(), date.getMonthOfYear(), date);
    }
}
