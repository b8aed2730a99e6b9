/*
 * Subclasses Miui10Calendar so that its month and week views both draw with a
 * StatisticCalendarPainter, and both painters get the same list of string/int pairs.
 */
package com.valmetia.gaochi.widget.calendar

import android.content.Context
import android.util.AttributeSet
import com.necer.calendar.Miui10Calendar

class CalendarLayout(context: Context, attrs: AttributeSet?) : Miui10Calendar(context, attrs) {
    init {
        monthCalendar.calendarPainter = StatisticCalendarPainter(monthCalendar)
        weekCalendar.calendarPainter = StatisticCalendarPainter(weekCalendar)
    }

    /**
     * Casts depend on the painters set in init; if another painter is assigned to either view,
     * these casts throw ClassCastException.
     */
    fun setPunchNormalList(dateList: List<Pair<String, Int>>) {
        (monthCalendar.calendarPainter as StatisticCalendarPainter).pointList = dateList
        (weekCalendar.calendarPainter as StatisticCalendarPainter).pointList = dateList
    }
}
