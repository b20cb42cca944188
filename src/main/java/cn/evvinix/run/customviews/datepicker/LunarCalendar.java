package cn.evvinix.run.customviews.datepicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A Gregorian calendar that also answers the Chinese lunar date of its day through the extra
 * fields LUNAR_YEAR (801), LUNAR_MONTH (802, negative for a leap month) and LUNAR_DAY (803).
 */
public class LunarCalendar extends GregorianCalendar {
    public static final int LUNAR_YEAR = 801;
    public static final int LUNAR_MONTH = 802;
    public static final int LUNAR_DAY = 803;
    /** Lunar 1900-01-01 fell on Gregorian 1900-01-31. */
    private static final long BASE_UTC_DAY = utcDay(1900, 0, 31);

    /** From a lunar date (isLunar true; month negative for the leap month) or a Gregorian one. */
    public LunarCalendar(boolean isLunar, int year, int month, int day) {
        super();
        clear();
        if (isLunar) {
            long days = BASE_UTC_DAY;
            for (int y = LunarUtils.MIN_YEAR; y < year; y++) {
                days += LunarUtils.getLunarYearDays(y);
            }
            int leap = LunarUtils.getLeapMonth(year);
            int position = LunarUtils.getMonthPickerValue(month, leap);
            for (int p = 1; p < position; p++) {
                days += LunarUtils.getLunarMonthDays(year, LunarUtils.getLunarMonth(p, leap));
            }
            days += day - 1;
            setDay(days);
        } else {
            set(year, month - 1, day);
        }
    }

    /** The same day as calendar. */
    public LunarCalendar(Calendar calendar) {
        super();
        clear();
        set(calendar.get(YEAR), calendar.get(MONTH), calendar.get(DAY_OF_MONTH));
    }

    /** A Gregorian date, month 0-based as in Calendar. */
    public LunarCalendar(int year, int month, int day) {
        super();
        clear();
        set(year, month, day);
    }

    private static long utcDay(int year, int month0, int day) {
        GregorianCalendar c = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month0, day);
        return c.getTimeInMillis() / 86400000L;
    }

    private void setDay(long utcDay) {
        GregorianCalendar c = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(utcDay * 86400000L);
        set(c.get(YEAR), c.get(MONTH), c.get(DAY_OF_MONTH));
    }

    @Override
    public int get(int field) {
        if (field == LUNAR_YEAR || field == LUNAR_MONTH || field == LUNAR_DAY) {
            return lunar()[field - LUNAR_YEAR];
        }
        return super.get(field);
    }

    /** {lunar year, lunar month (negative when leap), lunar day}. */
    private int[] lunar() {
        long offset = utcDay(super.get(YEAR), super.get(MONTH), super.get(DAY_OF_MONTH)) - BASE_UTC_DAY;
        int year = LunarUtils.MIN_YEAR;
        while (offset >= LunarUtils.getLunarYearDays(year)) {
            offset -= LunarUtils.getLunarYearDays(year);
            year++;
        }
        int leap = LunarUtils.getLeapMonth(year);
        int position = 1;
        int month = LunarUtils.getLunarMonth(position, leap);
        while (offset >= LunarUtils.getLunarMonthDays(year, month)) {
            offset -= LunarUtils.getLunarMonthDays(year, month);
            position++;
            month = LunarUtils.getLunarMonth(position, leap);
        }
        return new int[]{year, month, (int) offset + 1};
    }
}
