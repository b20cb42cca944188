/*
 * Shows a paged strip of weeks, where each ViewPager page is a WeekView bound to one WeekData from
 * the weeks list. setData copies the list in and rebinds every page. The chosen day lives in
 * selectedDay and is pushed into each page as it is instantiated, while setSelectedDay scrolls to
 * the week holding a date and marks it there. Day and week callbacks are handed to each WeekView
 * at instantiation, and page changes are reported with the page's view and data.
 */
package cn.evvinix.run.app.trainingsummary.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class CalendarWeekView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private List<WeekData> weeks;
    private WeekPagerAdapter adapter;
    private OnDayItemSelectedListener onDayItemSelectedListener;

    /**
     * Selects the date dayOffset days after the first day of the first week; e.g. offset 9 with
     * consecutive seven-day weeks lands on the second day of the second week. weeks must not be
     * empty. Adding to DAY_OF_WEEK moves by whole days across week and month ends. The Calendar
     * already held in selectedDay is changed in place, so an instance passed earlier to
     * updateSelectedDay is mutated too.
     */
    public void selectDayOffset(int dayOffset, boolean smoothScroll) {
        Calendar firstWeekDate = weeks.get(0).days[0].date;
        if (selectedDay == null) {
            selectedDay = Calendar.getInstance();
        }
        selectedDay.setTimeInMillis(firstWeekDate.getTimeInMillis());
        selectedDay.add(Calendar.DAY_OF_WEEK, dayOffset);
        setSelectedDay(selectedDay, smoothScroll);
    }

    private Calendar selectedDay;
    private WeekCallback weekCallback;
    private OnWeekPageChangedListener onWeekPageChangedListener;

    public CalendarWeekView(Context context) {
        super(context);
        initView(context);
    }

    public CalendarWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        weeks = new ArrayList<>();
        LayoutInflater.from(context).inflate(R.layout.layout_calendar_week_view, this, true);
        pager = (ViewPager)findViewById(R.id.vp_weeks);
        adapter = new WeekPagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

        if (isInEditMode()) {
            setData(createSampleWeeks());
            selectedDay = Calendar.getInstance();
        }
    }

    /**
     * Builds four weeks starting at the current one: each day keeps the current time but takes
     * DAY_OF_WEEK 1 to 7 (SUNDAY to SATURDAY), and about half the days get a marker; year and
     * month come from the week's start, which then advances one week.
     */
    public List<WeekData> createSampleWeeks() {
        List<WeekData> data = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        Random rand = new Random(today.getTimeInMillis());
        for (int i = 0; i < 4; i++) {
            CalendarDay[] days = new CalendarDay[7];
            for (int j = 0; j < 7; j++) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(today.getTimeInMillis());
                calendar.set(Calendar.DAY_OF_WEEK, j + 1);
                days[j] = new CalendarDay(rand.nextBoolean() ? new Object() : null, calendar);
            }
            WeekData week = new WeekData(today.get(Calendar.YEAR), today.get(Calendar.MONTH), days);
            today.add(Calendar.WEEK_OF_MONTH, 1);
            data.add(week);
        }

        return data;
    }

    /**
     * Scrolls to the page whose week contains calendar and marks the day there, but does not store
     * the date in selectedDay; a null calendar does nothing.
     */
    public void setSelectedDay(Calendar calendar, boolean smoothScroll) {
        if (calendar != null) {
            LogUtil2.debug("setSelectedDay", TimeHelper.formatDateTimeMinute(calendar.getTimeInMillis()));
            // Stays 0 when no week holds the date, and the break ends only the day loop, so if
            // several weeks contain the date the last one wins.
            int position = 0;
            for (int i = 0; i < weeks.size(); i++) {
                CalendarDay[] days = weeks.get(i).days;
                for (CalendarDay day : days) {
                    if (WeekView.isSameDay(day.date, calendar)) {
                        position = i;
                        break;
                    }
                }
            }
            if (position != pager.getCurrentItem()) {
                pager.setCurrentItem(position, smoothScroll);
            }
            WeekView weekView = adapter.getWeekView(position);
            if (weekView != null) {
                weekView.setSelectedDay(calendar);
            }
        }
    }

    /**
     * Keeps the reference, moves to its week, then rebinds every page so pages built from the old
     * selectedDay are replaced.
     */
    public void updateSelectedDay(Calendar day, boolean smoothScroll) {
        selectedDay = day;
        setSelectedDay(day, smoothScroll);
        adapter.notifyDataSetChanged();
    }

    public List<WeekData> getData() {
        return weeks;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (onWeekPageChangedListener != null) {
            WeekView weekView = adapter.getWeekView(position);
            WeekData data = weeks.get(position);
            onWeekPageChangedListener.onWeekPageChanged2(weekView, data);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Copies the items, so later changes to the caller's list are not seen here.
     */
    public void setData(List<WeekData> data) {
        weeks.clear();
        weeks.addAll(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stored only; pages receive it in instantiateItem, so pages already built keep the previous
     * listener until they are re-instantiated.
     */
    public void setOnDayItemSelectedListener(OnDayItemSelectedListener l) {
        onDayItemSelectedListener = l;
    }

    public interface OnWeekPageChangedListener {
        void onWeekPageChanged2(WeekView weekView, WeekData weekData);
    }

    public void setOnWeekPageChangedListener(OnWeekPageChangedListener l) {
        onWeekPageChangedListener = l;
    }

    public void setWeekCallback(WeekCallback callback) {
        weekCallback = callback;
    }

    private class WeekPagerAdapter extends PagerAdapter {
        private Queue<View> recycledViews = new LinkedList<>();
        private SparseArray<WeekView> weekViews = new SparseArray<>();

        public WeekView getWeekView(int position) {
            return weekViews.get(position);
        }

        @Override
        public int getCount() {
            return weeks.size();
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged destroy and re-instantiate all live pages,
         * which is how new weeks and a new selectedDay reach them.
         */
        @Override
        public int getItemPosition(Object object) {
            // invalidate adapter
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            recycledViews.offer((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WeekView view = (WeekView) recycledViews.poll();
            if (view == null) {
                view = new WeekView(container.getContext());
            }
            // A recycled view may still carry another week's state, so listeners, data and
            // selection are all rebound from current fields on every instantiation.
            view.setOnDayItemSelectedListener(onDayItemSelectedListener);
            view.setWeekCallback(weekCallback);
            view.setData(weeks.get(position));
            view.setSelectedDay(selectedDay);
            weekViews.put(position, view);
            container.addView(view);
            return view;
        }
    }
}
