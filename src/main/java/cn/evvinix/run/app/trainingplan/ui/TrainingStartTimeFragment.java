/*
 * One step of plan setup, in which the user picks a start date from three radio choices: today,
 * tomorrow, or a custom date shown by the group's third child. The dates array holds one Date per
 * child index and is rebuilt on every resume, and selectedIndex records which child is checked.
 * The Next button is enabled only once the chosen option has a date. Clicking Next passes that
 * date's milliseconds to presenter.setStartTime, and onRecordStart also requires Next to be
 * enabled.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.presenter.StartDatePresenter;
import cn.evvinix.run.app.trainingplan.presenter.StartDatePresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingLoadingView;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Training start time fragment.
 */
public class TrainingStartTimeFragment extends BaseStepFragment implements TrainingLoadingView {
    private static final String TAG = TrainingStartTimeFragment.class.getSimpleName();
    private View nextButton;
    private RadioGroup startDateGroup;
    private TextView customDateView;
    private final StartDatePresenter presenter = new StartDatePresenterImpl(this);
    /**
     * Indexed like the radio group's children: 0 is today at midnight, 1 is tomorrow at midnight,
     * and 2 is the custom date, or null until one is picked.
     */
    private Date[] dates;
    /**
     * Stays -1 until a radio button is checked.
     */
    private int selectedIndex = -1;

    public static BaseStepFragment newInstance(PlanNavigation navigation) {
        BaseStepFragment fragment = new TrainingStartTimeFragment();
        fragment.setCallback(navigation);
        return fragment;
    }

    /**
     * The picker opens on dates[2] if it is set, otherwise on the current moment; that same
     * calendar gives the minimum date, and seven days later gives the maximum. For example,
     * opening on the 10th with no custom date allows the 10th to the 17th, and reopening after
     * picking the 12th allows the 12th to the 19th.
     */
    private void showDatePicker() {
        final android.app.DatePickerDialog.OnDateSetListener callBack = new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                Date date = new Date();
                Calendar todayCalendar = Calendar.getInstance(Locale.getDefault());
                todayCalendar.setTime(date);

                Calendar userTimeCalendar = Calendar.getInstance(Locale.getDefault());
                // Both calendars start from the same instant and only the year, month and day of
                // the user calendar change, so picking today compares equal and is accepted.
                userTimeCalendar.setTime(date);
                userTimeCalendar.set(Calendar.YEAR, year);
                userTimeCalendar.set(Calendar.MONTH, month);
                userTimeCalendar.set(Calendar.DAY_OF_MONTH, day);
                // A past day clears the custom date, restores the placeholder text and disables
                // Next.
                if (todayCalendar.after(userTimeCalendar)) {
                    showToastMessage("选择的时间不能在今天之前!");
                    dates[2] = null;
                    customDateView.setText(R.string.start_from_specified);
                    disableNext();
                } else {
                    // The stored custom date keeps the current clock time, unlike entries 0 and 1,
                    // which are at midnight.
                    dates[2] = userTimeCalendar.getTime();
                    String dateToStr = TimeHelper.formatWithPattern(userTimeCalendar.getTimeInMillis(), "yyyy年MM月dd日");
                    customDateView.setText(dateToStr);
                    enableNext();
                }
            }
        };

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        if (dates[2] != null) {
            calendar.setTime(dates[2]);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), callBack, year,
                month, day);
        android.widget.DatePicker datePicker = dialog.getDatePicker();
        datePicker.setMinDate(calendar.getTimeInMillis());
        // Adding one WEEK_OF_MONTH moves the calendar forward seven days.
        calendar.add(Calendar.WEEK_OF_MONTH, 1);
        datePicker.setMaxDate(calendar.getTimeInMillis());
        dialog.show();
    }

    private void enableNext() {
        nextButton.setEnabled(true);
    }

    private void disableNext() {
        nextButton.setEnabled(false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        nextButton = rootView.findViewById(R.id.tv_next);
        startDateGroup = (RadioGroup) rootView.findViewById(R.id.rg_set_startdate);
        // The custom-date view must stay the third child of the group, because index 2 ties it to
        // dates[2].
        customDateView = (TextView) startDateGroup.getChildAt(2);
    }

    @Override
    public boolean onRecordStart() {
        return super.onRecordStart() && nextButton != null && nextButton.isEnabled();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_start_time;
    }

    @Override
    protected void onStart2() {
    }

    @Override
    protected void onResume2() {
        // A fresh array on every resume also drops any custom date picked earlier.
        dates = new Date[3];
        Calendar todayCalendar = Calendar.getInstance(Locale.getDefault());
        // Zeroing the hour, minute, second and millisecond fields gives today's midnight; adding
        // one day then gives tomorrow's.
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        dates[0] = todayCalendar.getTime();
        LogUtil2.debug(TAG, "today = " + todayCalendar.getTimeInMillis());
        todayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        dates[1] = todayCalendar.getTime();
        LogUtil2.debug(TAG, " tomorrow = " + todayCalendar.getTimeInMillis());
        nextButton.setOnClickListener(this);
        startDateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is turned into a child position, which is then used as the index
                // into dates.
                selectedIndex = group.indexOfChild(group.findViewById(checkedId));
                if (selectedIndex != 2) {
                    // 非自定义时间开始训练
                    enableNext();
                } else {
                    // Choosing the custom option leaves Next enabled if a date is already picked;
                    // otherwise Next stays disabled until the picker accepts a date.
                    if (dates[2] == null) {
                        disableNext();
                    }
                }
            }
        });
        customDateView.setOnClickListener(this);
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void hideLoading() {
        onVisibilityChanged(true);
        notifyEnabled();
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // Sends the selected entry as epoch milliseconds.
            presenter.setStartTime(dates[selectedIndex].getTime());
        } else if (v == customDateView) {
            showDatePicker();
        }
    }
}
