/*
 * Pairs a date with an optional marker object that callers may replace.
 */
package cn.evvinix.run.app.trainingsummary.widget;

import java.util.Calendar;

public class CalendarDay {
    public Object marker;
    public final Calendar date;
    public CalendarDay(Object marker, Calendar date) {
        this.marker = marker;
        this.date = date;
    }
}
