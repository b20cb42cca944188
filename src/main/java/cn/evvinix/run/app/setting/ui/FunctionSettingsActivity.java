/*
 * A settings screen with three rows that open further screens and two switches that save running
 * preferences through PreferenceUtil. The notification and voice rows open their screens directly.
 * The heart-rate row first checks BLE support and whether Bluetooth is on, and asks the system to
 * enable it with request code 1 if needed; onActivityResult then opens the connection screen
 * unless that request was cancelled. Both switches report to onCheckedChanged, which writes the
 * new value straight to preferences.
 */
package cn.evvinix.run.app.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.BluetoothUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

public class FunctionSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat msgSwitch;
    private SwitchCompat mapSwitch;
    private static final String TAG = "FunctionSettingsActivity";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_function_settings;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // These rows share onClick, which switches on the view id.
        findViewById(R.id.tvp_notify_setting).setOnClickListener(this);
        findViewById(R.id.tvp_voice_report_setting).setOnClickListener(this);
        findViewById(R.id.tvp_heartrate_device).setOnClickListener(this);

        msgSwitch = (SwitchCompat) findViewById(R.id.sc_running_msg_or_not);
        mapSwitch = (SwitchCompat) findViewById(R.id.sc_running_map_or_not);

        // The listeners are set before initData loads the stored values, so loading can fire
        // onCheckedChanged, which only writes the same value back.
        msgSwitch.setOnCheckedChangeListener(this);
        mapSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.function_setting);
    }

    @Override
    protected void initData() {
        // Defaults when nothing is stored: messages during runs are on and map visibility is off.
        msgSwitch.setChecked(PreferenceUtil.getBoolean(PreferenceUtil.receiveMsgWhenRunningKey, true));
        mapSwitch.setChecked(PreferenceUtil.getBoolean(PreferenceUtil.KEY_MAP_VISIBILITY, false));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tvp_notify_setting:
            openActivity(MsgNotifySettingActivity.class);
            break;

        case R.id.tvp_voice_report_setting:
            openActivity(VoiceTypeSettingActivity.class);
            break;

        case R.id.tvp_heartrate_device:
            onHeartRateDeviceClick();
            break;
        default:
            break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the enable request made in onHeartRateDeviceClick; any result
        // other than RESULT_CANCELED opens the connection screen.
        if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
            openActivity(HeartRateConnectActivity.class);
        }
    }

    private void onHeartRateDeviceClick() {
        // 没有ble - 提示不能连接心率带
        if (!BluetoothUtil.isBleSupported(this)) {
            LogUtil2.debug(TAG, "不支持蓝牙4.0 ");
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();

            // 蓝牙没打开 - 请求打开蓝牙
        } else if (!BluetoothUtil.isBluetoothEnabled(this)) {
            LogUtil2.debug(TAG, "蓝牙未开启");
            // The result comes back to onActivityResult under request code 1.
            BluetoothUtil.requestEnable(this, 1);

        } else { // 支持蓝牙以及 蓝牙打开了，才进入连接心率带页面
            openActivity(HeartRateConnectActivity.class);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any switch other than msgSwitch is treated as the map switch; only these two are
        // registered.
        if (buttonView == msgSwitch) {
            saveMsgNotifySetting(isChecked);
        } else {
            saveMapSetting(isChecked);
        }
    }

    private void saveMsgNotifySetting(boolean isChecked) {
        PreferenceUtil.putBoolean(PreferenceUtil.receiveMsgWhenRunningKey, isChecked);
    }

    private void saveMapSetting(boolean isChecked) {
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_MAP_VISIBILITY, isChecked);
    }
}
