/*
 * Stand-in for NCalendar's CalendarPainter (com.necer.ncalendar, not served): draws one day cell
 * of a calendar page. inPage is false for the neighbouring months' days that fill a month's
 * first and last week.
 */
package com.necer.painter;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.joda.time.LocalDate;

public interface CalendarPainter {
    void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean inPage, boolean selected, boolean today);
}
