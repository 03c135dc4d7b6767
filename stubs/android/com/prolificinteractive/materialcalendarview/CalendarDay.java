// Stand-in for material-calendarview's CalendarDay (the served 1.4.3 needs pre-AndroidX support
// classes, 2.x isn't served): a day, months counted from 1.
package com.prolificinteractive.materialcalendarview;

public final class CalendarDay {
    private final int year, month, day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(int year, int month, int day) {
        return new CalendarDay(year, month, day);
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && ((CalendarDay) o).year == year && ((CalendarDay) o).month == month && ((CalendarDay) o).day == day;
    }

    @Override
    public int hashCode() { return (year * 12 + month) * 32 + day; }
}
