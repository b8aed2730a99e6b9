package com.valmetia.gaochi.widget.calendar

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.necer.calendar.BaseCalendar
import com.necer.painter.CalendarPainter
import com.necer.painter.InnerPainter
import org.joda.time.LocalDate

/**
 * Draws the days as the calendar's own painter does, and a dot under each day of pointList
 * ("yyyy-MM-dd" to the day's type): green for a normal day (1), red for any other type (late,
 * early or a punch missing).
 */
class StatisticCalendarPainter(private val calendar: BaseCalendar) : CalendarPainter {

    private val innerPainter = InnerPainter(calendar)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var pointList: List<Pair<String, Int>> = emptyList()
        set(value) {
            field = value
            // Setting the list redraws the calendar, so new dots show with no further call.
            calendar.invalidate()
        }

    override fun onDrawDay(canvas: Canvas, rect: RectF, date: LocalDate, inPage: Boolean, selected: Boolean, today: Boolean) {
        innerPainter.onDrawDay(canvas, rect, date, inPage, selected, today)
        // Joda's LocalDate.toString() is "yyyy-MM-dd", so keys must use that form. A day not in
        // the list gets no dot; with duplicate dates the first pair wins.
        val type = pointList.firstOrNull { it.first == date.toString() }?.second ?: return
        paint.color = if (type == 1) 0xFF01BF65.toInt() else 0xFFF54B03.toInt()
        // With a 100 px cell the dot has radius 4 and its centre sits 5 above the bottom, so it
        // spans 9 to 1 px above the cell's bottom.
        canvas.drawCircle(rect.centerX(), rect.bottom - rect.height() * 0.05f, rect.height() * 0.04f, paint)
    }
}
