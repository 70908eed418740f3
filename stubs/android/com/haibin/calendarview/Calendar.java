// Stand-in for the calendar widget library's date item: one day given to CalendarView.setSchemeDate.
package com.haibin.calendarview;

public class Calendar {
    private int year;
    private int month;
    private int day;

    public void setYear(int year) { this.year = year; }

    public void setMonth(int month) { this.month = month; }

    public void setDay(int day) { this.day = day; }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }
}
