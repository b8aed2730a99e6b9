/*
 * Stand-in for NCalendar's CalendarState (com.necer.ncalendar, not served): whether a
 * Miui10Calendar shows the whole month or is folded to the selected day's week.
 */
package com.necer.enumeration;

public enum CalendarState {
    MONTH, WEEK
}
