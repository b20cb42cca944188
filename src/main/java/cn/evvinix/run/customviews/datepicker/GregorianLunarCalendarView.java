/*
 * A three-wheel date picker for year, month and day that shows either Gregorian or lunar dates
 * from 1901 to the current year. setDate moves the given Calendar into range, converts it to a
 * LunarCalendar and fills the three pickers through configurePicker with lazily built label
 * arrays. After that, year and month changes reach onValueChanged, which resizes the month and day
 * ranges so the selection stays a real date. In lunar mode, a year with a leap month gets 13 month
 * entries. getCalendarData reads the picker values back into a CalendarData.
 */
package cn.evvinix.run.customviews.datepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.evvinix.run.R;
import cn.evvinix.run.customviews.NumberPickerView;

import java.util.Calendar;

public class GregorianLunarCalendarView extends LinearLayout implements NumberPickerView.ValueChangeListener {
    /**
     * Read once when the class loads, so the upper year bound stays fixed for the life of the
     * process.
     */
    private static final int CURRENT_YEAR = Calendar.getInstance().get(
            Calendar.YEAR);
    /**
     * Count of selectable years, 1901 through CURRENT_YEAR inclusive, which sizes the year label
     * arrays.
     */
    private static final int YEAR_SPAN = CURRENT_YEAR - 1901 + 1;

    /**
     * Label arrays built by setDisplayData; entry i labels picker value min + i (1901 for years, 1
     * for months and days).
     */
    private String[] lunarYearNames;
    private String[] lunarMonthNames;
    private String[] lunarDayNames;
    private String[] solarYearNames;
    private String[] solarMonthNames;
    private String[] solarDayNames;
    /**
     * Lunar month labels including the leap month, rebuilt when a year change moves the leap
     * month.
     */
    private String[] leapMonthNames;

    private NumberPickerView yearPicker;
    private NumberPickerView monthPicker;
    private NumberPickerView dayPicker;

    /**
     * Defaults, replaced by readAttributes when the XML sets them.
     */
    private int themeColor = 0xff3388ff;
    private int hintColor = 0xffee5544;
    private int normalColor = 0xff555555;
    /**
     * When false, configurePicker sets values directly even if a caller asks for animation.
     */
    private boolean animateChanges = true;
    /**
     * Set by applyCalendar; onValueChanged and getCalendarData read it to know how picker values
     * are meant.
     */
    private boolean isGregorian = true;


    public GregorianLunarCalendarView(Context context) {
        super(context);
        initPickers(context);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before the pickers exist; setDate applies the colors to them later.
        readAttributes(context, attrs);
        initPickers(context);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPickers(context);
    }

    /**
     * Gregorian mode edits the given Calendar in place. Lunar mode returns a new LunarCalendar at
     * whichever end is nearer: year 1890 is closer to 1901 and becomes lunar 1901-1-1, while
     * anything else becomes the last day of lunar month 12 of maxYear.
     */
    private Calendar clampCalendar(Calendar calendar, int minYear, int maxYear,
                                   boolean isGregorian) {
        int year = calendar.get(Calendar.YEAR);
        if (isGregorian) {
            if (year < minYear) {
                calendar.set(Calendar.YEAR, minYear);
                calendar.set(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }

            if (year > maxYear) {
                calendar.set(Calendar.YEAR, maxYear);
                // Calendar.MONTH is zero-based, so 12 - 1 selects December.
                calendar.set(Calendar.MONTH, 12 - 1);
                int dayOfMonth = LunarUtils.getGregorianMonthDays(maxYear, 12);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        } else if (Math.abs(year - minYear) < Math.abs(year - maxYear)) {
            calendar = new LunarCalendar(true, minYear, 1, 1);
        } else {
            int minDayOfMonth = LunarUtils.getLunarMonthDays(maxYear, 12);
            calendar = new LunarCalendar(true, maxYear, 12, minDayOfMonth);
        }
        return calendar;
    }

    /**
     * Rebuilds the day picker only when the two month lengths differ, clamping the day: day 31
     * moving to a 30-day month becomes 30.
     */
    private void updateDayRange(int oldYear, int newYear, int oldMonth,
                                int newMonth, boolean isGregorian) {
        int oldDay = dayPicker.getValue();
        int oldLength = LunarUtils.getMonthDays(oldYear, oldMonth, isGregorian);
        int newLength = LunarUtils.getMonthDays(newYear, newMonth, isGregorian);
        if (oldLength != newLength) {
            int newDay = oldDay > newLength ? newLength : oldDay;
            configurePicker(dayPicker, newDay, 1, newLength,
                    isGregorian ? solarDayNames : lunarDayNames, true, true);
        }
    }

    /**
     * Runs on a year change with the month kept: if the same month is shorter in the new year,
     * e.g. 28 days where day 29 was selected, the day becomes 28.
     */
    private void updateMonthRange(int oldYear, int newYear, boolean isGregorian) {
        int oldMonth = monthPicker.getValue();
        int oldDay = dayPicker.getValue();
        if (isGregorian) {
            int oldLength = LunarUtils.getMonthDays(oldYear, oldMonth, true);
            int newLength = LunarUtils.getMonthDays(newYear, oldMonth, true);
            if (oldLength != newLength) {
                int newDay = oldDay <= newLength ? oldDay : newLength;
                configurePicker(dayPicker, newDay, 1, newLength, solarDayNames,
                        true, true);
            }
        } else {
            // Zero means no leap month, which is why the month count below is 12 rather than 13.
            int newLeapMonth = LunarUtils.getLeapMonth(newYear);
            int oldLeapMonth = LunarUtils.getLeapMonth(oldYear);
            // Same leap position: the month list stays as it is, and only the day range may
            // change.
            if (newLeapMonth == oldLeapMonth) {
                int oldDisplayMonth = LunarUtils
                        .getLunarMonth(oldMonth, oldLeapMonth);
                int newDisplayMonth = LunarUtils.getLunarMonth(
                        oldMonth, newLeapMonth);
                int oldLength = LunarUtils
                        .getLunarMonthDays(oldYear, oldDisplayMonth);
                int newLength = LunarUtils.getLunarMonthDays(newYear, newDisplayMonth);
                if (oldLength != newLength) {
                    int newDay = oldDay <= newLength ? oldDay : newLength;
                    configurePicker(dayPicker, newDay, 1, newLength,
                            lunarDayNames, true, true);
                }
            } else {
                // A different leap position changes the month labels and count, so the selected
                // month is turned into its display month and then back into a picker position for
                // the new year.
                leapMonthNames = LunarUtils.getLunarMonthNamesWithLeap(newLeapMonth);
                int oldDisplayMonth = Math.abs(LunarUtils.getLunarMonth(oldMonth,
                        oldLeapMonth));
                int newDisplayMonth = LunarUtils.getMonthPickerValue(oldDisplayMonth,
                        newLeapMonth);
                configurePicker(monthPicker, newDisplayMonth, 1,
                        newLeapMonth == 0 ? 12 : 13, leapMonthNames, false, true);

                // The old length uses the old picker value, and the new length uses the remapped
                // one.
                int oldLength = LunarUtils.getMonthDays(oldYear, oldMonth, false);
                int newLength = LunarUtils.getMonthDays(newYear, newDisplayMonth, false);
                if (oldLength != newLength) {
                    int newDay = oldDay <= newLength ? oldDay : newLength;
                    configurePicker(dayPicker, newDay, 1, newLength,
                            lunarDayNames, true, true);
                }
            }
        }
    }

    /**
     * Must run before anything that touches the pickers; all three report changes to this view.
     */
    private void initPickers(Context context) {
        View view = inflate(context, R.layout.view_gregorian_lunar_calendar,
                this);
        yearPicker = (NumberPickerView) view.findViewById(R.id.picker_year);
        monthPicker = (NumberPickerView) view.findViewById(R.id.picker_month);
        dayPicker = (NumberPickerView) view.findViewById(R.id.picker_day);

        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        dayPicker.setOnValueChangedListener(this);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.GregorianLunarCalendarView);

            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attrIndex = a.getIndex(i);
                // Indexes into the GregorianLunarCalendarView styleable: 3 is the animation flag,
                // 0 the theme color, 1 the hint color and 2 the normal color.
                if (attrIndex == 3) {
                    animateChanges = a.getBoolean(attrIndex, true);
                } else if (attrIndex == 0) {
                    themeColor = a.getColor(attrIndex, 0xff3388ff);
                }
                if (attrIndex == 1) {
                    hintColor = a.getColor(attrIndex, 0xffee5544);
                }
                if (attrIndex == 2) {
                    normalColor = a.getColor(attrIndex, 0xff555555);
                }
            }
            // A TypedArray must be recycled once read.
            a.recycle();
        }
    }

    /**
     * 配置选择器的值
     *
     * @param picker
     * @param newValue    设置选择器的新值
     * @param newMaxValue 设置选择器的最大值
     */
    private void configurePicker(NumberPickerView picker, int newValue,
                                 int newMinValue, int newMaxValue, String[] newDisplayedValues,
                                 boolean notify, boolean animate) {

        // Arguments are checked before the picker is touched, so a bad call leaves it unchanged.
        if (newDisplayedValues == null) {
            throw new IllegalArgumentException(
                    "newDisplayedVales should not be null.");
        }

        if (newDisplayedValues.length == 0) {
            throw new IllegalArgumentException(
                    "newDisplayedVales's length should not be 0.");
        }

        // Min 1 and max 30 give a span of 30, so the label array needs at least 30 entries.
        int newSpan = newMaxValue - newMinValue + 1;
        int displayedValuesLength = newDisplayedValues.length;

        if (displayedValuesLength < newSpan) {
            throw new IllegalArgumentException(
                    "newDisplayedVales's length should not be less than newSpan.");
        }

        int oldMinValue = picker.getMinValue();
        int oldMaxValue = picker.getMaxValue();
        int oldSpan = oldMaxValue - oldMinValue + 1;
        int oldValue = picker.getValue();

        // When the range grows, the longer labels go in before the larger max. When it shrinks,
        // the max drops before the shorter labels. Either way, the labels cover the range between
        // the two calls.
        picker.setMinValue(newMinValue);
        if (newSpan > oldSpan) {
            picker.setDisplayedValues(newDisplayedValues);
            picker.setMaxValue(newMaxValue);
        } else {
            picker.setMaxValue(newMaxValue);
            picker.setDisplayedValues(newDisplayedValues);
        }
        if (animateChanges && animate) {
            // The scroll starts at the old value unless it is below the new minimum: old 0 with
            // min 1 starts at 1.
            int animatedFrom = oldValue >= newMinValue ? oldValue : newMinValue;
            picker.scrollToValue(animatedFrom, newValue, notify);
        } else {
            picker.setValue(newValue);
        }
    }

    /**
     * setDisplayData runs first so that the label arrays handed to configurePicker exist.
     */
    private void updateAllPickers(LunarCalendar calendar, boolean isGregorian,
                                  boolean animate) {
        setDisplayData(isGregorian);
        updateYearPicker(calendar, isGregorian, animate);
        updateMonthPicker(calendar, isGregorian, animate);
        updateDayPicker(calendar, isGregorian, animate);
    }

    /**
     * Null means now. In lunar mode, isInRange casts the calendar to LunarCalendar, so lunar
     * callers must pass one.
     */
    private void applyCalendar(Calendar calendar, boolean isGregorian,
                               boolean animate) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        if (!isInRange(calendar, 1901, CURRENT_YEAR, isGregorian)) {
            calendar = clampCalendar(calendar, 1901, CURRENT_YEAR, isGregorian);
        }

        this.isGregorian = isGregorian;
        // A plain Calendar is wrapped so the pickers can read both Gregorian and lunar fields.
        LunarCalendar lc = calendar instanceof LunarCalendar ? (LunarCalendar) calendar
                : new LunarCalendar(calendar);
        updateAllPickers(lc, this.isGregorian, animate);
    }

    private void updateYearPicker(LunarCalendar calendar, boolean isGregorian,
                                  boolean animate) {
        if (isGregorian) {
            int gregorianYear = calendar.get(Calendar.YEAR);
            // Year picker values are the years themselves, so 1901 sits at label index 0.
            configurePicker(yearPicker, gregorianYear, 1901, CURRENT_YEAR,
                    solarYearNames, false, animate);
        } else {
            // 801, 802, 803: lunar year, month and day fields of LunarCalendar
            int lunarYear = calendar.get(801);
            configurePicker(yearPicker, lunarYear, 1901, CURRENT_YEAR,
                    lunarYearNames, false, animate);
        }
    }

    private boolean isInRange(Calendar calendar, int minYear, int maxYear,
                              boolean isGregorian) {
        int year;
        if (isGregorian) {
            year = calendar.get(Calendar.YEAR);
        } else {
            year = ((LunarCalendar) calendar)
                    .get(801);
        }
        // Both ends are inclusive.
        return !(minYear > year || year > maxYear);
    }

    /**
     * Gregorian months 0–11 become picker values 1–12. Lunar years without a leap month use the
     * lunar month directly. Leap years get 13 entries, with getMonthPickerValue giving the month's
     * position.
     */
    private void updateMonthPicker(LunarCalendar calendar, boolean isGregorian,
                                   boolean animate) {
        int length = 12;
        int month = 0;
        String[] displayedValues = null;
        if (isGregorian) {
            month = calendar.get(Calendar.MONTH);
            displayedValues = solarMonthNames;
            month++;
        } else {
            int leapMonth = LunarUtils.getLeapMonth(calendar
                    .get(801));
            if (leapMonth == 0) {
                month = calendar.get(802);
                displayedValues = lunarMonthNames;
            } else {
                length = 13;
                month = LunarUtils.getMonthPickerValue(
                        calendar.get(802), leapMonth);
                displayedValues = LunarUtils.getLunarMonthNamesWithLeap(leapMonth);
            }
        }
        configurePicker(monthPicker, month, 1, length, displayedValues, false,
                animate);
    }

    private void updateDayPicker(LunarCalendar calendar, boolean isGregorian,
                                 boolean animate) {
        if (isGregorian) {
            int length = LunarUtils.getGregorianMonthDays(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Gregorian days show a unit hint from resources; lunar day labels have no hint.
            dayPicker.setHintText(getContext().getResources()
                    .getString(R.string.day));
            configurePicker(dayPicker, day, 1, length, solarDayNames, false,
                    animate);
        } else {
            int length = LunarUtils.getLunarMonthDays(
                    calendar.get(801),
                    calendar.get(802));
            int day = calendar.get(803);
            dayPicker.setHintText("");
            configurePicker(dayPicker, day, 1, length, lunarDayNames, false,
                    animate);
        }
    }

    /**
     * Each array is built once and then reused; Gregorian days run to 31 and lunar days to 30, and
     * leap-month labels are built elsewhere.
     */
    private void setDisplayData(boolean isGregorian) {
        if (isGregorian) {
            if (solarYearNames == null) {
                solarYearNames = new String[YEAR_SPAN];
                for (int i = 0; i < YEAR_SPAN; i++) {
                    solarYearNames[i] = String.valueOf(1901 + i);
                }
            }

            if (solarMonthNames == null) {
                solarMonthNames = new String[12];
                for (int i = 0; i < 12; i++) {
                    solarMonthNames[i] = String.valueOf(i + 1);
                }
            }

            if (solarDayNames == null) {
                solarDayNames = new String[31];
                for (int i = 0; i < 31; i++) {
                    solarDayNames[i] = String.valueOf(i + 1);
                }
            }
        } else {
            if (lunarYearNames == null) {
                lunarYearNames = new String[YEAR_SPAN];
                for (int i = 0; i < YEAR_SPAN; i++) {
                    lunarYearNames[i] = LunarUtils.getLunarYearName(i + 1901);
                }
            }

            if (lunarMonthNames == null) {
                lunarMonthNames = new String[12];
                for (int i = 0; i < 12; i++) {
                    lunarMonthNames[i] = LunarUtils.getLunarMonthName(i + 1);
                }
            }

            if (lunarDayNames == null) {
                lunarDayNames = new String[30];
                for (int i = 0; i < 30; i++) {
                    lunarDayNames[i] = LunarUtils.getLunarDayName(i + 1);
                }
            }
        }
    }

    public void setColors(int themeColor, int normalColor) {
        setThemeColor(themeColor);
        setNormalColor(normalColor);
    }

    /**
     * Asking for the current visibility does nothing, and values other than GONE, VISIBLE and
     * INVISIBLE are ignored.
     */
    public void setPickerVisibility(NumberPickerView picker, int visibility) {
        int currVisibility = picker.getVisibility();
        if (currVisibility == visibility) {
            return;
        }
        if (visibility == GONE || visibility == VISIBLE || visibility == INVISIBLE) {
            picker.setVisibility(visibility);
        }
    }

    /**
     * A year change resizes the month and day ranges for the kept month, and a month change
     * resizes the days within the shown year; a day change needs nothing.
     */
    @Override
    public void onValueChanged(NumberPickerView picker, int oldVal, int newVal) {
        if (picker != null) {
            if (picker == yearPicker) {
                updateMonthRange(oldVal, newVal, isGregorian);
            } else if (picker == monthPicker) {
                int year = yearPicker.getValue();
                // The year is passed as both old and new because only the month moved.
                updateDayRange(year, year, oldVal, newVal, isGregorian);
            } else if (picker == dayPicker) {

            }
        }
    }

    /**
     * Always switches to Gregorian mode with no animation, applying the stored colors to the
     * pickers at this point.
     */
    public void setDate(Calendar calendar) {
        setColors(themeColor, normalColor);
        applyCalendar(calendar, true, false);
    }

    /**
     * Returns raw picker values; in lunar leap years the month is a position from 1 to 13, which
     * CalendarData converts.
     */
    public CalendarData getCalendarData() {
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        int day = dayPicker.getValue();
        return new CalendarData(year, month, day, isGregorian);
    }

    public boolean getIsGregorian() {
        return isGregorian;
    }

    public View getNumberPickerDay() {
        return dayPicker;
    }

    public View getNumberPickerMonth() {
        return monthPicker;
    }

    public View getNumberPickerYear() {
        return yearPicker;
    }

    public void setNormalColor(int normalColor) {
        yearPicker.setNormalTextColor(normalColor);
        monthPicker.setNormalTextColor(normalColor);
        dayPicker.setNormalTextColor(normalColor);
    }

    public void setNumberPickerDayVisibility(int visibility) {
        setPickerVisibility(dayPicker, visibility);
    }

    public void setNumberPickerMonthVisibility(int visibility) {
        setPickerVisibility(monthPicker, visibility);
    }

    public void setNumberPickerYearVisibility(int visibility) {
        setPickerVisibility(yearPicker, visibility);
    }

    public void setThemeColor(int themeColor) {
        yearPicker.setSelectedTextColor(themeColor);
        yearPicker.setHintTextColor(themeColor);
        yearPicker.setDividerColor(themeColor);
        monthPicker.setSelectedTextColor(themeColor);
        monthPicker.setHintTextColor(themeColor);
        monthPicker.setDividerColor(themeColor);
        dayPicker.setSelectedTextColor(themeColor);
        dayPicker.setHintTextColor(themeColor);
        dayPicker.setDividerColor(themeColor);
    }

    /**
     * Holds the picker values and the LunarCalendar built from them in the constructor.
     */
    public static class CalendarData {
        public int day;
        public int month;
        public boolean isGregorian = false;
        public int year;
        public LunarCalendar lunarCalendar;

        public CalendarData(int year, int month, int day, boolean isGregorian) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.isGregorian = isGregorian;
            computeCalendar();
        }

        private void computeCalendar() {
            if (isGregorian) {
                // month - 1 undoes the +1 that updateMonthPicker added to Calendar.MONTH.
                lunarCalendar = new LunarCalendar(year, month - 1, day);
            } else {
                // Converts a lunar picker position, which may count the leap month, back to a
                // month before building the lunar date.
                int lunarMonth = LunarUtils.getLunarMonthOfYear(month, year);
                lunarCalendar = new LunarCalendar(true, year, lunarMonth,
                        day);
            }
        }
    }
}
