/*
 * Lets the user pick a birth date and writes it into the app-wide RunnerInfo. initData snapshots
 * the stored date into the saved fields, limits the picker to between 100 and 4 years before
 * today, and preselects the stored date or the latest allowed one. submit copies the picker values
 * into that shared RunnerInfo and builds a UserInfoRequest from it. onBackPressed puts the
 * snapshot back.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.protocol.UserInfoRequest;
import cn.evvinix.run.protocol.RunnerInfo;
import cn.evvinix.run.utils.KeyboardUtils;

import java.util.Calendar;

public class SetAgeActivity extends BaseActivity implements DatePicker.OnDateChangedListener {

    private DatePicker datePicker;

    /**
     * Snapshot taken in initData and restored by onBackPressed. The month keeps DatePicker's
     * zero-based numbering, because it is passed to the picker and read back from it unchanged.
     */
    short savedYear;
    byte savedMonth;
    byte savedDay;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        datePicker = (DatePicker) findViewById(R.id.date_picker);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_age;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("设置出生日期");
        titleBar.setLeftViewAsBack(new SetAgeBackListener(this));

        TextView submitView = (TextView) LayoutInflater.from(this).inflate(R.layout.round_corner_btn_gradient, null);
        submitView.setText(getString(R.string.fkzxdpub_done));
        titleBar.setRightCustomView(submitView, new SetAgeDoneListener(this));
    }

    @Override
    protected void initData() {
        RunnerInfo info = MyApplication.getRunnerInfo();

        savedYear = info.birthYear;
        savedMonth = info.birthMonth;
        savedDay = info.birthDay;

        long now = System.currentTimeMillis();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // 设置最小日期
        Calendar minCal = Calendar.getInstance();
        // Only the year changes, so the bound keeps today's month and day. If the current year is
        // Y, the earliest date is this day in Y-100 and the latest, set below, is this day in Y-4.
        minCal.set(Calendar.YEAR, currentYear-100);
        datePicker.setMinDate(minCal.getTimeInMillis());

        // 设置最大日期
        Calendar maxCal = Calendar.getInstance();
        maxCal.set(Calendar.YEAR, currentYear-4);
        datePicker.setMaxDate(maxCal.getTimeInMillis());

        // 默认选中日期
        if(savedYear>0){
            datePicker.init(savedYear, savedMonth, savedDay, this);
        }else {
            // A stored year of 0 or below means no birth date is set, so the picker starts at the
            // latest allowed date, four years before today.
            datePicker.init(maxCal.get(Calendar.YEAR), maxCal.get(Calendar.MONTH),
                    maxCal.get(Calendar.DAY_OF_MONTH), this);
        }
    }

    final void submit() {
        KeyboardUtils.hideKeyboard(this);

        // 保存年月日
        RunnerInfo runnerInfo = MyApplication.getRunnerInfo();

        // The year fits in a short, and the month (0 to 11) and day (1 to 31) fit in a byte, which
        // matches the RunnerInfo field types.
        runnerInfo.birthYear = (short) datePicker.getYear();
        runnerInfo.birthMonth = (byte) datePicker.getMonth();
        runnerInfo.birthDay = (byte) datePicker.getDayOfMonth();

        //请求接口，提交
        UserInfoRequest request = new UserInfoRequest(runnerInfo);
        request.setCallback(new SetAgeResultCallback(this, "SetAgeActivity"));
        unregisterEvent(request);
    }

    @Override
    public void onClick(View v) {

    }



    @Override
    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {

    }

    @Override
    public void onBackPressed() {
        // Writing the snapshot back after the default back handling undoes any values that submit
        // copied into the shared RunnerInfo during this visit.
        super.onBackPressed();

        // 不保存年月日
        RunnerInfo runnerInfo = MyApplication.getRunnerInfo();

        runnerInfo.birthYear = savedYear;
        runnerInfo.birthMonth = savedMonth;
        runnerInfo.birthDay = savedDay;
    }
}
