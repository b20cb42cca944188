package cn.evvinix.run.app.trainingsummary.widget;

/**
 * Holds one week's days with the year and month they are grouped under; every field is final.
 */
public class WeekData {
    /**
     * 0 - 11
     */
    public final int month;
    public final int year;
    public final CalendarDay[] days;

    public WeekData(int year, int month, CalendarDay[] days) {
        this.year = year;
        this.month = month;
        this.days = days;
    }
}
