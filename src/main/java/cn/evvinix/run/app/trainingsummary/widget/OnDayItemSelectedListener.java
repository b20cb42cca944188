package cn.evvinix.run.app.trainingsummary.widget;

/**
 * Receives the day a WeekView selects, by touch or from code.
 */
public interface OnDayItemSelectedListener {
    void onDayItemSelected2(CalendarDay day);
}
