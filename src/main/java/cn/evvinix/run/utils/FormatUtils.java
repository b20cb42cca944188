/*
 * Static helpers that turn list sizes, numbers, paces and distances into display text, check
 * emails and 18-character ID numbers, add a query to a URL, and turn "{#...#}" markers into
 * colored spans. The methods keep no state. The pace helpers share one path: formatPaceDefault and
 * formatPaceFromSpeed each turn their input into seconds and pass it to formatPace with a unit of
 * 1000, which leaves the seconds unscaled. The size helpers differ only in what a null list gives:
 * 0 from sizeOrZero and -1 from sizeOf.
 */
package cn.evvinix.run.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormatUtils {

    public static <T> int sizeOrZero(List<T> list) {
        return sizeOrDefault(list, 0);
    }

    public static int parseIntOr(String intStr, int defaultValue) {
        try {
            return Integer.parseInt(intStr);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static <T> int sizeOrDefault(List<T> list, int defaultValue) {
        return null != list ? list.size() : defaultValue;
    }

    public static String formatSpeed(float speed) {
        DecimalFormat df = new DecimalFormat("0.0");
        String speedStr = "";
        // Values of 1 or more are cut to a whole number (3.7 gives "3"). Smaller values, negatives
        // included, keep one decimal (0.46 gives "0.5").
        if (speed >= 1f) {
            speedStr = "" + (int) speed;
        } else {
            speedStr = df.format(speed);
        }
        return speedStr;
    }

    public static String formatFloat(float v) {
        if (v <= 0f) {
            return "0.00";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // Divides by 1000 before formatting, so 1234 gives "1.23".
        return df.format(v / 1000.0f);
    }

    public static String formatDouble(double v) {
        // Only an exact zero gives "0.0". Any other value gets two decimals, so 0.001 gives
        // "0.00".
        if (v == 0) {
            return "0.0";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(v);
    }

    public static String formatDistance(float d) {
        String result = "";
        // Fewer decimals are shown as the value grows: 123.9 gives "123", 12.34 gives "12.3" and
        // 5.678 gives "5.68".
        if (d >= 100f) {
            result = ((int) d) + "";
        } else if (d >= 10f) {
            DecimalFormat df = new DecimalFormat("0.0");
            result = df.format(d);
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            result = df.format(d);
        }
        return result;
    }

    public static <T> boolean isEmptyList(List<T> data) {
        return data == null || data.size() == 0;
    }

    public static <T> int sizeOf(List<T> data) {
        return sizeOrDefault(data, -1);
    }

    public static <T> boolean isEmptyArray(T[] array) {
        return null == array || array.length == 0;
    }

    public static String formatPaceDefault(long p) {
        String result = "";
        if (p <= 0) {
            result = "-'-\"";
        } else {
            result = formatPace(p, 1000f);
        }
        return result;
    }

    public static String formatPaceFromSpeed(float speed) {
        String result = "";
        if (speed <= 0) {
            result = "00'00\"";
        } else {
            // Seconds per 1000 units at this speed, cut to whole seconds: a speed of 2.5 gives
            // 400, which prints as "06'40\"".
            long p = (long) (1000f / speed);

            result = formatPace(p, 1000f);
        }
        return result;
    }

    public static String formatPace(long p, float unit) {
        String result = "";
        if (unit <= 0) {
            result = "00'00\"";
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            // Scales p by unit/1000: a unit of 1000 keeps p as it is and a unit of 500 doubles it.
            // The result is then split into minutes and seconds, so p 125 with unit 1000 gives 2
            // and 5, shown as "02'05\"".
            long pt = (long) (p / (unit / 1000f));
            int minute = (int) (pt / 60);
            int second = (int) (pt - minute * 60);
            // Only values below 10 get a leading zero. Minutes of 100 or more are printed in full.
            String minuteStr = minute < 10 ? String.format("0%d'", minute) : String.format("%d'", minute);
            String secondStr = second < 10 ? String.format("0%d\"", second) : String.format("%d\"", second);
            result = String.format("%s%s", minuteStr, secondStr);
        }
        return result;
    }

    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        try {
            URI u = new URI(url);
            String f = u.getQuery();
            f = f == null ? query : f + "&" + query;
            url = new URI(u.getScheme(),
                    u.getAuthority(),
                    u.getPath(),
                    f,
                    u.getFragment()).toString();
        } catch (Exception e) {
            // If the URL does not parse, the trace is printed and the url comes back unchanged.
            e.printStackTrace();
        }
        return url;
    }

    public static boolean isValidEmail(String val) {
        try {
            Pattern p = Pattern.compile("^([a-z0-9A-Z]+[-|_|.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
            // Any exception, such as the one from a null input, gives false instead of being
            // thrown.
            return p.matcher(val).matches();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidIdCard(String s) {
        if (s == null || s.length() != 18 || s.charAt(0) == '0') {
            return false;
        }
        // Checks only indexes 1 to 16 for digits. The first character must not be '0', and the
        // last character is not checked at all.
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        //check date:
        try {
            // Characters 6 to 13 must parse as a yyyyMMdd date, or the string is rejected.
            String date = s.substring(6, 14);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            sdf.parse(date);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /*
    * Years elapsed from the date read at fixed positions of the string until now.
    * */
    public static float yearsSince(String since) {
        // The birth date of an ID card number: year from chars 6..9, month 10..11, day 12..13.
        String year = since.substring(6, 10);
        String month = since.substring(10, 12);
        String day = since.substring(12, 14);
        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, so the month is reduced by one. The time of day stays at
        // the current time, because only the date fields are set. The input must have at least 14
        // characters with digits in those positions, or substring or parseInt throws.
        cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
        long past = cal.getTimeInMillis();
        long cur = System.currentTimeMillis();
        // The float factor makes the last multiplication a float, which keeps it from overflowing
        // int. A year counts as 365 days, so leap days make the result for an exact tenth birthday
        // slightly more than 10.
        float m = 365 * 24 * 3600 * 1000f;
        return (cur - past) / m;
    }

    public static CharSequence highlightMarked(String val) {
        if (val == null) {
            return null;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String endTag = "#}";
        String startTag = "{#";
        int begin = 0;
        while (true) {
            int from = val.indexOf(startTag, begin);
            if (from == -1) {
                break;
            }
            // The end tag is searched for only when a start tag was found. With no end tag, the
            // loop stops and the rest of the text, start tag included, is added as it stands.
            int to = val.indexOf(endTag, begin + startTag.length());
            if (to != -1) {
                ssb.append(val.substring(begin, from));
                int st = ssb.length();
                // Only the text between the tags is added, so the markers are dropped: "a{#b#}c"
                // becomes "abc" with "b" colored.
                ssb.append(val.substring(from + startTag.length(), to));
                int en = ssb.length();
                ForegroundColorSpan fgColor = new ForegroundColorSpan(0xfff87f40);
                ssb.setSpan(fgColor,
                        st, en,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                begin = to + endTag.length();
            } else {
                break;
            }
        }
        ssb.append(val.substring(begin));
        return ssb;
    }
}
