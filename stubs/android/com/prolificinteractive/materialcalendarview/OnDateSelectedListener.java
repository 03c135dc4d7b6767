// Stand-in for material-calendarview's OnDateSelectedListener: told when a day is picked.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
