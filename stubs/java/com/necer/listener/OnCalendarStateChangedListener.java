/*
 * Stand-in for NCalendar's OnCalendarStateChangedListener (com.necer.ncalendar, not served): told
 * when a Miui10Calendar folds to a week or unfolds to the month.
 */
package com.necer.listener;

import com.necer.enumeration.CalendarState;

public interface OnCalendarStateChangedListener {
    void onCalendarStateChange(CalendarState calendarState);
}
