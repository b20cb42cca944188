package cn.evvinix.run.customviews.datepicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Chinese lunar calendar data for 1900-2049 and the month numbering of the date picker.
 * A lunar month is 1..12, or -m for the leap month that follows month m. In a year with a leap
 * month the month picker has 13 positions: the leap month sits right after its month.
 */
public class LunarUtils {
    static final int MIN_YEAR = 1900;
    static final int MAX_YEAR = 2049;

    /**
     * Per lunar year from 1900: bits 15..4 say months 1..12 have 30 days (else 29), bits 3..0 the
     * leap month (0 none), bit 16 that the leap month has 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8,0x04ae0,0x0a570,0x054d5,0x0d260,0x0d950,0x16554,0x056a0,0x09ad0,0x055d2,
            0x04ae0,0x0a5b6,0x0a4d0,0x0d250,0x1d255,0x0b540,0x0d6a0,0x0ada2,0x095b0,0x14977,
            0x04970,0x0a4b0,0x0b4b5,0x06a50,0x06d40,0x1ab54,0x02b60,0x09570,0x052f2,0x04970,
            0x06566,0x0d4a0,0x0ea50,0x16a95,0x05ad0,0x02b60,0x186e3,0x092e0,0x1c8d7,0x0c950,
            0x0d4a0,0x1d8a6,0x0b550,0x056a0,0x1a5b4,0x025d0,0x092d0,0x0d2b2,0x0a950,0x0b557,
            0x06ca0,0x0b550,0x15355,0x04da0,0x0a5b0,0x14573,0x052b0,0x0a9a8,0x0e950,0x06aa0,
            0x0aea6,0x0ab50,0x04b60,0x0aae4,0x0a570,0x05260,0x0f263,0x0d950,0x05b57,0x056a0,
            0x096d0,0x04dd5,0x04ad0,0x0a4d0,0x0d4d4,0x0d250,0x0d558,0x0b540,0x0b6a0,0x195a6,
            0x095b0,0x049b0,0x0a974,0x0a4b0,0x0b27a,0x06a50,0x06d40,0x0af46,0x0ab60,0x09570,
            0x04af5,0x04970,0x064b0,0x074a3,0x0ea50,0x06b58,0x05ac0,0x0ab60,0x096d5,0x092e0,
            0x0c960,0x0d954,0x0d4a0,0x0da50,0x07552,0x056a0,0x0abb7,0x025d0,0x092d0,0x0cab5,
            0x0a950,0x0b4a0,0x0baa4,0x0ad50,0x055d9,0x04ba0,0x0a5b0,0x15176,0x052b0,0x0a930,
            0x07954,0x06aa0,0x0ad50,0x05b52,0x04b60,0x0a6e6,0x0a4e0,0x0d260,0x0ea65,0x0d530,
            0x05aa0,0x076a3,0x096d0,0x04afb,0x04ad0,0x0a4d0,0x1d0b6,0x0d250,0x0d520,0x0dd45,
            0x0b5a0,0x056d0,0x055b2,0x049b0,0x0a577,0x0a4b0,0x0aa50,0x1b255,0x06d20,0x0ada0};

    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] MONTH_NAMES = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DAY_UNITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private static int info(int lunarYear) {
        if (lunarYear < MIN_YEAR || lunarYear > MAX_YEAR) {
            throw new IllegalArgumentException("lunar year out of range: " + lunarYear);
        }
        return LUNAR_INFO[lunarYear - MIN_YEAR];
    }

    /** The leap month of the lunar year (1..12), 0 when it has none. */
    public static int getLeapMonth(int lunarYear) {
        return info(lunarYear) & 0xf;
    }

    /** Days of a lunar month; a negative month is the leap month. */
    public static int getLunarMonthDays(int lunarYear, int month) {
        if (month < 0) {
            return (info(lunarYear) & 0x10000) != 0 ? 30 : 29;
        }
        return (info(lunarYear) & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    static int getLunarYearDays(int lunarYear) {
        int days = 0;
        for (int m = 1; m <= 12; m++) {
            days += getLunarMonthDays(lunarYear, m);
        }
        if (getLeapMonth(lunarYear) != 0) {
            days += getLunarMonthDays(lunarYear, -getLeapMonth(lunarYear));
        }
        return days;
    }

    /** Days of a Gregorian month (month 1..12). */
    public static int getGregorianMonthDays(int year, int month) {
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Days of the month at a month-picker position: Gregorian 1..12, lunar 1..12 or 1..13. */
    public static int getMonthDays(int year, int pickerMonth, boolean isGregorian) {
        if (isGregorian) {
            return getGregorianMonthDays(year, pickerMonth);
        }
        return getLunarMonthDays(year, getLunarMonthOfYear(pickerMonth, year));
    }

    /** Lunar month (negative for the leap month) at a month-picker position. */
    public static int getLunarMonth(int pickerMonth, int leapMonth) {
        if (leapMonth == 0 || pickerMonth <= leapMonth) {
            return pickerMonth;
        }
        if (pickerMonth == leapMonth + 1) {
            return -leapMonth;
        }
        return pickerMonth - 1;
    }

    /** Month-picker position of a lunar month (negative for the leap month). */
    public static int getMonthPickerValue(int lunarMonth, int leapMonth) {
        if (leapMonth == 0) {
            return Math.abs(lunarMonth);
        }
        if (lunarMonth < 0) {
            return leapMonth + 1;
        }
        return lunarMonth <= leapMonth ? lunarMonth : lunarMonth + 1;
    }

    public static int getLunarMonthOfYear(int pickerMonth, int lunarYear) {
        return getLunarMonth(pickerMonth, getLeapMonth(lunarYear));
    }

    /** The 12 month names, or 13 with the leap month after its month. */
    public static String[] getLunarMonthNamesWithLeap(int leapMonth) {
        if (leapMonth == 0) {
            return MONTH_NAMES.clone();
        }
        String[] names = new String[13];
        for (int pos = 1; pos <= 13; pos++) {
            names[pos - 1] = getLunarMonthName(getLunarMonth(pos, leapMonth));
        }
        return names;
    }

    /** The year with its stem-branch name, e.g. 1984 -> "1984 甲子". */
    public static String getLunarYearName(int lunarYear) {
        int cycle = ((lunarYear - 4) % 60 + 60) % 60;
        return lunarYear + " " + GAN[cycle % 10] + ZHI[cycle % 12];
    }

    /** "正月".."腊月"; a negative month gets the leap mark "闰". */
    public static String getLunarMonthName(int month) {
        return month < 0 ? "闰" + MONTH_NAMES[-month - 1] : MONTH_NAMES[month - 1];
    }

    /** "初一".."三十". */
    public static String getLunarDayName(int day) {
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DAY_UNITS[day % 10 - 1];
    }
}
