/*
 * Lets the user scan for Bluetooth LE heart-rate devices, connect one through BluetoothLeService
 * and watch the live rate. The activity binds the service and drives a small state machine (idle,
 * scanning, connecting, connected) from one action button and from list taps. It learns about
 * connection changes, detected device types and heart-rate values through EventBus events handled
 * on the main thread. A scan runs through BluetoothUtil with a static callback that adds named
 * devices to the list, and it stops itself after ten seconds. Disconnecting posts a
 * ConnectionEvent that this same activity receives in order to return to idle.
 */
package cn.evvinix.run.app.setting.ui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.setting.adapter.DeviceListAdapter;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.DeviceType;
import cn.evvinix.run.heartrate.model.DiscoveryEvent;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.heartrate.model.WaveBuffer;
import cn.evvinix.run.heartrate.service.BluetoothLeService;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.BluetoothUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

/**
 * 连接心率设备
 * <p/>
 * Only Supported API 18 and above
 */
@TargetApi(18)
public class HeartRateConnectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "HeartRateConnectActivity";

    /* 空闲 */
    private static int STATE_IDLE = 0;

    /* 正在扫描设备 */
    private static int STATE_SCANNING = 1;

    /* 已连接 */
    private static int STATE_CONNECTED = 2;

    /* 正在连接 */
    private static int STATE_CONNECTING = 3;

    private Button actionButton;
    private ListView deviceList;
    private TextView connectedDeviceText;
    private TextView heartRateText;
    private RelativeLayout heartRateLayout;
    private LinearLayout tipsLayout, mindrayInfoLayout;
    private TextView chooseDeviceText;
    private ProgressBar scanProgress;

    private DeviceListAdapter deviceAdapter;
    /**
     * Null until the binding completes and again after the service disconnects; list taps,
     * scanning and disconnecting only use it when it is set.
     */
    private BluetoothLeService leService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil2.debug(TAG, "onServiceConnected");
            leService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!leService.initialize()) {
                LogUtil2.debug(TAG, "启动蓝牙失败");
                showToastMessage("无法启动蓝牙");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil2.debug(TAG, "onServiceDisconnected");
            leService = null;
        }
    };

    /**
     * Carries the delayed ten-second scan stop; onDestroy clears it.
     */
    private Handler handler = new Handler();

    /**
     * The stored address is read from preferences when the activity object is created; deviceName
     * and deviceAddress are filled from the service or from the tapped device.
     */
    private String deviceName, deviceAddress, bleDeviceAddress = PreferenceUtil.getString(
            "KEY_BLE_DEVICE_ADDRESS");
    /**
     * Holds one of the STATE_ values; it starts at 0, which is STATE_IDLE.
     */
    private int state;

    /**
     * A static nested class that holds the activity weakly, so the scan callback keeps no strong
     * link to the activity.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new ScanCallback(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_heartrate_connect;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        actionButton = (Button) findViewById(R.id.btn_operation);
        deviceList = (ListView) findViewById(R.id.lv_devices);
        connectedDeviceText = (TextView) findViewById(R.id.tv_connected_device);
        heartRateText = (TextView) findViewById(R.id.tv_heart_rate);
        heartRateLayout = (RelativeLayout) findViewById(R.id.rl_heart_rate);
        tipsLayout = (LinearLayout) findViewById(R.id.ll_tips);
        mindrayInfoLayout = (LinearLayout) findViewById(R.id.mindray_info);
        chooseDeviceText = (TextView) findViewById(R.id.tv_choose_device);
        scanProgress = (ProgressBar) findViewById(R.id.pb_scan_device);

        actionButton.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("连接心率设备");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        deviceAdapter = new DeviceListAdapter(this);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        // Registered before the state is decided, so events posted from here on reach the
        // onEventMainThread handlers.
        EventBus.getDefault().register(this);

        // A connection that already exists is shown directly; otherwise the service is also
        // started, so it keeps running after this activity unbinds.
        if (BluetoothLeService.isConnected()) {
            LogUtil2.debug(TAG, "设备已连接");
            deviceName = BluetoothLeService.getDeviceName();
            showConnectedState();
            if (BluetoothLeService.getDeviceType() == DeviceType.TYPE_MINDRAY) {
            }
        } else {
            LogUtil2.debug(TAG, "设备未连接");
            showIdleState();
            startBleService();
        }

        // Binding happens in both cases so leService becomes usable for scanning and connecting;
        // onDestroy unbinds.
        bindBleService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_operation:
            onActionButtonClick();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unbindBleService();
        if (handler != null) {
            // Removes the pending scan stop so it cannot run after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void onEventMainThread(ConnectionEvent connectionStateChangeEvent) {
        LogUtil2.debug(TAG,
                       "onEventMainThread() called with: " + "connectionStateChangeEvent = ["
                       + connectionStateChangeEvent.connected + "]");
        // Only a disconnect changes the screen; the connected state is set by the DeviceType
        // handler instead.
        if (!connectionStateChangeEvent.connected) {
            showIdleState();
        }
    }

    public void onEventMainThread(HeartRate heartRate) {
        int rate = heartRate.getRate();
        LogUtil2.debug(TAG, "onEventMainThread() called with: " + "heartRate = [" + rate + "]");
        heartRateText.setText(String.format("%d", rate));
    }

    /**
     * Fires once the connected device's type is known, and decides whether the connection is kept.
     */
    public void onEventMainThread(DeviceType notSupportDeviceEvent) {
        LogUtil2.debug(TAG, "onEventMainThread() called with: " + "notSupportDeviceEvent = ["
                            + notSupportDeviceEvent.getType() + "]");
        int type = notSupportDeviceEvent.getType();
        if (type == DeviceType.TYPE_UNSUPPORTED) {
            showToastMessage("暂不支持该设备");
            // Unsupported devices are disconnected by the service right away.
            leService.disconnect();
        } else if (type == DeviceType.TYPE_UNKNOWN) {
            //未知，什么也不做 等待连接
        } else {
            showToastMessage("已连接");
            showConnectedState();
            // For any supported type the screen switches to connected and the service's automatic
            // check starts; startScan cancels that check again.
            leService.startAutoCheck();
            if (type == DeviceType.TYPE_MINDRAY) {
            }
        }
    }

    public void onEventMainThread(WaveBuffer heartwave) {
        LogUtil2.debug(TAG, "onEventMainThread() called with: " + "heartwave = [" + !heartwave.isEmpty() + "]");
    }

    public void onEventMainThread(DiscoveryEvent servicesDiscoveredEvent) {
        LogUtil2.debug(TAG, "onEventMainThread() called with: " + "servicesDiscoveredEvent = [" + servicesDiscoveredEvent
                            + "]");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = deviceAdapter.getDevice(position);
        // Scanning stops before connecting to the tapped device.
        if (state == STATE_SCANNING) {
            stopScan2();
        }
        if (device != null) {
            deviceName = device.getName();
            deviceAddress = device.getAddress();
            deviceAdapter.setSelectedPosition(position);
            LogUtil2.debug(TAG, "mDeviceName = " + deviceName + " mDeviceAddress = " + deviceAddress);
            // Without a bound service the tap only marks the row as selected, and nothing
            // connects.
            if (leService != null) {
                // The connected screen appears only when the DeviceType event arrives; until then
                // the state is connecting.
                state = STATE_CONNECTING;
                leService.connect(deviceAddress);
                AnalyticsReporter.reportShortOp403((short) 1);
            }
        }
    }

    /**
     * 按钮点击事件
     * <p/>
     * 1、未连接之前，按钮显示"扫描设备"
     * <p/>
     * 点击"扫描设备"按钮后，开始执行扫描蓝牙设备，按钮则显示为"取消"
     * <p/>
     * 2、点击"取消"按钮，取消已经开始的扫描行为
     * <p/>
     * 3、连接设备后，"断开连接"按钮显示为"断开连接"
     */
    private void onActionButtonClick() {

        // In STATE_CONNECTING no branch matches, so taps are ignored until a connection result
        // arrives.
        if (state == STATE_IDLE) {
            startScan();
        } else if (state == STATE_SCANNING) {
            stopScan2();
        } else if (state == STATE_CONNECTED) {
            disconnectDevice();
        }
    }

    /**
     * 断开设备连接
     */
    private void disconnectDevice() {
        if (leService != null) {
            leService.disconnectAndClearAddress();
        }
        // Posted from the main thread, the event reaches this activity's own ConnectionEvent
        // handler and returns the screen to idle, even when no service is bound.
        EventBus.getDefault().post(new ConnectionEvent(false));
    }

    /**
     * 停止扫描
     */
    private void stopScan2() {
        LogUtil2.debug(TAG, "stopScan()");
        // Acts only while scanning, so the delayed stop, the cancel button and a list tap can all
        // call it without stopping twice.
        if (state == STATE_SCANNING) {
            state = STATE_IDLE;
            actionButton.setText("扫描设备");
            actionButton.setBackgroundResource(R.drawable.green_rect_with_conner);
            scanProgress.setVisibility(View.INVISIBLE);
            BluetoothUtil.stopLeScan2(this, scanCallback);
        }
    }

    /**
     * 开始扫描
     */
    private void startScan() {
        LogUtil2.debug(TAG, "scanDevice() called with: ");
        if (leService != null) {
            leService.cancelAutoCheck();  //扫描前，取消自动检查
        }

        state = STATE_SCANNING;
        chooseDeviceText.setVisibility(View.VISIBLE);
        scanProgress.setVisibility(View.VISIBLE);
        actionButton.setText("取消");
        actionButton.setBackgroundResource(R.drawable.red_rect_with_conner);

        // The list is emptied each time so it shows only devices found in this scan.
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        deviceList.setVisibility(View.VISIBLE);

        // 延时停止扫描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs ten seconds after the scan starts; if the user already cancelled, stopScan2
                // sees a non-scanning state and does nothing.
                stopScan2();
            }
        }, 10 * 1000);

        // Results arrive in ScanCallback.onLeScan until stopScan2 stops the scan.
        BluetoothUtil.startLeScan2(this, scanCallback);
    }

    /**
     * 启动蓝牙服务
     */
    private void startBleService() {
        // A started service outlives the binding made in bindBleService, so the connection can
        // persist after this screen closes.
        startService(new Intent(this, BluetoothLeService.class));
    }

    private void bindBleService() {
        // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection then sets
        // leService.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBleService() {
        unbindService(serviceConnection);
    }

    private void showConnectedState() {
        // Clears and hides the scan list and progress, shows the device name and rate area, and
        // turns the action button into the red disconnect button.
        state = STATE_CONNECTED;
        connectedDeviceText.setText(deviceName);
        actionButton.setText("断开连接");
        tipsLayout.setVisibility(View.GONE);
        heartRateLayout.setVisibility(android.view.View.VISIBLE);
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        actionButton.setBackgroundResource(R.drawable.red_rect_with_conner);
        deviceList.setVisibility(View.INVISIBLE);
        chooseDeviceText.setVisibility(View.INVISIBLE);
        scanProgress.setVisibility(View.INVISIBLE);
    }

    private void showIdleState() {
        // Leaves the scanned items in the list but clears the selection, hides the rate area and
        // the mindray_info layout, and restores the green scan button.
        state = STATE_IDLE;
        connectedDeviceText.setText("");
        deviceAdapter.setSelectedPosition(-1);
        heartRateLayout.setVisibility(View.GONE);
        tipsLayout.setVisibility(View.VISIBLE);
        mindrayInfoLayout.setVisibility(View.GONE);
        actionButton.setText("扫描设备");
        actionButton.setBackgroundResource(R.drawable.green_rect_with_conner);

    }

    private static class ScanCallback implements BluetoothAdapter.LeScanCallback {

        WeakReference<HeartRateConnectActivity> activityRef;

        public ScanCallback(HeartRateConnectActivity activity) {
            this.activityRef = new WeakReference<HeartRateConnectActivity>(activity);
        }

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The scan can outlive the activity; results that arrive after it has been collected
            // are ignored.
            final HeartRateConnectActivity activity = activityRef.get();
            if (activity != null) {
                LogUtil2.debug(TAG,
                               "onLeScan() called with: " + "device = [" + device + "], rssi = [" + rssi
                               + "], scanRecord = [" + scanRecord + "]");
                // The adapter is only touched on the UI thread, since scan results can be
                // delivered on another thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Devices that report no name are not listed.
                        if (!TextUtils.isEmpty(device.getName())) {
                            activity.deviceAdapter.addDevice(device);
                            activity.deviceAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

}
