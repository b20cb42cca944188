/*
 * Collects the inputs for a training plan on one form: birth date, height, weight, start date and
 * answers to plan issues. Each value goes into PlanFormPresenter as soon as it is picked. initData
 * needs the plan details from the intent; it hands them to the presenter, builds the issue rows
 * from them and fills the form from the stored user profile. Each setter button opens its own
 * picker dialog through onClick, and the complete button calls submit. The presenter answers
 * through the TrainingClassView callbacks, which toggle the loading view, the complete button and
 * progress dialogs, or move on to the schedule screen.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.customviews.NumberPickerView;
import cn.evvinix.run.customviews.PlanIssuesLayout;
import cn.evvinix.run.customviews.datepicker.GregorianLunarCalendarView;
import cn.evvinix.run.app.trainingplan.presenter.PlanFormPresenter;
import cn.evvinix.run.app.trainingplan.presenter.PlanFormPresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingClassView;
import cn.evvinix.run.message.ChoiceBean;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.Calendar;
import java.util.Locale;

public class MakeTrainingPlanActivity2 extends BaseActivity implements TrainingClassView {

    private TextView ageText;
    private TextView heightText;
    private TextView weightText;
    private TextView startTimeText;
    private View completeButton;
    private View loadingView;
    private PlanIssuesLayout issuesLayout;
    private TextView trainingPeriodText;
    private TextView trainingDaysText;

    private PlanFormPresenter presenter = new PlanFormPresenterImpl(this,
            "MakeTrainingPlanActivity2");

    /**
     * Fills the form from the user profile and pushes each usable value into the presenter; a zero
     * field counts as unset and leaves its text unchanged.
     */
    private void refreshFromProfile() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        int year = profile.birthYear;
        int month = profile.birthMonth;
        int day = profile.birthDay;
        Calendar now = Calendar.getInstance();
        // Age is only the difference of calendar years, so a birthday still to come this year is
        // counted as already passed.
        int age = now.get(Calendar.YEAR) - year;

        if (age > 0) {
            // The birth date reaches the presenter only when year, month and day are all nonzero;
            // the stored month is 1-based, hence month - 1 for Calendar.
            if (year != 0 && month != 0 && day != 0) {
                now.set(year, month - 1, day);
                presenter.setBirthDate(now.getTime());
            }

            ageText.setText(getString(R.string.age_format, age));
        } else {
            ageText.setText(null);
        }

        // Height is truncated to whole centimetres, e.g. 172.6 becomes 172, which is both stored
        // and shown.
        int height = (int) profile.stature;
        if (height != 0) {
            presenter.setHeight(height);
            heightText.setText(String.format(Locale.getDefault(), "%d厘米", height));
        }

        float weight = profile.weight;
        int smallWeight = (int) weight;
        // The nonzero test uses the truncated value, so a weight below 1 kg counts as unset. The
        // presenter still gets the full float, e.g. 65.5 is shown as 65.5公斤.
        if (smallWeight != 0) {
            presenter.setWeight(weight);
            weightText.setText(String.format(Locale.getDefault(), "%.1f公斤", weight));
        }
    }

    @Override
    public void showProgressRange(int trainingPeriod, int trainingDays) {
        // -1 marks that there is no range, so both texts are cleared; in either case the loading
        // view is hidden.
        if (trainingPeriod == -1) {
            trainingPeriodText.setText(null);
            trainingDaysText.setText(null);
        } else {
            trainingPeriodText.setText(String.format(Locale.getDefault(), "%d天", trainingPeriod));
            trainingDaysText.setText(String.format(Locale.getDefault(), "%d天", trainingDays));
        }

        loadingView.setVisibility(View.GONE);
    }

    /**
     * Offers today or tomorrow as the start; the chosen day goes to the presenter and is shown as
     * a Chinese date.
     */
    private void m() {
        DialogUtil.showActionDialog(this, "选择训练计划的开始时间", new String[]{"今天开始", "明天开始"}, new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View v, int which) {
                if (which == 0) {
                    Calendar today = Calendar.getInstance();
                    presenter.setStartDate(today.getTime());
                    startTimeText.setText(TimeHelper.formatChineseDate(today));
                } else if (which == 1) {
                    Calendar today = Calendar.getInstance();
                    // Tomorrow is now plus 86400000 ms (24 hours), so the time of day is kept
                    // rather than set to midnight.
                    today.setTimeInMillis(System.currentTimeMillis() + 86400000L);
                    presenter.setStartDate(today.getTime());
                    startTimeText.setText(TimeHelper.formatChineseDate(today));
                }
            }
        });
    }

    private void n() {
        // A date already picked in this form takes precedence over the profile's stored birth
        // date.
        Calendar birthdayValue = presenter.getBirthDate();

        int year;
        int month;
        int dayOfMonth;

        if (birthdayValue == null) {
            UserBaseInfoBean profile = MyApplication.getUserProfile();
            year = profile.birthYear;
            // Profile months are 1-based while Calendar months are 0-based, so one is subtracted
            // here; the presenter's Calendar needs no shift.
            month = profile.birthMonth - 1;
            dayOfMonth = profile.birthDay;
        } else {
            year = birthdayValue.get(Calendar.YEAR);
            month = birthdayValue.get(Calendar.MONTH);
            dayOfMonth = birthdayValue.get(Calendar.DATE);
        }

        Calendar today = Calendar.getInstance();
        // A year before 1900 or not earlier than the current year, or a month or day out of range,
        // replaces the whole date with a fixed default so the picker opens on a valid day.
        if (year >= today.get(Calendar.YEAR) || year < 1900 ||
                month < 0 || month > 11 || dayOfMonth < 1 || dayOfMonth > 31) {
            year = 1990;
            month = 0;
            dayOfMonth = 1;
        }

        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_date_picker);
        final GregorianLunarCalendarView picker = (GregorianLunarCalendarView)dialog.findViewById(R.id.date_picker);
        assert picker != null;

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        picker.setDate(calendar);
        // Doubles the platform scroll friction so the date wheels slow down faster.
        ViewUtil.setPickerFriction(picker, 2.0f * ViewConfiguration.getScrollFriction());
        // The same Calendar, once it has seeded the picker, is reset to now and becomes the upper
        // bound for the confirm handler.
        calendar.setTimeInMillis(System.currentTimeMillis());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    int year = ((NumberPickerView) picker.getNumberPickerYear()).getValue();
                    int month = ((NumberPickerView) picker.getNumberPickerMonth()).getValue();
                    int day = ((NumberPickerView) picker.getNumberPickerDay()).getValue();
                    int currentYear = calendar.get(Calendar.YEAR);
                    // The picker's month is 1-based, so MONTH is shifted up by one before
                    // comparing. A birth date after today is refused, e.g. picked month 4 against
                    // current month 3 in the same year.
                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                    if (year > currentYear || (year == currentYear && month > currentMonth)
                            || (year == currentYear && month == currentMonth && day > currentDay)) {
                        showToastMessage("生日超出范围");
                    } else {
                        Calendar temp = Calendar.getInstance();
                        temp.set(year, month - 1, day);
                        presenter.setBirthDate(temp.getTime());
                        // The age shown is again just the difference of years, while the presenter
                        // receives the full date.
                        ageText.setText(getString(R.string.age_format, currentYear - year));
                    }
                }
                // Runs for both buttons, so cancel and confirm both close the dialog.
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.select_birthdate);
        dialog.show();
    }

    private void o() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        int init = (int) profile.stature;
        // With no stored height the picker opens at 170 cm for gender 1 and 160 cm otherwise.
        if (init <= 0) {
            init = profile.gender == 1 ? 170 : 160;
        }

        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_number_picker);
        final NumberPickerView picker = (NumberPickerView) dialog.findViewById(R.id.number_picker);
        assert picker != null;

        // Label i shows value i + 50, giving 201 labels for the 50 to 250 range; value 170 is
        // label 120.
        String[] heights = new String[201];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = (i + 50) + "";
        }
        picker.setDisplayedValues(heights);
        picker.setMinValue(50);
        picker.setMaxValue(250);
        picker.setValue(init);
        picker.setHintText(getString(R.string.centimetre));

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    int heightValue = picker.getValue();
                    presenter.setHeight(heightValue);
                    heightText.setText(String.format(Locale.getDefault(), "%d厘米", heightValue));
                }

                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.height);
        dialog.show();
    }

    private void p() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        // Weight is handled in tenths of a kilogram so the integer picker can step by 0.1, e.g.
        // 65.5 kg becomes 655.
        int init = (int) (profile.weight * 10);
        if (init <= 0) {
            // An unset weight defaults to 70.0 kg for gender 1 and 60.0 kg otherwise.
            init = profile.gender == 1 ? 700 : 600;
        }

        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_number_picker);
        final NumberPickerView picker = (NumberPickerView) dialog.findViewById(R.id.number_picker);
        assert picker != null;
        // Values 100 to 2500 map to labels 10.0 to 250.0 kg, 2401 in all, at label index value -
        // 100.
        String[] weights = new String[2401];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = String.format(Locale.getDefault(), "%.1f", (i + 100) / 10.0f);
        }
        picker.setDisplayedValues(weights);
        picker.setMinValue(100);
        picker.setMaxValue(2500);
        picker.setValue(init);
        picker.setHintText(getString(R.string.kilogram));
        picker.setFriction(1.0f * ViewConfiguration.getScrollFriction());

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    // Dividing by 10 undoes the tenths, e.g. 655 gives 65.5.
                    float weightValue = picker.getValue() / 10.0f;
                    presenter.setWeight(weightValue);
                    weightText.setText(String.format(Locale.getDefault(), "%.1f公斤", weightValue));
                }

                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.body_weight);
        dialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_make_training_plan2;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // All four setter buttons and the complete button use this activity as their listener;
        // onClick dispatches by view id.
        findViewById(R.id.btn_set_height).setOnClickListener(this);
        findViewById(R.id.btn_set_weight).setOnClickListener(this);
        findViewById(R.id.btn_set_age).setOnClickListener(this);
        findViewById(R.id.btn_set_starttime).setOnClickListener(this);

        completeButton = findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);

        heightText = (TextView) findViewById(R.id.tv_height_value);
        weightText = (TextView) findViewById(R.id.tv_weight_value);
        ageText = (TextView) findViewById(R.id.tv_age_value);
        startTimeText = (TextView) findViewById(R.id.tv_starttime_value);

        issuesLayout = (PlanIssuesLayout) findViewById(R.id.issues_layout);
        issuesLayout.setOnItemClickListener(new PlanIssuesLayout.ItemClickListener() {
            // The option index picked in the dialog is stored under the row's position, and the
            // row text shows the matching option.
            public void onItemClick(final int position, final ChoiceBean choice, final TextView text) {
                DialogUtil.showActionDialog(MakeTrainingPlanActivity2.this,
                        choice.topic, choice.options, new DialogUtil.OnActionClickListener() {
                            public void onActionClick(View v, int which) {
                                presenter.setIssueChoice(position, which);
                                text.setText(choice.options[which]);
                            }
                        });
            }
        });

        loadingView = findViewById(R.id.loading_view);
        trainingPeriodText = (TextView) findViewById(R.id.tv_training_period);
        trainingDaysText = (TextView) findViewById(R.id.tv_training_days);
    }

    @Override
    public void setRefreshing(boolean running) {
        // The complete button is enabled exactly when the flag is true.
        completeButton.setEnabled(running);
    }

    @Override
    protected void initTitleBar() {
        // Back here closes the form directly, without a confirm dialog.
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.make_training_plan);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        TrainingPlanDetailsResponse response = (TrainingPlanDetailsResponse) intent
                .getSerializableExtra("intent_train_plan_detail");
        // The plan details extra is required; without it the screen fails at once rather than
        // showing an empty form.
        if (response == null) {
            throw new NullPointerException("null");
        }

        // The presenter gets the details first; then the issue rows are built and the profile
        // values are pushed in.
        presenter.setPlanDetails(response);

        issuesLayout.setPlanIssues(response.getIssue());
        refreshFromProfile();
    }

    @Override
    public void showEmpty() {
        // An empty result sends the user to the schedule screen and closes this form.
        TrainingScheduleActivity.start(this);
        finish();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(this);
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void showContent() {
        // Shows the network failure message to the user.
        showToastMessage("创建失败，请检查网络重试");
    }

    @Override
    public void showError() {
        // Makes the loading view visible again; showProgressRange is what hides it.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_set_height) {
            o();
        } else if (id == R.id.btn_set_weight) {
            p();
        } else if (id == R.id.btn_set_age) {
            n();
        } else if (id == R.id.btn_set_starttime) {
            m();
        } else if (id == R.id.btn_complete) {
            presenter.submit();
        }
    }
}
