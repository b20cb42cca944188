/*
 * Decodes standard Bluetooth heart rate measurement notifications into throttled heart-rate
 * events. The constructor starts a HandlerThread whose looper callback creates the handler;
 * handleData queues each characteristic to that thread, where the flags byte selects an 8- or
 * 16-bit value that goes to postHeartRateValue, which publishes one shared HeartRate object on the
 * default EventBus at most once per two seconds. release quits the thread's looper.
 */
package cn.evvinix.run.heartrate.handler;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.utils.LogUtil2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StandardHeartRateHandler implements HeartRateHandler {

    private StandardDataThread dataThread;
    private HeartRate recorder = new HeartRate();
    private long lastPostTime;

    protected StandardHeartRateHandler() {
        dataThread = new StandardDataThread();
        dataThread.start();
    }

    @Override
    public String getServiceUuid() {
        // This getter and the next two return the Bluetooth SIG Heart Rate service, its Heart Rate
        // Measurement characteristic and the Client Characteristic Configuration descriptor.
        return "0000180d-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getCharacteristicUuid() {
        return "00002a37-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getDescriptorUuid() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    public void postHeartRateValue(int heartRate) {
        LogUtil2.debug("StandardHeartRateHandle", "postHeartRateValue() called with: heartRate = [" + heartRate + "]");
        // Same throttle as the ECG handler: a rate is published only when more than 2000 ms have
        // passed since the last post, and the reused recorder is overwritten each time.
        if (System.currentTimeMillis() - lastPostTime > 2000) {
            lastPostTime = System.currentTimeMillis();
            recorder.setRate(heartRate);
            EventBus.getDefault().post(recorder);
        }
    }

    @Override
    public void handleData(BluetoothGattCharacteristic characteristic) {
        // The characteristic object itself is queued, not a copy of its value, so its value is
        // read when the message is handled; a null characteristic is queued and skipped there.
        dataThread.sendData(characteristic);
    }

    @Override
    public void release() {
        if (null != dataThread) {
            dataThread.release();
        }
    }

    /**
     * Runs at maximum priority; handler stays null until onLooperPrepared runs on the new thread,
     * so sendData drops data before then and after release.
     */
    private class StandardDataThread extends HandlerThread {

        private Handler handler;

        public StandardDataThread() {
            super("StandardDataHandleThread", Thread.MAX_PRIORITY);
        }

        public void release() {
            LogUtil2.debug("StandardHeartRateHandle", "release: ");
            if (handler != null) {
                // quit discards pending messages and ends the thread's loop; afterwards sendData
                // does nothing.
                handler.getLooper().quit();
                handler = null;
            }
        }

        public void sendData(BluetoothGattCharacteristic characteristic) {
            LogUtil2.debug("StandardHeartRateHandle", "handlerData");
            if (handler != null) {
                Message msg = Message.obtain();
                msg.obj = characteristic;
                handler.sendMessage(msg);
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // onLooperPrepared runs on the HandlerThread, so the no-argument Handler binds to its
            // looper and every message is handled there in order.
            handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                    if (characteristic != null) {
                        LogUtil2.debug("StandardHeartRateHandle", "handleData() called with: characteristic = [" + characteristic.getUuid() + "]");

                        // Only updates whose UUID equals the measurement characteristic are
                        // decoded; UUID.toString yields lowercase, which matches the lowercase
                        // constant.
                        if (StandardHeartRateHandler.this.getCharacteristicUuid().equals(characteristic.getUuid().toString())) {

                            int format;
                            // Determine heart rate format from the flags in the first byte
                            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            // Bit 0 of the flags selects the width: flags 0x00 with byte 1 = 0x48
                            // gives 72 as UINT8, and flags 0x01 with bytes 0x48 0x00 reads a
                            // little-endian UINT16, also 72.
                            if ((flag & 0x01) != 0) {
                                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                                LogUtil2.debug("StandardHeartRateHandle", "Heart rate format UINT16.");
                            } else {
                                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                                LogUtil2.debug("StandardHeartRateHandle", "Heart rate format UINT8.");
                            }
                            // Heart rate is stored in the second byte
                            final int heartRate = characteristic.getIntValue(format, 1);
                            LogUtil2.debug("StandardHeartRateHandle",
                                    String.format("Received heart rate: %d", heartRate));

                            // Called on the data thread, so the EventBus post happens from that
                            // thread.
                            postHeartRateValue(heartRate);
                        }
                    }
                }
            };
        }
    }
}
