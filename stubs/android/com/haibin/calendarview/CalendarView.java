/*
 * Stand-in for the calendar widget com.haibin.calendarview.CalendarView (no registry here serves it),
 * written from what ReservationDesignerSelectedActivity calls. Contract:
 * - It draws the shown month (months are 1-12) as a grid of day numbers, 7 columns from Sunday and
 *   6 rows; it starts on today's month (getCurYear, getCurMonth).
 * - The days given by setSchemeDate that fall in the shown month are marked in a colour of their own
 *   (update() redraws).
 * - scrollToYearMonth(year, month) shows that month, calls onDateChange with it and day 1, then
 *   onYearChange when the year changed.
 * - A tap (ACTION_UP) on a day cell calls onDateSelected with that day; start is the date as
 *   "yyyy/MM/dd", end is the same text when the day is marked and "" when it is not. The cell of
 *   day d is column (f + d - 1) % 7, row (f + d - 1) / 7, f being the weekday of day 1 (Sunday 0);
 *   a cell is getWidth() / 7 wide and getHeight() / 6 high.
 * - While the view is disabled (setEnabled(false)) taps do nothing.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CalendarView extends View {
    private final int curYear;
    private final int curMonth;
    private int year;
    private int month;
    private List<Calendar> schemes = new ArrayList<>();
    private OnDateSelectedListener selectedListener;
    private OnDateChangeListener changeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar today = java.util.Calendar.getInstance();
        curYear = year = today.get(java.util.Calendar.YEAR);
        curMonth = month = today.get(java.util.Calendar.MONTH) + 1;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public int getCurYear() { return curYear; }

    public int getCurMonth() { return curMonth; }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) { selectedListener = listener; }

    public void setOnDateChangeListener(OnDateChangeListener listener) { changeListener = listener; }

    public void setSchemeDate(List<Calendar> schemes) { this.schemes = schemes; }

    public void update() { invalidate(); }

    public void scrollToYearMonth(int year, int month) {
        boolean yearChanged = year != this.year;
        this.year = year;
        this.month = month;
        invalidate();
        if (changeListener == null) return;
        changeListener.onDateChange(year, month, 1, date(1), isMarked(1) ? date(1) : "");
        if (yearChanged) changeListener.onYearChange(year);
    }

    private String date(int day) {
        return String.format("%04d/%02d/%02d", year, month, day);
    }

    private boolean isMarked(int day) {
        for (Calendar c : schemes)
            if (c.getYear() == year && c.getMonth() == month && c.getDay() == day) return true;
        return false;
    }

    private java.util.Calendar firstDay() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (6 * 40 * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        java.util.Calendar first = firstDay();
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        float w = getWidth() / 7f, h = getHeight() / 6f;
        for (int day = 1; day <= first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH); day++) {
            float x = ((offset + day - 1) % 7 + 0.5f) * w, y = ((offset + day - 1) / 7 + 0.5f) * h;
            boolean marked = isMarked(day);
            if (marked) {
                paint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
                canvas.drawCircle(x, y, Math.min(w, h) * 0.4f, paint);
            }
            paint.setColor(marked ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(String.valueOf(day), x, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            java.util.Calendar first = firstDay();
            int column = (int) (event.getX() * 7 / getWidth()), row = (int) (event.getY() * 6 / getHeight());
            int day = row * 7 + column - (first.get(java.util.Calendar.DAY_OF_WEEK) - 1) + 1;
            if (column < 7 && row < 6 && day >= 1 && day <= first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
                    && selectedListener != null)
                selectedListener.onDateSelected(year, month, day, date(day), isMarked(day) ? date(day) : "");
        }
        return true;
    }
}
