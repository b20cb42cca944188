/*
 * Static helpers that turn millisecond timestamps, Calendars and second counts into display
 * strings, many with Chinese labels. Each one builds its own Calendar or SimpleDateFormat, so the
 * helpers share no state beyond the weekday-name table. All of them use the default time zone, and
 * most use the default locale. The relative formatters compare the input against the current
 * clock.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import cn.evvinix.run.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /*MM-dd HH:mm*/
    public static String formatMonthDayTime(long ts) {
        // A new formatter per call keeps these helpers free of shared SimpleDateFormat state.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        return format.format(ts);
    }

    public static String formatWithPattern(long ts, String pattern) {
        // The single-argument constructor uses the default locale; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(ts);
    }

    /**
     * Today gives 今天. Otherwise the gap from today's midnight decides: yesterday at 10:00 is 14
     * hours before midnight, which is under 24 hours, so 昨天. Two days ago at 23:00 is 25 hours
     * before, so it is formatted with sdf. The Calendar keeps the current millisecond, so
     * "midnight" can be off by up to a second.
     */
    public static String formatRelativeDay(long ts, SimpleDateFormat sdf) {
        String retVal;
        if (DateUtils.isToday(ts)) {
            retVal = "今天";
        } else {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            if (c.getTimeInMillis() - ts < 24 * 60 * 60 * 1000L) {
                retVal = "昨天";
            } else {
                retVal = sdf.format(ts);
            }
        }
        return retVal;
    }

    public static String formatChineseDate(Calendar calendar) {
        // Calendar.MONTH is zero-based, hence the +1; the weekday comes from getWeekDayName.
        StringBuilder sb = new StringBuilder(15);
        sb.append(calendar.get(Calendar.YEAR)).append("年");
        sb.append(calendar.get(Calendar.MONTH) + 1).append("月");
        sb.append(calendar.get(Calendar.DATE)).append("日");
        sb.append("(").append(getWeekDayName(calendar)).append(")");
        return sb.toString();
    }

    public static String formatTimestampKey(Date date) {
        // Seventeen digits running from year to millisecond.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

        return format.format(date);
    }

    /**
     * Compares calendar fields one at a time from year down to minute, and only the first field
     * with a positive difference picks the wording. Because fields rather than elapsed time are
     * compared, 10:59 against a current 11:01 gives hour difference 1 and yields 1小时前. A timestamp
     * whose fields are all equal or later falls through to 刚刚. Returns an empty builder when the
     * context is null.
     */
    public static StringBuilder formatRelativeTime(Context mContext, long timestamp) {
        StringBuilder sb = new StringBuilder("");
        if (mContext == null) {
            return sb;
        }
        Calendar nowCalendar = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        int d;
        // A year difference of 1 always yields 去年 plus month and day, however close the dates are.
        // Differences of 2 to 8 yield N年前, and above 8 only the year.
        if ((d = nowCalendar.get(Calendar.YEAR) - c.get(Calendar.YEAR)) > 0) {
            if (d > 1) {
                if (d <= 8) {
                    sb.append(d).append("年前");
                } else {
                    sb.append(c.get(Calendar.YEAR)).append("年");
                }
            } else {
                int m = c.get(Calendar.MONTH) + 1;
                sb.append("去年 ").append(m).append("月").append(c.get(Calendar.DATE)).append("号");
            }
        } else if ((d = nowCalendar.get(Calendar.MONTH) - c.get(Calendar.MONTH)) > 0) {
            // The previous calendar month shows month, day and a 12-hour time; Calendar.HOUR gives
            // 0 for noon and midnight. Two or more months back shows only month and day.
            if (d < 2) {
                String apm = c.get(Calendar.AM_PM) == 0 ? "上午" : "下午";
                int m = c.get(Calendar.MONTH) + 1;
                sb.append(m).append("月").append(c.get(Calendar.DATE)).append("号").append(" ");
                sb.append(apm).append(c.get(Calendar.HOUR)).append(":").append(String.format("%02d", c.get(Calendar.MINUTE)));
            } else {
                int m = c.get(Calendar.MONTH) + 1;
                sb.append(m).append("月").append(c.get(Calendar.DATE)).append("号");
            }
        } else if ((d = nowCalendar.get(Calendar.DATE) - c.get(Calendar.DATE)) > 0) {
            // A day difference of 1 gives 昨天 with a time, 2 gives 前天 with a time, and larger gaps
            // give N天前.
            if (d == 1) {
                String apm = c.get(Calendar.AM_PM) == 0 ? "上午" : "下午";
                sb.append("昨天").append(" ").append(apm).append(c.get(Calendar.HOUR)).append(":")
                        .append(String.format("%02d", c.get(Calendar.MINUTE)));
            } else if (d == 2) {
                String apm = c.get(Calendar.AM_PM) == 0 ? "上午" : "下午";
                sb.append("前天").append(" ").append(apm).append(c.get(Calendar.HOUR)).append(":")
                        .append(String.format("%02d", c.get(Calendar.MINUTE)));
            } else {
                sb.append(d).append("天前");
            }
        } else if ((d = nowCalendar.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY)) > 0) {
            // Up to 6 hours gives N小时前; more than that shows the 12-hour clock time instead.
            if (d > 6) {
                String apm = c.get(Calendar.AM_PM) == 0 ? "上午" : "下午";
                sb.append(apm).append(c.get(Calendar.HOUR)).append(":")
                        .append(String.format("%02d", c.get(Calendar.MINUTE)));
            } else {
                sb.append(d).append("小时前");
            }
        } else if ((d = nowCalendar.get(Calendar.MINUTE) - c.get(Calendar.MINUTE)) > 0) {
            sb.append(d).append("分钟前");
        } else {
            sb.append("刚刚");
        }

        return sb;
    }

    /**
     * Both instants are converted in the default time zone before their year, month and day of
     * year are compared.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return 从 time1 当天零点到 time2 当天结束的天数（四舍五入）。
     */
    public static int getDayDifference2(long time1, long time2) {
        // With c1 moved to the start of its day and c2 to the end of its day, the same day gives
        // about 23.9997 hours, which is 0.99999 days and rounds to 1. The next day gives about
        // 1.99999, which rounds to 2, so both end days are counted. Milliseconds are not cleared,
        // so the span can shift by under a second, which does not change the rounding.
        LogUtil2.debug("TimeHelper", "getDayDifference2() called with: time1 = [" + time1 + "], time2 = [" + time2 + "]");
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        c2.set(Calendar.HOUR_OF_DAY, 23);
        c2.set(Calendar.MINUTE, 59);
        c2.set(Calendar.SECOND, 59);
        // The span is converted to float before dividing down to days.
        int deltaDay = Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) * 1.0f / 1000 / 60 / 60 / 24);
        LogUtil2.debug("TimeHelper", "getDayDifference() returned: " + deltaDay + " TimeInMillis = " + deltaDay);
        return deltaDay;
    }

    public static String formatHourMinute(long ts) {
        // Uses the 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(ts);
    }

    /**
     * A timestamp after today's midnight is described by its age. An age of an hour or more gives
     * the today string plus HH:mm, 90 minutes ago being one example. 1 to 59 minutes gives the
     * count plus the minutes-ago string, and under a minute gives the seconds-ago string. Earlier
     * timestamps use MM-dd HH:mm, or the full year form when they lie more than 365 days before
     * today's midnight. Returns an empty string for a null context.
     */
    public static String formatFriendlyTime(Context context, long timestamp) {
        String res = "";
        if (context == null) {
            return res;
        }
        Resources r = context.getResources();
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        long todayTimestamp = todayCalendar.getTimeInMillis();
        if (timestamp > todayTimestamp) {
            long nowTimeStamp = currentMillis();
            long duration = nowTimeStamp - timestamp;
            if (duration >= (60 * 60 * 1000L)) {
                res = r.getString(R.string.timehepler_today) + formatHourMinute(timestamp);
            } else {
                int minute = (int) (duration / (60 * 1000L));
                if (minute >= 1) {
                    res = minute + r.getString(R.string.timehelper_minute_ago);
                } else {
                    res = r.getString(R.string.timehelper_second_ago);
                }
            }
        } else {
            long delta = todayTimestamp - timestamp;
            if (delta > 365 * 24 * 60 * 60 * 1000L) {
                res = formatDateTimeMinute(timestamp);
            } else {
                res = formatMonthDayTime(timestamp);
            }
        }
        return res;
    }

    /**
     * Indexed by DAY_OF_WEEK minus 1, since Calendar numbers Sunday as 1.
     */
    private static final String[] weekDayNames= {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};

    public static String getWeekDayName(Calendar calendar){
        return weekDayNames[calendar.get(Calendar.DAY_OF_WEEK)-1];
    }

    /**
     * 年-月-日 时:分
     */
    public static String formatDateTimeMinute(long ts) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(ts);
    }

    public static String formatYearMonth(long ts) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        return format.format(ts);
    }

    /*年-月-日*/
    public static String formatDate(long ts) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(ts);
    }

    /*月-日*/
    public static String formatMonthDay(long ts) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.getDefault());
        return format.format(ts);
    }

    /*
    00:00:05*/
    public static String formatDurationPadded(long seconds) {
        // Always shows three fields: 3725 seconds gives hour 1, minute 2 and second 5, written as
        // 01:02:05; 5 seconds gives 00:00:05. Hours of 100 or more are printed in full.
        LogUtil2.debug("TimeHelper", "[seconds] = " + seconds);
        StringBuilder builder = new StringBuilder();
        int hour = (int) (seconds / 3600);
        int minute = (int) ((seconds - (hour * 3600)) / 60);
        int second = (int) (seconds - (hour * 3600 + minute * 60));
        if (hour > 0) {
            if (hour < 10) {
                builder.append(String.format("0%d:", hour));
            } else {
                builder.append(String.format("%d:", hour));
            }
        } else {
            builder.append("00:");
        }

        if (minute > 0) {
            if (minute < 10) {
                builder.append(String.format("0%d:", minute));
            } else {
                builder.append(String.format("%d:", minute));
            }
        } else {
            builder.append("00:");
        }

        if (second < 10) {
            builder.append(String.format("0%d", second));
        } else {
            builder.append(String.format("%d", second));
        }
        return builder.toString();
    }

    /*
    05:05*/
    public static String formatDurationCompact(long seconds) {
        // Same as the padded form but omits the hour when it is zero: 305 seconds gives 05:05,
        // while 3725 seconds still gives 01:02:05.
        LogUtil2.debug("TimeHelper", "[seconds] = " + seconds);
        StringBuilder builder = new StringBuilder();
        int hour = (int) (seconds / 3600);
        int minute = (int) ((seconds - (hour * 3600)) / 60);
        int second = (int) (seconds - (hour * 3600 + minute * 60));
        if (hour > 0) {
            if (hour < 10) {
                builder.append(String.format("0%d:", hour));
            } else {
                builder.append(String.format("%d:", hour));
            }
        }

        if (minute > 0) {
            if (minute < 10) {
                builder.append(String.format("0%d:", minute));
            } else {
                builder.append(String.format("%d:", minute));
            }
        } else {
            builder.append("00:");
        }

        if (second < 10) {
            builder.append(String.format("0%d", second));
        } else {
            builder.append(String.format("%d", second));
        }
        return builder.toString();
    }

    public static String formatSimple(long diffTime) {
        return FormatUtils.formatPaceDefault(diffTime);
    }

}
