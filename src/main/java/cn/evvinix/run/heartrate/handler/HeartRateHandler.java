/*
 * Contract for one kind of Bluetooth LE heart-rate device: the UUIDs to subscribe to, decoding of
 * each update, and cleanup.
 */
package cn.evvinix.run.heartrate.handler;

import android.bluetooth.BluetoothGattCharacteristic;

public interface HeartRateHandler {

    String getServiceUuid();

    String getCharacteristicUuid();

    String getDescriptorUuid();

    void handleData(BluetoothGattCharacteristic characteristic);

    void release();

}
