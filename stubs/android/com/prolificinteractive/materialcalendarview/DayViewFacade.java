// Stand-in for material-calendarview's DayViewFacade: what the decorators set on one day's cell.
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

public final class DayViewFacade {
    final List<Object> spans = new ArrayList<>();
    boolean disabled;

    public void addSpan(Object span) { spans.add(span); }

    public void setDaysDisabled(boolean daysDisabled) { disabled = daysDisabled; }
}
