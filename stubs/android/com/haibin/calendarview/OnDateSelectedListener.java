// Stand-in for the calendar widget library's day-tap listener (see CalendarView).
package com.haibin.calendarview;

public interface OnDateSelectedListener {
    void onDateSelected(int year, int month, int day, String start, String end);
}
