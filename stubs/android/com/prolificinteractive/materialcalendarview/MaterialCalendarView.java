// Stand-in for material-calendarview's MaterialCalendarView (the served 1.4.3 needs pre-AndroidX
// support classes, 2.x isn't served): a month grid with previous/next buttons; each day's cell is
// styled and enabled through the decorators, and picking an enabled day tells the listener.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MaterialCalendarView extends LinearLayout {
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final TextView title;
    private final LinearLayout grid;
    private CalendarDay current, selected;
    private OnDateSelectedListener listener;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(button("<", -1));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(button(">", 1));
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        Calendar now = Calendar.getInstance();
        setCurrentDate(CalendarDay.from(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1));
    }

    private Button button(String text, int months) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            c.set(current.getYear(), current.getMonth() - 1 + months, 1);
            setCurrentDate(CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1));
        });
        return b;
    }

    public CalendarDay getCurrentDate() { return current; }

    public void setCurrentDate(CalendarDay day) {
        current = CalendarDay.from(day.getYear(), day.getMonth(), 1);
        draw();
    }

    /**
     * In this stub at most one day is selected, and passing false clears the selection whatever
     * day is given; the library deselects only the given day.
     */
    public void setDateSelected(CalendarDay day, boolean isSelected) {
        selected = isSelected ? day : null;
        draw();
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        draw();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) { this.listener = listener; }

    private void draw() {
        if (grid == null) return;
        title.setText(new DateFormatSymbols().getMonths()[current.getMonth() - 1] + " " + current.getYear());
        grid.removeAllViews();
        Calendar c = Calendar.getInstance();
        c.set(current.getYear(), current.getMonth() - 1, 1);
        int offset = c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek();
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        // This stub draws only the month's day numbers in rows of seven, with no row of weekday
        // names, unlike the library, whose month page shows weekday labels above the days.
        for (int i = 0; i < (offset + 7) % 7 + days; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            int n = i - (offset + 7) % 7 + 1;
            if (n < 1) continue;
            CalendarDay day = CalendarDay.from(current.getYear(), current.getMonth(), n);
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator d : decorators) if (d.shouldDecorate(day)) d.decorate(facade);
            SpannableString text = new SpannableString(String.valueOf(n));
            for (Object span : facade.spans) text.setSpan(span, 0, text.length(), 0);
            cell.setText(text);
            cell.setEnabled(!facade.disabled);
            cell.setSelected(day.equals(selected));
            cell.setOnClickListener(facade.disabled ? null : v -> {
                setDateSelected(day, true);
                if (listener != null) listener.onDateSelected(this, day, true);
            });
        }
    }
}
