/*
 * Shows one training day, keeping a week calendar strip and a pager of daily trainings in step. A
 * tapped day moves the pager, and a new page moves the calendar selection; each path hands that
 * day's exercise to presenter.handleTrainingClick. The view then sets the start button and status
 * through its show methods. The start button sends the current page's exercise to
 * presenter.startTraining.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.support.v7.app.AlertDialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingsummary.adapter.DailyTrainingPagerAdapter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingDetailPresenter;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingDetailPresenterImpl;
import cn.evvinix.run.app.trainingsummary.view.TrainingDetailView;
import cn.evvinix.run.app.trainingsummary.widget.CalendarDay;
import cn.evvinix.run.app.trainingsummary.widget.CalendarWeekView;
import cn.evvinix.run.app.trainingsummary.widget.OnDayItemSelectedListener;
import cn.evvinix.run.app.trainingsummary.widget.WeekCallback;
import cn.evvinix.run.app.trainingsummary.widget.WeekData;
import cn.evvinix.run.app.trainingsummary.widget.WeekView;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TrainingDetailFragment extends BaseFragment
    implements ViewPager.OnPageChangeListener,
    TrainingDetailView, CalendarWeekView.OnWeekPageChangedListener,
    OnDayItemSelectedListener, WeekCallback {

  private static final String TAG = TrainingDetailFragment.class.getSimpleName();

  private CalendarWeekView weekCalendar;
  private DailyTrainingPagerAdapter pagerAdapter;

  private ViewPager viewPager;

  /**
   * Created in onCreate, because it needs the training program loaded there.
   */
  private TrainingDetailPresenter presenter;

  private TextView startButton;

  /**
   * 当前点击的日期
   */
  private Calendar targetDate;

  //当前用户的训练计划
  private TrainingProgramInfo userInfo;

  /**
   * startTime and endTime hold the bounds from setCalendarData; both are 0 until then.
   */
  private long startTime;
  private long endTime;
  private View statusLayout;
  private View statusIcon;
  private TextView statusText;

  /**
   * The Calendar goes into the arguments as a Serializable under the same key
   * TrainingDetailActivity uses.
   */
  public static TrainingDetailFragment newInstance(Calendar time) {
    TrainingDetailFragment fragment = new TrainingDetailFragment();
    Bundle args = new Bundle();
    args.putSerializable("intent_target_date", time);
    fragment.setArguments(args);
    return fragment;
  }

  private void setTargetDate(Calendar date) {
    this.targetDate = date;
    updateTitle();
  }

  private void updateTitle() {
    // Needs titleBar to exist, which is why onResume2 also calls it.
    titleBar.setTitle(DateFormat.format("MM月dd日训练详情", targetDate));
  }

  private void showPaceIntro() {
    new AlertDialog.Builder(getActivity())
        .setView(R.layout.dialog_run_pace_intro)
        .create()
        .show();
  }

  @Override public void onRecordStart() {
    statusLayout.setVisibility(View.GONE);
    startButton.setVisibility(View.VISIBLE);
    startButton.setText(R.string.continue_exercise);
    startButton.setEnabled(true);
  }

  @Override
  protected void initViews(View rootView, Bundle savedInstanceState) {
    weekCalendar = (CalendarWeekView) rootView.findViewById(R.id.wcv_week_calendar);
    viewPager = (ViewPager) rootView.findViewById(R.id.vp_daily_trainings);
    startButton = (TextView) rootView.findViewById(R.id.btn_start_training);
    startButton.setOnClickListener(this);
    statusLayout = rootView.findViewById(R.id.fl_exercise_state);
    statusIcon = rootView.findViewById(R.id.icon_exercise_state);
    statusText = (TextView) rootView.findViewById(R.id.tv_exercise_state);
  }

  @Override
  public void onDayItemSelected2(CalendarDay day) {
    LogUtil2.debug(TAG, "onDayItemSelected() called with: ");
    Date d = day.date.getTime();
    LogUtil2.debug(TAG, "onDayChanged = " + d.toLocaleString());
    setTargetDate(day.date);

    // Whole days from the first day of the first loaded week to the chosen day, which is the pager
    // index. For example, a first day of Mar 1 00:00 and a chosen day of Mar 9 00:00 give 8 ×
    // 86400000 / 86400000 = 8.
    int index = (int) ((day.date.getTimeInMillis() - this.weekCalendar.getData().
        get(0).days[0].date.getTimeInMillis()) / 86400000L);
    LogUtil2.debug(TAG, "index = " + index + " mVpTrainningContent.getCurrentItem() = " + viewPager.getCurrentItem());
    // When this changes the page, onPageSelected also runs, so handleTrainingClick is reached from
    // both paths.
    viewPager.setCurrentItem(index, true);
    presenter.handleTrainingClick((ExerciseInfoBean) day.marker, userInfo);
  }

  @Override public void onWeekPageChanged2(WeekView next, WeekData weekData) {
    LogUtil2.debug(TAG, "onWeekPageChanged() called with: ");
  }

  @Override
  public void showCompleted(ExerciseInfoBean bean) {
    // The completed state hides the button and shows a green check with "已完成".
    statusLayout.setVisibility(View.VISIBLE);
    startButton.setVisibility(View.GONE);
    Resources resources = MyApplication.getInstance().getResources();
    statusText.setText("已完成");
    statusText.setTextColor(resources.getColor(R.color.Cassist_3));
    statusIcon.setBackgroundResource(R.drawable.img_checked_green);
  }

  @Override public void setRecords(List<ExerciseInfoBean> records) {
    // pagerAdapter is created in onResume2, which runs before loadCalendar.
    pagerAdapter.setDays(records);
  }

  @Override public void setCalendarData(List<WeekData> data, long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
    weekCalendar.setData(data);
    // Reselects targetDate without animation once the new weeks are set.
    weekCalendar.updateSelectedDay(targetDate, false);
  }

  @Override public void onVisibilityChanged(boolean visible) {
    statusLayout.setVisibility(View.GONE);
    startButton.setVisibility(View.VISIBLE);
    // The make-up label "我要补练" is enabled only when visible is true.
    startButton.setText("我要补练");
    startButton.setEnabled(visible);
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_training_detail;
  }

  @Override public void showStartTraining(ExerciseInfoBean bean) {
    statusLayout.setVisibility(View.GONE);
    startButton.setVisibility(View.VISIBLE);
    startButton.setText(R.string.start_trainning);
    startButton.setEnabled(true);
  }

  @Override
  public boolean hasRecord(CalendarDay day) {
    // True only when the day's marker is an ExerciseInfoBean of type 0.
    return day != null && day.marker != null && day.marker instanceof ExerciseInfoBean &&
        (((ExerciseInfoBean) day.marker).type == 0);
  }

  @Override
  protected void onStart2() {
    titleBar.setLeftViewAsBack(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });
    titleBar.setMenuAction(R.menu.menu_info, new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        showPaceIntro();
        AnalyticsReporter.reportStringOp610(TrainingBiz.getProgramId());
        return true;
      }
    });
  }

  @Override public void showNotStartable(ExerciseInfoBean bean) {
    statusLayout.setVisibility(View.GONE);
    startButton.setVisibility(View.VISIBLE);
    startButton.setText(R.string.start_trainning);
    startButton.setEnabled(false);
  }

  @Override
  public boolean isHighlighted(CalendarDay day) {
    long dayTime = day.date.getTimeInMillis();
    // True for days outside startTime..endTime; before setCalendarData both are 0, so every day
    // after the epoch is highlighted.
    return dayTime < startTime || dayTime > endTime;
  }

  @Override
  protected void onResume2() {
    updateTitle();
    // Each resume creates a fresh adapter and wires the listeners, then triggers loadCalendar so
    // its results find them in place.
    viewPager.setAdapter(pagerAdapter = new DailyTrainingPagerAdapter());
    viewPager.addOnPageChangeListener(this);
    weekCalendar.setOnDayItemSelectedListener(this);
    weekCalendar.setOnWeekPageChangedListener(this);
    weekCalendar.setWeekCallback(this);
    presenter.loadCalendar();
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

  /**
   * Hides both the status block and the start button.
   */
  @Override public void getClassName() {
    statusLayout.setVisibility(View.GONE);
    startButton.setVisibility(View.GONE);
  }

  @Override public void onClick(View v) {

    switch (v.getId()) {
      case R.id.btn_start_training:
        // Uses the program's current training id and the exercise on the page being shown.
        String trainId = userInfo.currentTrainId;
        ExerciseInfoBean bean = pagerAdapter.getDayItem(viewPager.getCurrentItem());
        presenter.startTraining(getActivity(), trainId, bean);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Loaded first, because the date fallback below reads userInfo.startTime.
    userInfo = TrainingBiz.getTrainingProgram();
    Object o = getArguments().getSerializable("intent_target_date");
    if (o != null && o instanceof Calendar) {
      targetDate = (Calendar) o;
    } else {
      targetDate = Calendar.getInstance();
      // Without a date argument, it opens on the program's start time.
      targetDate.setTimeInMillis(userInfo.startTime);
    }
    presenter = new TrainingDetailPresenterImpl(this, userInfo);
  }

  @Override public void onPageScrollStateChanged(int state) {
  }

  @Override public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {

  }

  @Override public void onPageSelected(int position) {
    ExerciseInfoBean bean = pagerAdapter.getDayItem(position);
    LogUtil2.debug(TAG, "onPageSelected() called with: " + "position = [" + position + "]" +
        " bean==null " + (bean == null));
    presenter.handleTrainingClick(bean, userInfo);
    // Moves the calendar selection to the same day offset as the page, with animation.
    weekCalendar.selectDayOffset(position, true);
  }
}
