/*
 * Edits notification preferences. Three switches mirror the inverted notifyFor...Disabled flags in
 * the login info's UserPreferencesBean and write changes back through saveNotifySettings.
 * Do-not-disturb is kept locally: KEY_DND_ENABLED holds the on/off state and KEY_DND_RANGE holds
 * an "HH:MM,HH:MM" string chosen in a picker with 48 half-hour slots. initData loads every switch
 * before attaching listeners, and toggling DND animates the range row in or out with
 * ScaleAnimatorListener.
 */
package cn.evvinix.run.app.setting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.customviews.NumberPickerView;
import cn.evvinix.run.message.UserPreferenceUpdateRequest;
import cn.evvinix.run.message.UserPreferencesBean;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import java.util.Locale;

/**
 * 消息通知界面, 包括勿扰时间、类型设置.
 */
public class MsgNotifySettingActivity extends BaseActivity {

    private SwitchCompat friendInviteSwitch;
    private SwitchCompat friendCommentSwitch;
    private SwitchCompat officialActivitySwitch;
    private SwitchCompat dndSwitch;
    /**
     * This row is both the click target that opens the picker and the view scaled in and out when
     * DND is toggled.
     */
    private View dndRangeView;
    private TextView dndRangeText;

    /**
     * 发送server更改设置.
     *
     * @param preferenceBean 偏好设置实体
     * @param sourceView     切换开关view
     */
    private void saveNotifySettings(UserPreferencesBean preferenceBean, SwitchCompat sourceView) {
        UserPreferenceUpdateRequest request = new UserPreferenceUpdateRequest(preferenceBean);
        unregisterEvent(request);
        // The bean edited by the caller is set back on the login info, and that same login-info
        // object is passed again to setLoginInfo.
        MyApplication.getLoginInfo().setPreferences(preferenceBean);
        MyApplication.setLoginInfo(MyApplication.getLoginInfo());
    }

    /**
     * 保存设置的勿扰时间, 格式为XX:XX,XX:XX.
     */
    private void saveDndRange(String from, String to) {
        // The two slot strings are joined with a comma, e.g. "22:00" and "06:30" are stored as
        // "22:00,06:30", which readDndRange and formatDndRange split again.
        PreferenceUtil.putString("KEY_DND_RANGE", from + "," + to);
    }

    /**
     * 开关勿扰.
     *
     * @param enable 是否开启勿扰
     */
    private void toggleDndRange(final boolean enable) {
        // Scaling Y to 0 collapses the row and scaling to 1 restores it; the listener sets
        // visibility at the right end of the animation.
        dndRangeView.animate()
                .scaleY(enable ? 1 : 0)
                .setDuration(250)
                .setListener(new ScaleAnimatorListener(dndRangeView,
                        enable ? View.VISIBLE : View.GONE))
                .start();
        PreferenceUtil.putBoolean("KEY_DND_ENABLED", enable);
        // The label is refreshed from stored preferences, so it shows the 22:00 - 06:00 default
        // until a range is saved.
        dndRangeText.setText(formatDndRange());
    }

    /**
     * 处理是否接受运动公告.
     */
    private void onOfficialActivityToggled() {
        UserPreferencesBean preferenceBean = MyApplication.getLoginInfo().getPreferences();
        if (preferenceBean != null) {
            // The switch shows "enabled" and the bean stores "disabled", so a checked switch
            // writes false.
            preferenceBean.notifyForNoticeDisabled = !officialActivitySwitch.isChecked();
            saveNotifySettings(preferenceBean, officialActivitySwitch);
        }
    }

    /**
     * 处理是否接收朋友消息.
     */
    private void onTimelineToggled() {
        UserPreferencesBean preferenceBean = MyApplication.getLoginInfo().getPreferences();
        if (preferenceBean != null) {
            // The flag is logged before and after the update to show the change.
            LogUtil2.error("MsgNotifySettingActivity", "[notifyForTimelineDisabled] = " +
                    preferenceBean.notifyForTimelineDisabled);
            preferenceBean.notifyForTimelineDisabled = !friendCommentSwitch.isChecked();
            saveNotifySettings(preferenceBean, friendCommentSwitch);
            LogUtil2.error("MsgNotifySettingActivity", "[notifyForTimelineDisabled] = " +
                    preferenceBean.notifyForTimelineDisabled);
        }
    }

    /**
     * 是否接受朋友邀请消息.
     */
    private void onFriendInviteToggled() {
        UserPreferencesBean preferenceBean = MyApplication.getLoginInfo().getPreferences();
        if (preferenceBean != null) {
            preferenceBean.notifyForFriendDisabled = !friendInviteSwitch.isChecked();
            saveNotifySettings(preferenceBean, friendInviteSwitch);
        }
    }

    /**
     * 显示勿扰时间选择框.
     */
    private void showDndRangePicker() {
        final ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_dontdisturb_range_picker);
        final NumberPickerView startPicker =
                (NumberPickerView) dialog.findViewById(R.id.start_picker);
        assert startPicker != null;
        final NumberPickerView endPicker =
                (NumberPickerView) dialog.findViewById(R.id.end_picker);
        assert endPicker != null;

        // Slot i is hour i/2 with ":30" when i is odd, e.g. i=13 gives "06:30" and i=47 gives
        // "23:30".
        String[] slots = new String[48];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = String.format(Locale.US, "%02d:%s", i / 2, i % 2 == 0 ? "00" : "30");
        }
        startPicker.setDisplayedValues(slots);
        endPicker.setDisplayedValues(slots);
        startPicker.setMinValue(0);
        startPicker.setMaxValue(47);
        endPicker.setMinValue(0);
        endPicker.setMaxValue(47);

        // The stored range is turned back into slot indexes so both pickers open on the saved
        // values.
        int[] from2to = readDndRange();
        startPicker.setValue(from2to[0]);
        endPicker.setValue(from2to[1]);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    // Both pickers share the same slot array, so the start picker's values also
                    // serve to look up the end index.
                    String[] rangeValues = startPicker.getDisplayedValues();
                    String from = rangeValues[startPicker.getValue()];
                    String to = rangeValues[endPicker.getValue()];
                    dndRangeText.setText(from + " - " + to);
                    saveDndRange(from, to);
                }
                // The dialog is closed after either button; only confirm updates the label and
                // preferences.
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        dialog.show();
    }

    /**
     * 列出勿扰时间.
     *
     * @return 勿扰时间的数组
     */
    private int[] readDndRange() {
        int[] from2to = new int[2];
        try {
            // A missing preference makes split throw on null, and a short or badly formed value
            // throws on indexing or parsing; every such case uses the defaults below.
            String[] fromAndTo = PreferenceUtil.getString("KEY_DND_RANGE", null).split(",");
            for (int i = 0; i < from2to.length; i++) {
                int hour = Integer.parseInt(fromAndTo[i].substring(0, 2));
                // Anything other than "00" counts as the half hour, e.g. "22:30" gives 22*2+1 =
                // 45.
                int minute = fromAndTo[i].substring(3, 5).equals("00") ? 0 : 1;
                from2to[i] = hour * 2 + minute;
            }
        } catch (Exception e) {
            // Default 22:00 to 06:00 as slot indexes 44 and 12, overwriting any index already
            // parsed before the failure.
            from2to[0] = 22 * 2;
            from2to[1] = 6 * 2;
        }
        return from2to;
    }

    /**
     * 格式化时间.
     *
     * @return 勿扰时间格式化后的字符串
     */
    private String formatDndRange() {
        // Stays the default when the stored value is missing or has no comma.
        String result = "22:00 - 06:00";
        try {
            String[] rangeValues = PreferenceUtil.getString("KEY_DND_RANGE", null).split(",");
            result = rangeValues[0] + " - " + rangeValues[1];
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_notity_setting;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        friendInviteSwitch = (SwitchCompat) findViewById(R.id.ctv_friend_invite);
        friendCommentSwitch = (SwitchCompat) findViewById(R.id.ctv_friend_comment);
        officialActivitySwitch = (SwitchCompat) findViewById(R.id.ctv_official_activity);
        dndSwitch = (SwitchCompat) findViewById(R.id.ctv_dnd);
        dndRangeView = findViewById(R.id.btn_choose_dnd_range);
        dndRangeText = (TextView) findViewById(R.id.tv_dnd_range);
        dndRangeView.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("消息与推送");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgNotifySettingActivity.this.finish();
            }
        });
    }

    @Override
    protected void initData() {
        UserPreferencesBean preference = MyApplication.getLoginInfo().getPreferences();
        if (preference != null) {
            friendInviteSwitch.setChecked(!preference.notifyForFriendDisabled);
            friendCommentSwitch.setChecked(!preference.notifyForTimelineDisabled);
            officialActivitySwitch.setChecked(!preference.notifyForNoticeDisabled);
        }
        boolean dndEnabled = PreferenceUtil.getBoolean("KEY_DND_ENABLED");
        dndSwitch.setChecked(dndEnabled);

        // The range row is shown only when DND is on, matching the end state of toggleDndRange.
        if (dndEnabled) {
            dndRangeText.setText(formatDndRange());
            dndRangeView.setVisibility(View.VISIBLE);
        } else {
            dndRangeView.setVisibility(View.GONE);
        }
        // Listeners are attached only after the switches are set from saved state, so loading the
        // screen does not trigger saves or animations.
        friendInviteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFriendInviteToggled();
            }
        });
        friendCommentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onTimelineToggled();
            }
        });
        officialActivitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onOfficialActivityToggled();
            }
        });
        dndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleDndRange(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_choose_dnd_range) {
            showDndRangePicker();
        }
    }

    /**
     * Shows or hides a view around a Y-scale animation, keeping the top edge fixed and blocking
     * clicks while it runs.
     */
    private static class ScaleAnimatorListener extends AnimatorListenerAdapter {

        private final View view;
        private final int visibility;
        /**
         * Taken when the animation is built, so onAnimationEnd can restore the clickable state and
         * pivot the view had before.
         */
        private final boolean wasClickable;
        private final float pivotY;

        private ScaleAnimatorListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
            wasClickable = view.isClickable();
            pivotY = view.getPivotY();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Hiding waits until the shrink finishes, or the row would vanish before the animation
            // is seen.
            if (visibility != View.VISIBLE) view.setVisibility(visibility);
            view.setClickable(wasClickable);
            view.setPivotY(pivotY);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Showing happens at the start, so the row is visible while it grows from scale 0.
            if (visibility == View.VISIBLE) view.setVisibility(View.VISIBLE);
            view.setClickable(false);
            // A pivot of 0 makes the scale work from the top edge, so the row unfolds downward.
            view.setPivotY(0);
        }
    }
}
