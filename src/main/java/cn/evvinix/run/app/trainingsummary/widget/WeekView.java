/*
 * Draws one week as seven day-of-month numbers in equal columns and lets the user pick a day by
 * touch. setData binds the week; the selection is an index into its days, set by a tap in
 * onTouchEvent or by setSelected or setSelectedDay, each of which notifies the day listener. While
 * drawing, a WeekCallback, if set, decides per day the number's color and whether a record dot
 * appears.
 */
package cn.evvinix.run.app.trainingsummary.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.Calendar;

public class WeekView extends View {
    private static final String TAG = WeekView.class.getSimpleName();

    private Paint paint;
    private float density;
    private int normalTextColor;
    private int secondaryTextColor;
    private int disabledTextColor;
    private int bgColor;
    /**
     * Captured once when the view is built; the today styling compares against this snapshot.
     */
    private Calendar today;
    private WeekData week;
    private OnDayItemSelectedListener dayItemSelectedListener;
    private WeekCallback weekCallback;
    /**
     * Index into week.days, or -1 for none; pressedIndex holds the column last hit by a touch and
     * persists between gestures.
     */
    private int selectedIndex = -1;
    private int pressedIndex = -1;

    /**
     * True for the same instance, equal Calendars, or matching year, month and day of month
     * regardless of time of day.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1 == c2 || c1.equals(c2) || (
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    public WeekView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        Resources resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(density * 16);
        today = Calendar.getInstance();
        normalTextColor = resources.getColor(R.color.Cm_normal);
        secondaryTextColor = resources.getColor(R.color.Ctext2);
        disabledTextColor = resources.getColor(R.color.pure_gray);
        bgColor = resources.getColor(R.color.Cbg2);
    }

    private boolean hitTestDay(float x, float y) {
        boolean hitted = false;
        final int xStart = getPaddingLeft();
        final int yStart = getPaddingTop();
        // Integer division gives whole-pixel columns, and casting truncates toward zero, so a
        // touch less than one column left of the content, or one row above it, still maps to
        // column 0 or row 0.
        final float width = (getMeasuredWidth() - xStart - getPaddingRight()) / 7;
        final float height = getMeasuredHeight() - yStart - getPaddingBottom();
        int weekIndex = (int)((x - xStart) / width);
        int rankIndex = (int)((y - yStart) / height);
        int index = rankIndex * 7 + weekIndex;
        if (rankIndex == 0 && weekIndex >= 0 && weekIndex < 7) {
            hitted = true;
            pressedIndex = index;
        }

        return hitted;
    }

    public Calendar getFirstDay() {
        return week.days[0].date;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (week != null) {
            final int xStart = getPaddingLeft();
            final int yStart = getPaddingTop();
            final int width = getMeasuredWidth() - xStart;
            final int height = getMeasuredHeight() - yStart;
            final float rankWidth = (width - getPaddingRight()) / 7;
            final float rankHeight = height - getPaddingBottom();
            boolean hasDecoration = false;
            if (weekCallback != null) {
                hasDecoration = true;
            }
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            final float height2half = (fontMetrics.descent - fontMetrics.ascent)/2;

            for (int i = 0; i < week.days.length; i++) {
                CalendarDay day = week.days[i];
                float x = xStart + (0.5f + i) * rankWidth;
                float y = yStart + 0.5f * rankHeight;

                // A selected today gets a normalTextColor disc with white text and dot; another
                // selected day gets a bgColor disc. Unselected today keeps normalTextColor text,
                // and other days use disabledTextColor when highlighted, else secondaryTextColor.
                boolean isToday = isSameDay(day.date, today);
                boolean isSelected = i == selectedIndex;
                boolean hasTask = false;
                boolean isTodaySelected = isToday && isSelected;

                if (isSelected) {
                    paint.setColor(isToday ? normalTextColor : bgColor);
                    canvas.drawCircle(x, y, 18 * density, paint);
                }

                boolean isHighlighted = hasDecoration && weekCallback.isHighlighted(day);
                if (isToday) {
                    paint.setColor(isSelected ? Color.WHITE : normalTextColor);
                } else {
                    paint.setColor(isHighlighted ? disabledTextColor : secondaryTextColor);
                }
                canvas.drawText("" + day.date.get(Calendar.DAY_OF_MONTH), x, y + paint.descent(), paint);

                if (hasDecoration) {
                    hasTask = weekCallback.hasRecord(day);
                }

                if (hasTask) {
                    paint.setColor(isTodaySelected ? Color.WHITE : normalTextColor);
                    // Dot of radius 2 dp, 4 dp plus half a text height below the cell centre.
                    canvas.drawCircle(x, y + 4 * density + height2half, 2* density, paint);
                }
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text size is already in pixels and is scaled by density again, e.g. at density 3 the 48
        // px size asks for 1008 px across and 144 px down plus padding, before resolveSize applies
        // the parent's limits.
        int width = (int)(paint.getTextSize() * 7 * density) + getPaddingRight() + getPaddingLeft();
        int height = (int)(paint.getTextSize() * density) + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dayItemSelectedListener == null) return false;

        boolean handled = true;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            boolean hit = hitTestDay(event.getX(), event.getY());
            if (hit) {
                invalidate();
            }

            // Declining ACTION_DOWN when nothing has been pressed means the rest of that gesture
            // is not delivered here.
            if (pressedIndex == -1) {
                handled = false;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            boolean hit = hitTestDay(event.getX(), event.getY());
            if (hit) {
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            boolean hit = hitTestDay(event.getX(), event.getY());
            // Compares the last pressed column with the selection: with 2 selected, a tap in
            // column 4 selects 4 and reports days[4], while tapping the selected day again reports
            // nothing. The selection follows pressedIndex even when the finger lifts outside the
            // row.
            boolean changed = pressedIndex != selectedIndex;
            if (hit && changed) {
                invalidate();
            }
            if (changed) {
                selectedIndex = pressedIndex;
                CalendarDay day = week.days[selectedIndex];
                dayItemSelectedListener.onDayItemSelected2(day);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (pressedIndex != -1) {
                pressedIndex = -1;
                invalidate();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Does not reset selectedIndex, so a recycled view keeps its old index until setSelectedDay
     * runs.
     */
    public void setData(WeekData data) {
        week = data;
        invalidate();
    }

    public void setOnDayItemSelectedListener(OnDayItemSelectedListener listener) {
        dayItemSelectedListener = listener;
    }

    /**
     * An index outside 0 to 6 leaves the selection unchanged and only redraws when it differs. A
     * valid index is stored and reported to the listener even when set from code, so binding a
     * page that holds the chosen day also fires the callback.
     */
    public void setSelected(int index) {
        if (index < 0 || index >= 7) {
            if (selectedIndex != index) {
                invalidate();
            }
            return;
        }

        selectedIndex = index;
        invalidate();
        if (dayItemSelectedListener != null) {
            CalendarDay calendarDay = week.days[selectedIndex];
            dayItemSelectedListener.onDayItemSelected2(calendarDay);
        }
    }

    /**
     * calendar and week must be non-null; the first matching day is selected through setSelected,
     * or the selection is cleared when the week lacks the date.
     */
    public void setSelectedDay(Calendar calendar) {
        boolean found = false;
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "setSelectedDay = " + TimeHelper.formatDateTimeMinute(calendar.getTimeInMillis()));
        }

        for (int i = 0; i < week.days.length; i++) {
            if (isSameDay(week.days[i].date, calendar)){
                setSelected(i);
                found = true;
                break;
            }
        }

        if (!found) {
            selectedIndex = -1;
            invalidate();
        }
    }

    public void setWeekCallback(WeekCallback callback) {
        weekCallback = callback;
    }

}
