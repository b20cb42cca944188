/*
 * Pre-run settings screen. It shows the voice-report type from the login preferences and opens the
 * voice and heart-rate screens on row clicks. Two switches are written straight back to
 * PreferenceUtil. Through EventBus it keeps the voice label and the heart-rate device label
 * current. It registers in initData and unregisters in onDestroy, so events reach it only between
 * those two calls.
 */
package cn.evvinix.run.app.run.ui;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.setting.ui.HeartRateConnectActivity;
import cn.evvinix.run.app.setting.ui.VoiceTypeSettingActivity;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.heartrate.service.BluetoothLeService;
import cn.evvinix.run.message.UserPreferencesBean;
import cn.evvinix.run.utils.BluetoothUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;


/**
 * 跑前设置页
 *
 */
public class PreRunSettingActivity extends BaseActivity {
    private RelativeLayout voiceTypeLayout;
    private TextView voiceTypeText;
    /**
     * Holds the heart-rate device name; it is filled when heart-rate events arrive and cleared on
     * a disconnect event.
     */
    private TextView heartRateDeviceText;
    private SwitchCompat receiveMsgSwitch;
    private SwitchCompat mapVisibilitySwitch;
    private RelativeLayout heartRateLayout;

    /**
     * A null bean leaves the label as it is. reportVoice 0 shows "女声" and any other value, for
     * example 1 or 2, shows "男声".
     */
    private void updateVoiceType(UserPreferencesBean preferences) {
        if (preferences != null) {
            if (preferences.reportVoice == 0) {
                voiceTypeText.setText("女声");
            } else {
                voiceTypeText.setText("男声");
            }

        }
    }

    private void openVoiceTypeSettings() {
        Intent voiceTypeIntent = new Intent(this, VoiceTypeSettingActivity.class);
        startActivity(voiceTypeIntent);
    }

    /**
     * Checks run in order: first BLE support, then whether Bluetooth is on. Only when both pass is
     * the connect screen opened directly; otherwise it stops with a toast or an enable request.
     */
    private void openHeartRateSettings() {
        if (!BluetoothUtil.isBleSupported(this)) {
            LogUtil2.debug("PreRunSettingActivity", "不支持蓝牙4.0 ");
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BluetoothUtil.isBluetoothEnabled(this)) {
            Log.d("PreRunSettingActivity", "蓝牙未开启");
            // 请求开启蓝牙，结果在 onActivityResult 中以请求码 1 返回
            BluetoothUtil.requestEnable(this, 1);
            return;
        }
        Intent heartRateIntent = new Intent(this, HeartRateConnectActivity.class);
        startActivity(heartRateIntent);
    }

    /**
     * Stores the switch's current checked state, so each toggle overwrites the previous value
     * under the same key.
     */
    private void saveReceiveMsgSetting() {
        PreferenceUtil.putBoolean(PreferenceUtil.receiveMsgWhenRunningKey, receiveMsgSwitch.isChecked());
    }

    private void saveMapVisibilitySetting() {
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_MAP_VISIBILITY, mapVisibilitySwitch.isChecked());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pre_run_setting;
    }

    @Override
    protected void initViews(Bundle iv) {
        // The two rows send clicks to this activity's onClick, which dispatches on the view id.
        voiceTypeLayout = (RelativeLayout) findViewById(R.id.rl_voice_type);
        voiceTypeText = (TextView) findViewById(R.id.tv_current_voice_type);
        heartRateDeviceText = (TextView) findViewById(R.id.tv_current_heartrate_device);
        receiveMsgSwitch = (SwitchCompat) findViewById(R.id.ctv_receive_msg_when_running);
        mapVisibilitySwitch = (SwitchCompat) findViewById(R.id.ctv_map_visibility);
        heartRateLayout = (RelativeLayout) findViewById(R.id.rl_heart_rate);
        voiceTypeLayout.setOnClickListener(this);
        heartRateLayout.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("跑前设置");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreRunSettingActivity.this.finish();
            }
        });
    }

    @Override
    protected void initData() {
        // With no login info the voice label keeps its layout default until a preferences event
        // arrives.
        if (MyApplication.getLoginInfo() != null) {
            updateVoiceType(MyApplication.getLoginInfo().getPreferences());
        }
        // Restores saved states, with defaults for absent keys: receiving messages is on and map
        // visibility is off.
        receiveMsgSwitch.setChecked(PreferenceUtil.getBoolean(PreferenceUtil.receiveMsgWhenRunningKey, true));
        mapVisibilitySwitch.setChecked(PreferenceUtil.getBoolean(PreferenceUtil.KEY_MAP_VISIBILITY, false));
        // Listeners are attached only after setChecked restores the saved values, so restoring
        // does not trigger a write back of the same value.
        mapVisibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveMapVisibilitySetting();
            }
        });
        receiveMsgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveReceiveMsgSetting();
            }
        });
        // Needed for the onEvent and onEventMainThread handlers below; EventBus picks them by the
        // event's type.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_CANCELED, for example RESULT_OK, is taken as Bluetooth now
        // enabled, and the connect screen is opened.
        if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
            Intent heartRateIntent = new Intent(this, HeartRateConnectActivity.class);
            startActivity(heartRateIntent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_voice_type:
                openVoiceTypeSettings();
                break;
            case R.id.rl_heart_rate:
                openHeartRateSettings();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(UserPreferencesBean userPreferencesBean) {
        LogUtil2.debug("PreRunSettingActivity", "用户偏好更新");
        updateVoiceType(userPreferencesBean);
    }

    /**
     * Only a disconnect changes the label; a connected event leaves it alone, since the name is
     * set when heart-rate data arrives.
     */
    public void onEventMainThread(ConnectionEvent event) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("PreRunSettingActivity", "onEventMainThread.ConnectionStateChangeEvent.isConnected = " + event.connected);
        }
        if (!event.connected) {
            heartRateDeviceText.setText("");
        }
    }

    public void onEventMainThread(HeartRate heartRate) {
        LogUtil2.debug("PreRunSettingActivity", "onEventMainThread() called with: heartRate = [" + heartRate + "]");
        // Each heart-rate sample re-reads the device name from BluetoothLeService, so the label
        // follows whichever device is sending.
        heartRateDeviceText.setText(BluetoothLeService.getDeviceName());
    }

}
