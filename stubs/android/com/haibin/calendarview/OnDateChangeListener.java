// Stand-in for the calendar widget library's month-change listener (see CalendarView).
package com.haibin.calendarview;

public interface OnDateChangeListener {
    void onDateChange(int year, int month, int day, String start, String end);

    void onYearChange(int year);
}
