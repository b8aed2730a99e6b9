/*
 * Stand-in for NCalendar's OnCalendarChangedListener (com.necer.ncalendar, not served): told the
 * calendar that changed, the year and month (1-12) it shows and the day now selected.
 */
package com.necer.listener;

import com.necer.calendar.BaseCalendar;

import org.joda.time.LocalDate;

public interface OnCalendarChangedListener {
    void onCalendarChange(BaseCalendar baseCalendar, int year, int month, LocalDate localDate);
}
