package cn.evvinix.run.app.trainingsummary.widget;

/**
 * Lets WeekView ask per day about number color and record dot.
 */
public interface WeekCallback {
    boolean isHighlighted(CalendarDay day);
    boolean hasRecord(CalendarDay day);
}
