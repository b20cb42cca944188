package cn.evvinix.run.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import cn.evvinix.run.customviews.datepicker.GregorianLunarCalendarView;
import cn.evvinix.run.customviews.datepicker.LunarCalendar;
import cn.evvinix.run.customviews.datepicker.LunarUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The birthday picker's lunar mode: picker positions map to lunar months (with the leap month
 * after its month) and a lunar date maps to the right Gregorian day.
 */
@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {

    @Test
    public void lunarDatesMapToGregorianDays() {
        // Spring Festival 2023 was 22 January: lunar 2023-1-1.
        LunarCalendar newYear = new LunarCalendar(2023, Calendar.JANUARY, 22);
        assertArrayEquals(new int[]{2023, 1, 1},
                new int[]{newYear.get(LunarCalendar.LUNAR_YEAR), newYear.get(LunarCalendar.LUNAR_MONTH), newYear.get(LunarCalendar.LUNAR_DAY)});

        // 2023 has a leap 2nd month: picker position 3 is that leap month, which began on 22 March.
        assertEquals(2, LunarUtils.getLeapMonth(2023));
        assertEquals(13, LunarUtils.getLunarMonthNamesWithLeap(2).length);
        GregorianLunarCalendarView.CalendarData leap = new GregorianLunarCalendarView.CalendarData(2023, 3, 1, false);
        assertEquals(2023, leap.lunarCalendar.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, leap.lunarCalendar.get(Calendar.MONTH));
        assertEquals(22, leap.lunarCalendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(-2, leap.lunarCalendar.get(LunarCalendar.LUNAR_MONTH));

        // The position after the leap month is the 3rd month again (day 1 = 20 April 2023).
        GregorianLunarCalendarView.CalendarData third = new GregorianLunarCalendarView.CalendarData(2023, 4, 1, false);
        assertEquals(Calendar.APRIL, third.lunarCalendar.get(Calendar.MONTH));
        assertEquals(20, third.lunarCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
