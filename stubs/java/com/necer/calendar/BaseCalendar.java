/*
 * Stand-in for NCalendar's BaseCalendar (com.necer.ncalendar, not served): one page of day cells,
 * a month in whole weeks (Sunday first) or the selected day's week, each cell drawn by its
 * CalendarPainter. A tap selects the day under it, a sideways drag turns to the next or previous
 * page and a drag up or down folds the owning Miui10Calendar to a week or back to the month.
 */
package com.necer.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.necer.enumeration.CalendarState;
import com.necer.painter.CalendarPainter;
import com.necer.painter.InnerPainter;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

public class BaseCalendar extends View {
    private final Miui10Calendar owner;
    private final boolean week;
    private final int rowHeight;
    private final int touchSlop;
    private CalendarPainter calendarPainter;
    private LocalDate selected = new LocalDate();
    private float downX, downY;

    BaseCalendar(Context context, Miui10Calendar owner, boolean week) {
        super(context);
        this.owner = owner;
        this.week = week;
        rowHeight = Math.round(48 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        calendarPainter = new InnerPainter(this);
    }

    public CalendarPainter getCalendarPainter() {
        return calendarPainter;
    }

    public void setCalendarPainter(CalendarPainter calendarPainter) {
        this.calendarPainter = calendarPainter;
        invalidate();
    }

    /** The days of this page in the order drawn, row by row. */
    public List<LocalDate> getPageDates() {
        LocalDate first = week ? selected : selected.withDayOfMonth(1);
        LocalDate last = week ? selected : selected.dayOfMonth().withMaximumValue();
        // Weeks always start on Sunday here, while NCalendar lets the first day of the week be set
        // to Monday.
        LocalDate day = first.minusDays(first.getDayOfWeek() % 7);
        List<LocalDate> dates = new ArrayList<>();
        while (!day.isAfter(last) || dates.size() % 7 != 0) {
            dates.add(day);
            day = day.plusDays(1);
        }
        return dates;
    }

    /** Whether the day belongs to this page rather than filling its first or last week. */
    public boolean isInPage(LocalDate date) {
        return week || (date.getYear() == selected.getYear() && date.getMonthOfYear() == selected.getMonthOfYear());
    }

    void show(LocalDate date) {
        selected = date;
        requestLayout();
        invalidate();
    }

    /** The page after (1) or before (-1) this one, with the same day selected where it exists. */
    LocalDate turn(int pages) {
        // No date range bounds this, unlike NCalendar, which keeps paging within its start and end
        // dates.
        return week ? selected.plusWeeks(pages) : selected.plusMonths(pages);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getPageDates().size() / 7 * rowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<LocalDate> dates = getPageDates();
        float cellWidth = getWidth() / 7f;
        LocalDate today = new LocalDate();
        for (int i = 0; i < dates.size(); i++) {
            RectF rect = new RectF(i % 7 * cellWidth, i / 7 * rowHeight, (i % 7 + 1) * cellWidth, (i / 7 + 1) * rowHeight);
            LocalDate date = dates.get(i);
            calendarPainter.onDrawDay(canvas, rect, date, isInPage(date), date.equals(selected), date.equals(today));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                List<LocalDate> dates = getPageDates();
                int index = (int) (event.getY() / rowHeight) * 7 + (int) (event.getX() / (getWidth() / 7f));
                if (index >= 0 && index < dates.size() && getWidth() > 0) owner.select(this, dates.get(index));
                performClick();
            } else if (Math.abs(dx) > Math.abs(dy)) {
                owner.select(this, turn(dx < 0 ? 1 : -1));
            } else {
                owner.setCalendarState(dy < 0 ? CalendarState.WEEK : CalendarState.MONTH);
            }
        }
        return true;
    }
}
