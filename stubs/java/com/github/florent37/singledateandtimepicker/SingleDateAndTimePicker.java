// Stand-in for florent37's SingleDateAndTimePicker: one view over the framework DatePicker and TimePicker.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Unlike the library, which shows scrolling wheels, this stub stacks the framework DatePicker and
 * TimePicker, so it looks and scrolls differently.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private int stepMinutes = 1;
    private Date minDate;
    private boolean updating;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        addView(datePicker);
        addView(timePicker);
        datePicker.setOnDateChangedListener((view, year, month, day) -> changed());
        timePicker.setOnTimeChangedListener((view, hour, minute) -> changed());
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        updating = true;
        datePicker.setMinDate(minDate.getTime());
        updating = false;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    /** Shows the date and tells the listeners. */
    public void setDefaultDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        updating = true;
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
        updating = false;
        notifyListeners(date);
    }

    /** A user change: minutes snap down to the step, and a date before the minimum goes back to it. */
    private void changed() {
        if (updating) return;
        int minute = timePicker.getMinute();
        // The library's minute wheel offers only multiples of the step; this stub accepts any
        // minute and then snaps it down, so picking 7 with a step of 5 shows 5.
        if (minute % stepMinutes != 0) {
            updating = true;
            timePicker.setMinute(minute - minute % stepMinutes);
            updating = false;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        Date date = c.getTime();
        if (minDate != null && date.before(minDate)) setDefaultDate(minDate);
        else notifyListeners(date);
    }

    private void notifyListeners(Date date) {
        String displayed = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        for (OnDateChangedListener listener : listeners) listener.onDateChanged(displayed, date);
    }
}
