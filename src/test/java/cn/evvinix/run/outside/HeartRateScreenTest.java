package cn.evvinix.run.outside;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.setting.ui.HeartRateConnectActivity;
import cn.evvinix.run.heartrate.service.BluetoothLeService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The heart-rate screen: a scan lists the strap, a tap connects it, and its rate shows. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateScreenTest {
    private static final String ADDRESS = "00:11:22:33:CC:DD";

    @Test
    public void scannedStrapConnectsAndItsRateShows() throws Exception {
        StandIn.clearEarlierTests();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent()));
        ActivityController<HeartRateConnectActivity> controller = Robolectric.buildActivity(HeartRateConnectActivity.class).setup();
        HeartRateConnectActivity screen = controller.get();
        StandIn.settle(200);

        screen.findViewById(R.id.btn_operation).performClick();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice strap = adapter.getRemoteDevice(ADDRESS);
        shadowOf(strap).setName("HRM Strap");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(strap, -60, new byte[0]);
        }
        StandIn.settle(200);
        ListView devices = (ListView) screen.findViewById(R.id.lv_devices);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);

        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService hr = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        hr.addCharacteristic(measurement);
        shadowGatt.addDiscoverableService(hr);
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowGatt.getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        StandIn.settle(200);
        TextView connected = (TextView) screen.findViewById(R.id.tv_connected_device);
        assertEquals("HRM Strap", connected.getText().toString());

        measurement.setValue(new byte[]{0x00, 72});
        TextView rate = (TextView) screen.findViewById(R.id.tv_heart_rate);
        for (int i = 0; i < 40 && !"72".contentEquals(rate.getText()); i++) {
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, measurement);
            StandIn.settle(50);
        }
        assertEquals("72", rate.getText().toString());
        controller.pause().stop().destroy();
        service.disconnectAndClearAddress();
    }
}
