/* Stand-in for TimesSquare's com.squareup.timessquare.CalendarPickerView: only what this app calls, written from its callers. */
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A scrolling list of months, from the month of min to the month of max, each a grid of day cells.
 * Days from min to max (both days included) can be tapped; the highlighted days have a blue
 * background and the selected day is bold. A tap selects the day and reports it, at midnight, to
 * the listener.
 */
public class CalendarPickerView extends ScrollView {
    private static final int COLOR_DAY = Color.parseColor("#212121");
    private static final int COLOR_OUT_OF_RANGE = Color.parseColor("#BDBDBD");
    private static final int COLOR_WEEKDAY = Color.parseColor("#757575");
    private static final int COLOR_HIGHLIGHT = Color.parseColor("#90CAF9");

    /**
     * Only onDateSelected is here, while TimesSquare's OnDateSelectedListener also has
     * onDateUnselected.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    private final LinearLayout months;
    private OnDateSelectedListener listener;
    private TextView selectedCell;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    /**
     * This is a ScrollView holding one LinearLayout with every month built at once, while
     * TimesSquare's CalendarPickerView is a ListView that builds month rows as they scroll into
     * view.
     */
    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        months = new LinearLayout(context);
        months.setOrientation(LinearLayout.VERTICAL);
        addView(months, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Builds the months from min to max, marks the highlighted days and selects the selected one. */
    public void init(Date selected, List<Date> highlighted, Date min, Date max) {
        months.removeAllViews();
        selectedCell = null;

        Set<Long> highlightedDays = new HashSet<>();
        for (Date date : highlighted) {
            highlightedDays.add(startOfDay(date).getTimeInMillis());
        }
        long first = startOfDay(min).getTimeInMillis();
        // The max day counts as a selectable day here, both in the loop's end and in inRange
        // below, while TimesSquare takes maxDate as exclusive.
        long last = startOfDay(max).getTimeInMillis();
        long selectedDay = startOfDay(selected).getTimeInMillis();

        Calendar month = startOfDay(min);
        month.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());

        while (month.getTimeInMillis() <= last) {
            TextView title = cell(monthFormat.format(month.getTime()), COLOR_DAY);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            months.addView(title);

            // The weekday header, from the locale's first day of the week.
            Calendar day = (Calendar) month.clone();
            int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
            day.add(Calendar.DAY_OF_MONTH, -lead);
            LinearLayout week = row();
            for (int i = 0; i < 7; i++) {
                week.addView(cell(weekdayFormat.format(day.getTime()), COLOR_WEEKDAY), weight());
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            months.addView(week);

            // The days: blank cells before the 1st, then one cell per day of the month.
            week = row();
            for (int i = 0; i < lead; i++) {
                week.addView(cell("", COLOR_DAY), weight());
            }
            day = (Calendar) month.clone();
            int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= daysInMonth; d++) {
                day.set(Calendar.DAY_OF_MONTH, d);
                final Date date = day.getTime();
                long time = date.getTime();
                boolean inRange = time >= first && time <= last;
                final TextView dayCell = cell(String.valueOf(d), inRange ? COLOR_DAY : COLOR_OUT_OF_RANGE);
                if (highlightedDays.contains(time)) {
                    dayCell.setBackgroundColor(COLOR_HIGHLIGHT);
                }
                // A selected date outside min to max raises no error here: it is made bold if its
                // month is shown, and otherwise ignored. TimesSquare instead throws
                // IllegalArgumentException for such a date.
                if (time == selectedDay) {
                    select(dayCell);
                }
                if (inRange) {
                    dayCell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            select(dayCell);
                            if (listener != null) {
                                listener.onDateSelected(date);
                            }
                        }
                    });
                }
                week.addView(dayCell, weight());
                if (week.getChildCount() == 7) {
                    months.addView(week);
                    week = row();
                }
            }
            if (week.getChildCount() > 0) {
                while (week.getChildCount() < 7) {
                    week.addView(cell("", COLOR_DAY), weight());
                }
                months.addView(week);
            }

            month.add(Calendar.MONTH, 1);
        }
    }

    private void select(TextView dayCell) {
        if (selectedCell != null) {
            selectedCell.setTypeface(Typeface.DEFAULT);
        }
        dayCell.setTypeface(Typeface.DEFAULT_BOLD);
        selectedCell = dayCell;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private TextView cell(String text, int color) {
        TextView cell = new TextView(getContext());
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(color);
        cell.setText(text);
        return cell;
    }

    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }
}
