/*
 * Stand-in for NCalendar's default painter (com.necer.ncalendar, not served): the day's number,
 * grey outside the page, on a blue disc when selected and blue for today otherwise.
 */
package com.necer.painter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.joda.time.LocalDate;

public class InnerPainter implements CalendarPainter {
    public static final int BLUE = 0xFF2E79FF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InnerPainter(View calendar) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * calendar.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean inPage, boolean selected, boolean today) {
        if (selected) {
            paint.setColor(BLUE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) * 0.4f, paint);
        }
        paint.setColor(selected ? Color.WHITE : today ? BLUE : inPage ? 0xFF333333 : 0xFFCCCCCC);
        canvas.drawText(String.valueOf(date.getDayOfMonth()), rect.centerX(),
                rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
