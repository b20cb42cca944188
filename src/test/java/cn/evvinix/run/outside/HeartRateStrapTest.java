package cn.evvinix.run.outside;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.DeviceType;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.heartrate.service.BluetoothLeService;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A standard heart-rate strap: connection state, device type and the decoded rate reach the
 * subscribers of the app's event bus. A Mindray ECG patch connects as its own device type.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateStrapTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private final List<Object> events = new ArrayList<>();

    public void onEvent(ConnectionEvent e) {
        events.add(e.connected ? "connected" : "disconnected");
    }

    public void onEvent(DeviceType e) {
        events.add(e.getType() == DeviceType.TYPE_STANDARD ? "standard" : "type " + e.getType());
    }

    public void onEvent(HeartRate e) {
        events.add(e.getRate());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private BluetoothGatt gatt;

    /** The service connects to a device offering serviceUuid/characteristicUuid and discovers it. */
    private BluetoothGattCharacteristic connect(String serviceUuid, String characteristicUuid) {
        EventBus.getDefault().register(this);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(ADDRESS));

        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(ADDRESS);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);

        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(gattService);

        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowGatt.getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        return characteristic;
    }

    @Test
    public void standardStrapRateReachesSubscribers() throws Exception {
        BluetoothGattCharacteristic measurement = connect("0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb");
        measurement.setValue(new byte[]{0x01, 0x2C, 0x01});  // UINT16 flag, 300 bpm
        // A strap notifies again and again; the handler's worker thread may not be ready for the first.
        for (int i = 0; i < 40 && !events.contains(300); i++) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
            StandIn.settle(50);
        }

        assertTrue(events.toString(), events.contains("connected"));
        assertTrue(events.toString(), events.contains("standard"));
        assertTrue(events.toString(), events.contains(300));
    }

    @Test
    public void mindrayPatchConnectsAndTakesItsPackets() throws Exception {
        // the Mindray handler loads the patch SDK's native library and feeds it on a worker thread
        BluetoothGattCharacteristic ecg = connect("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb");
        ecg.setValue(new byte[20]);
        for (int i = 0; i < 5; i++) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ecg);
            StandIn.settle(50);
        }

        assertTrue(events.toString(), events.contains("connected"));
        assertTrue(events.toString(), events.contains("type " + DeviceType.TYPE_MINDRAY));
    }
}
