/*
 * Collects the user's height, weight and birthdate through three picker dialogs and submits them
 * with UserInfoPresenter. The user can also skip straight to MainActivity. initData creates the
 * presenter. UserInfoView callbacks fill the fields (showUserInfo), show and hide progress
 * (onRetry, refreshData) and leave the page after saving (showSaveSuccess). The fields height,
 * weight and mBirth* are shared by showUserInfo, the three pickers and the submit click. A value
 * of zero means "not chosen yet", and the complete button is enabled once all three values are
 * set.
 */
package cn.evvinix.run.app.setting.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.setting.presenter.UserInfoPresenter;
import cn.evvinix.run.app.setting.presenter.UserInfoPresenterImpl;
import cn.evvinix.run.app.setting.view.UserInfoView;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.customviews.NumberPickerView;
import cn.evvinix.run.customviews.datepicker.GregorianLunarCalendarView;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.ViewUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * 设置用户额外信息
 */
public class SetUserAddedInfoActivity extends BaseActivity implements UserInfoView {
    private static final String TAG = SetUserAddedInfoActivity.class.getSimpleName();

    private TextView mHeightView;
    private TextView mWeightView;
    private TextView mBirthdateView;
    private Button mCompleteButton;
    private UserInfoPresenter mPresenter;
    /**
     * Height is held in whole centimetres and weight in kilograms with one decimal. In both, 0
     * means unset, and the display code and the picker defaults test for that.
     */
    private int height = 0;
    private float weight = 0;
    /**
     * The birth month is 1-based (1..12), unlike java.util.Calendar. A year below 1900, including
     * the initial 0, makes isBirthdateValid false.
     */
    private int mBirthYear = 0;
    private int mBirthMonth = 0;
    private int mBirthDay = 0;
    /**
     * -1 means gender unknown. The pickers treat 1 as the case with the larger defaults (170 cm,
     * 70.0 kg); any other value gets 160 cm and 60.0 kg.
     */
    private byte gender = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_user_added_info;
    }

    @Override
    public void showUserInfo(byte gender, float height, float weight, short birthYear, byte birthMonth,
                             byte birthDay) {
        this.gender = gender;
        // The height is truncated to whole centimetres, so 172.8 becomes 172.
        this.height = (int) height;
        this.weight = weight;
        mBirthYear = birthYear;
        mBirthMonth = birthMonth;
        mBirthDay = birthDay;
        // This may enable the complete button. It never disables it, so a zero value arriving here
        // does not turn the button off again.
        updateCompleteButton();
        // Zero values leave the text views untouched, so nothing is shown for an unset value.
        if (this.height != 0) {
            mHeightView.setText(String.format(Locale.getDefault(), "%d%s", this.height,
                    getString(R.string.centimetre)));
        }
        if (this.weight != 0) {
            mWeightView.setText(String.format(Locale.getDefault(), "%.1f%s", this.weight,
                    getString(R.string.kilogram)));
        }
        if (isBirthdateValid()) {
            mBirthdateView.setText(String.format(Locale.getDefault(), "%d-%d-%d", mBirthYear, mBirthMonth,
                    mBirthDay));
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        findViewById(R.id.fl_set_height).setOnClickListener(this);
        findViewById(R.id.fl_set_weight).setOnClickListener(this);
        findViewById(R.id.fl_set_birthdate).setOnClickListener(this);
        mHeightView = (TextView) findViewById(R.id.tv_height);
        mWeightView = (TextView) findViewById(R.id.tv_weight);
        mBirthdateView = (TextView) findViewById(R.id.tv_birthdate);
        mCompleteButton = (Button) findViewById(R.id.btn_complete_info);
        mCompleteButton.setOnClickListener(this);
    }

    @Override
    public void showMessage(String msg) {
        showToastMessage(msg);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.profile);
        titleBar.setMenuAction(R.menu.menu_skip, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSkipDialog();
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        // mPresenter is assigned only here, and the complete-button branch of onClick depends on
        // it.
        mPresenter = new UserInfoPresenterImpl(this, TAG);
        mPresenter.saveUserInfo();
    }

    @Override
    public void showSaveSuccess() {
        navigateToMain();
    }

    @Override
    public void onRetry() {
        // onRetry shows a progress dialog and refreshData dismisses it, so the presenter is
        // expected to call them as a pair.
        DialogUtil.showProgress(this);
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_set_height:
                showHeightPicker();
                break;
            case R.id.fl_set_weight:
                showWeightPicker();
                break;
            case R.id.fl_set_birthdate:
                showBirthdatePicker();
                break;
            case R.id.btn_complete_info:
                // The current field values are sent as they are. Any value still unset goes as 0.
                mPresenter.submitUserInfo(height, weight, mBirthYear, mBirthMonth, mBirthDay);
                break;
            default:
                break;
        }
    }

    private void showSkipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confrim_to_skip_settings);
        builder.setMessage(R.string.tips_of_skiped_setting_added_info);
        // Only the negative "do in future" button leaves for the main screen. The positive
        // "continue" button just closes the dialog and keeps the user on this page.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        navigateToMain();
                        break;
                    default:
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.continue_setting, clickListener);
        builder.setNegativeButton(R.string.do_in_future, clickListener);
        builder.create().show();
    }

    private void showHeightPicker() {
        final ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_number_picker);
        NumberPickerView picker = (NumberPickerView) dialog.findViewById(R.id.number_picker);
        assert picker != null;
        // There are 201 labels for the values 50..250 inclusive. Label index i shows i + 50, so
        // value 170 is shown by index 120. The array length must equal max - min + 1.
        final String[] displayValues = new String[(200 + 1)];
        for (int i = 0; i < displayValues.length; i++) {
            displayValues[i] = "" + (i + 50);
        }
        picker.setDisplayedValues(displayValues);
        picker.setMinValue(50);
        picker.setMaxValue(250);
        // A height already chosen is kept. Otherwise the default is 170 when gender is 1 and 160
        // for any other gender.
        picker.setValue(height != 0 ? height : gender == 1 ? 170 : 160);
        final String hint = getString(R.string.centimetre);
        picker.setHintText(hint);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm stores the value and calls dismiss(). The other button calls cancel(),
                // which fires the OnCancelListener below.
                if (v.getId() == R.id.btn_confirm) {
                    height = picker.getValue();
                    updateCompleteButton();
                    mHeightView.setText(String.format(Locale.getDefault(), "%d%s", height, hint));
                    dialog.dismiss();
                } else {
                    dialog.cancel();
                }
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(clickListener);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.height);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // On cancel, the label is rebuilt from the stored height, or cleared when no
                // height has been confirmed yet.
                if (height != 0) {
                    mHeightView.setText(String.format(Locale.getDefault(), "%d%s", height, hint));
                } else {
                    mHeightView.setText(null);
                }
            }
        });
        dialog.show();
    }

    private void showWeightPicker() {
        final ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_number_picker);
        final NumberPickerView picker = (NumberPickerView) dialog.findViewById(R.id.number_picker);
        assert picker != null;
        // Weight is picked in tenths of a kilogram. Values 100..2500 map to 10.0..250.0 kg, so
        // there are 2401 labels, and value 655 is index 555, shown as "65.5".
        final String[] displayValues = new String[(2400 + 1)];
        for (int i = 0; i < displayValues.length; i++) {
            displayValues[i] = String.format(Locale.getDefault(), "%.1f", (100 + i) / 10.0f);
        }
        picker.setDisplayedValues(displayValues);
        picker.setMinValue(100);
        picker.setMaxValue(2500);
        // A stored weight of 62.5 kg starts the picker at 625. Without a stored weight, the start
        // is 700 (70.0 kg) when gender is 1, else 600 (60.0 kg).
        picker.setValue(weight != 0 ? (int) (weight * 10) : gender == 1 ? 700 : 600);
        final String hint = getString(R.string.kilogram);
        picker.setHintText(hint);
        // Friction is halved so one fling travels further through the long list of 2401 entries.
        picker.setFriction(ViewConfiguration.getScrollFriction() * 0.5f);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    // The picker value is converted back to kilograms, so 655 becomes 65.5.
                    weight = picker.getValue() / 10.f;
                    updateCompleteButton();
                    mWeightView.setText(String.format(Locale.getDefault(), "%.1f%s", weight, hint));
                    dialog.dismiss();
                } else {
                    dialog.cancel();
                }
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(clickListener);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.body_weight);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (weight != 0) {
                    mWeightView.setText(String.format(Locale.getDefault(), "%.1f%s", weight, hint));
                } else {
                    mWeightView.setText(null);
                }
            }
        });
        dialog.show();
    }

    private void showBirthdatePicker() {
        final ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_date_picker);
        final GregorianLunarCalendarView datePicker = (GregorianLunarCalendarView) dialog
                .findViewById(R.id.date_picker);
        assert datePicker != null;
        Calendar calendar = Calendar.getInstance();
        // With no valid stored birthdate, the picker opens on January 1 of this year.
        final int FIRST_DEFAULT_YEAR = 1990;//first run to page show default date
        if (isBirthdateValid()) {
            // Calendar months are 0-based, so the stored 1-based month is reduced by one. A stored
            // 3 (March) becomes 2.
            calendar.set(mBirthYear, mBirthMonth - 1, mBirthDay);
        } else {
            calendar.set(FIRST_DEFAULT_YEAR, 0, 1);
        }
        datePicker.setDate(calendar);
        // Friction is doubled, which slows the scrolling of the date wheels.
        ViewUtil.setPickerFriction(datePicker, ViewConfiguration.getScrollFriction() * 2);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    GregorianLunarCalendarView.CalendarData calendarData = datePicker.getCalendarData();
                    int year = calendarData.year;
                    int month = calendarData.month;
                    int day = calendarData.day;
                    Calendar calendar = Calendar.getInstance();
                    int nowYear = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH is 0-based, so 1 is added to compare against the picked
                    // month.
                    int nowMonth = 1 + calendar.get(Calendar.MONTH);
                    int nowDay = calendar.get(Calendar.DATE);
                    // Dates after today are rejected. A date is accepted if its year is earlier
                    // than now, or its month is earlier in the same year, or its day is no later
                    // in the same month. If today is day 10 of month 6, then month 7 is rejected,
                    // day 11 of month 6 is rejected, and day 10 is accepted.
                    if (year <= nowYear && !(year == nowYear && month > nowMonth) && !(year == nowYear
                            && month == nowMonth && day > nowDay)) {
                        mBirthYear = year;
                        mBirthMonth = month;
                        mBirthDay = day;
                        mBirthdateView.setText(String.format(Locale.getDefault(), "%d-%d-%d", mBirthYear,
                                mBirthMonth, mBirthDay));
                        updateCompleteButton();
                    } else {
                        showToastMessage("生日超出范围");
                    }
                }
                // Both buttons, and a rejected date too, end in dismiss(), not cancel(). The
                // OnCancelListener therefore runs only when the dialog is cancelled another way,
                // such as with back.
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(clickListener);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.select_birthdate);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isBirthdateValid()) {
                    mBirthdateView
                            .setText(String.format(Locale.getDefault(), "%d-%d-%d", mBirthYear,
                                    mBirthMonth,
                                    mBirthDay));
                } else {
                    mBirthdateView.setText(null);
                }
            }
        });
        dialog.show();
    }

    private boolean isBirthdateValid() {
        // Only the ranges are checked, not the number of days in the month, so year 1990, month 2,
        // day 31 passes.
        return mBirthYear >= 1900
                && mBirthMonth >= 1
                && mBirthMonth <= 12
                && mBirthDay >= 1
                && mBirthDay <= 31;
    }

    private void updateCompleteButton() {
        // The button turns on only when height, weight and birthdate are all set. Nothing in the
        // shown code turns it off again.
        if (height != 0 && weight != 0 && isBirthdateValid()) {
            mCompleteButton.setEnabled(true);
        }
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity as the only activity in a fresh
        // task, so going back cannot return to this page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
