/*
 * Keeps one Bluetooth LE heart-rate connection for the app, and in-process clients bind to it
 * through LocalBinder. After initialize obtains the adapter, connect opens a GATT link or reuses
 * the existing one. gattCallback then runs service discovery, picks a HeartRateHandler according
 * to which service the device offers, saves the device, and enables notifications whose data is
 * passed to that handler. Connection state, address, name and device type are static, so the
 * static getters and the timer read them without an instance. EventBus posts ConnectionEvent,
 * DeviceType and DiscoveryEvent to listeners, and an optional timer retries connect every ten
 * seconds while the link is down.
 */
package cn.evvinix.run.heartrate.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.heartrate.handler.HeartRateHandler;
import cn.evvinix.run.heartrate.handler.DeviceProfile;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.DeviceType;
import cn.evvinix.run.heartrate.model.DiscoveryEvent;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@TargetApi(18)
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after a discovery that finds a supported service. connect compares against it to
     * reuse the GATT object, and the auto-check timer reconnects to it.
     */
    private static String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGatt connectedGatt;
    /**
     * 0 means disconnected, 1 means connecting and 2 means connected. It is static so the static
     * getters and the static AutoCheckTimer can read it.
     */
    private static int connectionState = 0;
    private static String serviceUuid;
    private static String characteristicUuid;
    private final IBinder binder = new LocalBinder();
    private BluetoothDevice device;
    private HeartRateHandler heartRateHandler;
    private static String deviceName;
    private CountDownTimer autoCheckTimer;
    /**
     * Lets a tick that runs after cancelAutoCheck skip reconnecting, even though the timer object
     * has already been dropped.
     */
    private boolean autoCheckCancelled;

    /**
     * 是否有蓝牙连接
     */
    public static boolean isConnected() {
        // Becomes true only when the callback reports STATE_CONNECTED. It turns false again on
        // disconnect, on close, or when discovery finds no supported service.
        return connectionState == 2;
    }

    /**
     * 获取蓝牙连接设备类型
     */
    public static int getDeviceType() {
        // Holds the result of the last discovery. Nothing shown resets it on disconnect, so it can
        // still name the previous device's kind.
        return deviceType;
    }

    /**
     * 获取蓝牙设备名称
     */
    public static String getDeviceName() {
        // Returns an empty string whenever the link is not connected, even if a name from an
        // earlier discovery is still stored.
        return isConnected() ? deviceName : "";
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * The handler decodes notification data in onCharacteristicChanged and supplies the UUIDs used
     * to enable notifications.
     */
    public void setHeartRateHandler(HeartRateHandler mheartratehandler) {
        heartRateHandler = mheartratehandler;
    }

    /**
     * Must succeed before connect, because connect returns false while the adapter is null. The
     * manager is looked up once and cached, but the adapter is fetched again on every call.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil2.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil2.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * 连接蓝牙设备
     *
     * @param s 设备地址
     */
    public boolean connect(String s) {
        if (bluetoothAdapter == null || s == null) {
            LogUtil2.warn(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Same address with a live GATT object: calling connect() on it again avoids creating a
        // second client for the same device.
        if (deviceAddress != null && s.equals(deviceAddress) && bluetoothGatt != null) {
            LogUtil2.debug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // A refused reconnect is reported as a disconnection event, so listeners see the same
            // outcome as a dropped link.
            if (bluetoothGatt.connect()) {
                connectionState = 1;
                LogUtil2.debug(TAG, "connecting");
                return true;
            } else {
                LogUtil2.debug(TAG, "disconnected");
                connectionState = 0;
                EventBus.getDefault().post(new ConnectionEvent(false));
                return false;
            }
        }

        // Android throws IllegalArgumentException for a malformed address instead of returning
        // null, so the null check does not cover that case.
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(s);
        if (remoteDevice == null) {
            LogUtil2.warn(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Remembered so onServicesDiscovered can read the address and name once the device proves
        // supported.
        device = remoteDevice;
        // With autoConnect false this is a direct connection attempt. Its outcome arrives later in
        // gattCallback, which is the only place that sets state 2.
        bluetoothGatt = remoteDevice.connectGatt(this, false, gattCallback);
        LogUtil2.debug(TAG, "Trying to create a new connection.");
        connectionState = 1;
        return true;
    }

    /**
     * 开启通知功能
     *
     * 第三个参数根据设备的不同需要进行修改
     *
     * @param serviceUUID 服务UUID
     * @param notifyCharacteristicUUID 通知特征UUID
     * @param descriptorUUID 描述符UUID
     */
    public boolean enableNotification(String serviceUUID, String notifyCharacteristicUUID, String descriptorUUID) {

        // The parameters are copied into the static fields before validation, so the fields keep
        // the last non-null values even when this call then fails.
        serviceUuid = serviceUUID != null ? serviceUUID : serviceUuid;
        characteristicUuid = notifyCharacteristicUUID != null ? notifyCharacteristicUUID : characteristicUuid;

        // Validation checks the parameters, not the stored fields. For example, a null service
        // UUID fails here even though serviceUuid keeps its earlier value.
        if (bluetoothGatt == null || TextUtils.isEmpty(serviceUUID) || TextUtils.isEmpty(notifyCharacteristicUUID)) {
            LogUtil2.error(TAG, "invalid arguments");
            return false;
        }

        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceUUID));
        if (service == null) {
            LogUtil2.error(TAG, "service not found");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(notifyCharacteristicUUID));
        if (characteristic != null) {
            // Turns on local delivery of changes. Writing the descriptor below is what asks the
            // device itself to start sending them.
            bluetoothGatt.setCharacteristicNotification(characteristic, true);

            // descriptorUUID is not validated like the other two, so it must be a well-formed UUID
            // string or UUID.fromString throws.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The write is asynchronous and its completion only reaches onDescriptorWrite.
                // Returning true here means the write was issued, not that the device confirmed
                // it.
                bluetoothGatt.writeDescriptor(descriptor);
                return true;
            }
        }

        // Reached when either the characteristic or its descriptor is missing from the service.
        return false;
    }

    public void disconnect() {
        LogUtil2.debug(TAG, "disconnect");

        // Runs before the null checks so the timer stops, and cannot reconnect straight after a
        // deliberate disconnect, even when there is no GATT object.
        cancelAutoCheck();

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil2.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The state drops to 0 at once. The callback later reports STATE_DISCONNECTED, which calls
        // close to free the GATT object.
        connectionState = 0;
        bluetoothGatt.disconnect();
    }


    /**
     * 手动断开操作
     */
    public void disconnectAndClearAddress() {
        disconnect(); // 关闭蓝牙连接
        // With the stored address removed, a later start cannot pick this device up again by
        // itself.
        PreferenceUtil.removeKey("KEY_BLE_DEVICE_ADDRESS"); // 删除存储的地址
    }

    public void close() {
        LogUtil2.debug(TAG, "close");

        // Does nothing without a GATT object. Nulling the field forces the next connect to create
        // a fresh connection instead of taking the reuse path.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
            connectionState = 0;
            if(heartRateHandler != null) heartRateHandler.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect stops the timer and drops the link first, then close frees the GATT object
        // and the handler.
        disconnect();
        close();
        if(heartRateHandler != null) heartRateHandler.release();
        cancelAutoCheck();
    }

    /**
     * Static and holding only a weak reference, so a running timer does not keep a destroyed
     * service in memory. Once the service is collected, ticks do nothing.
     */
    private static class AutoCheckTimer extends CountDownTimer {
        WeakReference<BluetoothLeService> serviceRef;

        public AutoCheckTimer(long millisInFuture, long countDownInterval, BluetoothLeService mService) {
            super(millisInFuture, countDownInterval);
            serviceRef = new WeakReference<BluetoothLeService>(mService);
        }

        @Override
        public void onTick(long millis) {
            LogUtil2.debug(TAG, "autoCheckConnectState" + "  connected = " + (connectionState == 2));
            BluetoothLeService mService = serviceRef.get();

            // Retries only while not connected and not cancelled. Until a discovery has stored
            // deviceAddress it is null, and connect then just returns false.
            if (mService != null && connectionState != 2 && !mService.autoCheckCancelled) {
                LogUtil2.debug(TAG, "尝试重连");
                mService.connect(deviceAddress);
                AnalyticsReporter.reportShortOp403((short) 2);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    public void startAutoCheck() {
        autoCheckCancelled = false;
        if (autoCheckTimer == null) {
            // Integer.MAX_VALUE milliseconds is about 24.8 days. With 10000 ms per tick that is
            // roughly 214748 reconnect checks. A second start while a timer exists only clears the
            // cancelled flag.
            autoCheckTimer = new AutoCheckTimer(Integer.MAX_VALUE, 10000, this);
            autoCheckTimer.start();
        }
    }

    public void cancelAutoCheck() {
        LogUtil2.debug(TAG, "cancelAutoCheck");
        autoCheckCancelled = true;
        if (autoCheckTimer != null) {
            autoCheckTimer.cancel();
            autoCheckTimer = null;
        }

    }

    /**
     * 支持的设备类型
     */
    private static int deviceType = 0;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil2.debug(TAG, "onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = 2;
                // Discovery begins as soon as the link is up, and its result decides which handler
                // and notification UUIDs are used.
                connectedGatt = gatt;
                LogUtil2.info(TAG, "Connected to GATT server.");
                boolean result = bluetoothGatt.discoverServices();
                LogUtil2.info(TAG, "Attempting to start service discovery:" + result);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = 0;
                connectedGatt = null;
                LogUtil2.info(TAG, "Disconnected from GATT server.");

                AnalyticsReporter.reportShortOp403((short) 5);

                // close nulls bluetoothGatt, so the next connect, including timer retries, opens a
                // new GATT connection.
                close();
            }
            // Posts true only for STATE_CONNECTED. STATE_DISCONNECTED, or any other state value
            // that arrives, posts false.
            EventBus.getDefault().post(new ConnectionEvent(newState == BluetoothProfile.STATE_CONNECTED));
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil2.debug(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil2.debug(TAG, "onServicesDiscovered success");
                // 判断GATT服务是否包含标准心率服务
                UUID mindrayUUID = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
                // 0x180D is the standard Bluetooth Heart Rate service.
                UUID standUUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
                // The FFF0 service is checked first, so a device offering both services gets the
                // "mindray" profile.
                if (gatt.getService(mindrayUUID) !=null) {
                    LogUtil2.debug(TAG, "迈瑞设备");
                    setHeartRateHandler(DeviceProfile.create("mindray"));
                    EventBus.getDefault().post(new DeviceType(DeviceType.TYPE_MINDRAY));
                    deviceType = DeviceType.TYPE_MINDRAY;
                    AnalyticsReporter.reportShortOp403((short) 3);

                } else if (gatt.getService(standUUID) != null) {
                    LogUtil2.debug(TAG, "标准设备");
                    setHeartRateHandler(DeviceProfile.create("standard"));
                    EventBus.getDefault().post(new DeviceType(DeviceType.TYPE_STANDARD));
                    deviceType = DeviceType.TYPE_STANDARD;
                    AnalyticsReporter.reportShortOp403((short) 3);
                } else {
                    LogUtil2.debug(TAG, "暂不支持的设备");
                    EventBus.getDefault().post(new DeviceType(DeviceType.TYPE_UNSUPPORTED));
                    deviceType = DeviceType.TYPE_UNSUPPORTED;
                    // Returns early, so no DiscoveryEvent is posted and neither the address nor
                    // the name is saved for an unsupported device.
                    connectionState = 0;
                    AnalyticsReporter.reportShortOp403((short) 4);
                    return;
                }
                // Taken from the device stored by connect, which makes the static getter and timer
                // reconnects refer to this supported device.
                deviceAddress = device.getAddress();
                deviceName = device.getName();
                // The preferences and notification setup depend on DeviceProfile.create having
                // returned a handler. Otherwise only the static address and name change.
                if (heartRateHandler != null) {
                    LogUtil2.debug(TAG, "mHeartRateHandler != null ");
                    PreferenceUtil.putString("KEY_BLE_DEVICE_NAME", device.getName());
                    PreferenceUtil.putString("KEY_BLE_DEVICE_ADDRESS", device.getAddress());
                    enableNotification(heartRateHandler.getServiceUuid(), heartRateHandler.getCharacteristicUuid(), heartRateHandler.getDescriptorUuid());
                }
            } else {
                LogUtil2.warn(TAG, "onServicesDiscovered received: " + status);
                LogUtil2.debug(TAG, "暂不支持的设备");
                // A failed discovery is treated like an unsupported device, but unlike that branch
                // it still falls through to post DiscoveryEvent(false).
                EventBus.getDefault().post(new DeviceType(DeviceType.TYPE_UNSUPPORTED));
                deviceType = DeviceType.TYPE_UNSUPPORTED;
                connectionState = 0;
            }

            // Reached for both supported devices and failed discovery, carrying true only when
            // status is GATT_SUCCESS.
            EventBus.getDefault().post(new DiscoveryEvent(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        // 心率数据通知接口
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications that arrive before a handler is chosen, or after close released it,
            // are dropped silently.
            if (heartRateHandler != null) {
                heartRateHandler.handleData(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {

            // Only logs; the write status is not examined, so notification setup is never
            // confirmed to callers.
            LogUtil2.debug(TAG, "onDescriptorWrite");
        }
    };

}
