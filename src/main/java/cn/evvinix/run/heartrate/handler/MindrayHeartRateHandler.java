/*
 * Turns raw notification packets from an ECG patch into throttled heart-rate events. handleData
 * starts a dedicated looper thread on the first non-empty packet and queues each packet to it; on
 * that thread a Handler feeds the packet through the vendor SDK's data and algorithm steps and,
 * when a new valid rate is ready, calls postHeartRateValue, which publishes the shared HeartRate
 * object on the default EventBus at most once per two seconds. release stops the thread's looper.
 */
package cn.evvinix.run.heartrate.handler;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.heartrate.model.WaveBuffer;
import cn.evvinix.run.utils.LogUtil2;

import com.mindray.ecgpatch.Calculation;
import com.mindray.ecgpatch.DeviceOperation;
import com.mindray.ecgpatch.Results;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MindrayHeartRateHandler implements HeartRateHandler {

    static {
        // Runs once when the class is initialized; if the native library cannot be loaded, the
        // class fails to initialize and no handler can be created.
        System.loadLibrary("EcgPatchSDK");
    }

    private MindrayDataThread dataThread;
    /**
     * One HeartRate object is reused for every post, so subscribers all receive the same instance,
     * overwritten by the next rate.
     */
    private HeartRate recorder = new HeartRate();
    private WaveBuffer processor = new WaveBuffer();
    /**
     * Time of the last published rate in milliseconds; starting at 0 lets the first rate through.
     */
    private long lastPostTime;

    protected MindrayHeartRateHandler() {
    }

    @Override
    public String getServiceUuid() {
        return "0000FFF0-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getCharacteristicUuid() {
        return "0000FFF3-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getDescriptorUuid() {
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    public void postHeartRateValue(int heartRate) {
        // Posts only when more than 2000 ms have passed: after a post at time T, calls at T+1500
        // and T+2000 are dropped and one at T+2001 is published; readings in between are lost, not
        // queued.
        if (System.currentTimeMillis() - lastPostTime > 2000) {
            lastPostTime = System.currentTimeMillis();
            recorder.setRate(heartRate);
            EventBus.getDefault().post(recorder);
        }
    }

    @Override
    public void handleData(BluetoothGattCharacteristic characteristic) {
        if (null != characteristic) {
            final byte[] data = characteristic.getValue();
            if (null != data && data.length > 0) {
                // The worker is created on the first non-empty packet and reused afterwards;
                // release does not clear this field, so no new thread is started after release.
                if (null == dataThread) {
                    dataThread = new MindrayDataThread(this);
                    dataThread.setPriority(Thread.MAX_PRIORITY);
                    dataThread.start();
                }
                // sendData ignores the packet while the worker's handler is null, which holds
                // until run() has built it and again after release.
                dataThread.sendData(data);
            }
        }
    }

    @Override
    public void release() {
        if (null != dataThread) {
            dataThread.release();
        }
    }

    /**
     * Constructed in MindrayDataThread.run after Looper.prepare, which the no-argument Handler
     * constructor needs, so it binds to that thread's looper; the SDK objects are created and the
     * patch opened there too, so every SDK call happens on that one thread.
     */
    private static class MindrayMessageHandler extends Handler {

        private MindrayHeartRateHandler owner;

        private DeviceOperation deviceOperation;
        private Calculation calculation;
        private Results results;

        private int timeoutMs = 1000;

        public MindrayMessageHandler(MindrayHeartRateHandler owner) {
            this.owner = owner;

            deviceOperation = new DeviceOperation();
            calculation = new Calculation();
            results = new Results();

            deviceOperation.OpenMRWearEcgPatch();

        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is treated as a packet, since msg.what is not checked. The packet goes
            // to the SDK with the fixed second argument 20, then the data step and the algorithm
            // step run in that order before the result flag is read, and a rate is read only when
            // the flag is exactly 1.
            byte[] data = (byte[]) msg.obj;
            deviceOperation.SendDataIntoSDK(data, 20);
            calculation.RunMRWearEcgPatchData();
            calculation.RunMRWearEcgPatchAlg();
            int updateFlag = results.GetResultUpdateFlag();
            LogUtil2.debug("MindrayHeartRate", "update flag = " + updateFlag);
            if (1 == updateFlag) {
                int heartRate = results.GetMRWearEcgHR();
                LogUtil2.debug("MindrayHeartRate", "heartRate: " + heartRate);
                // -100 means no valid heart rate
                if (heartRate != -100)
                    owner.postHeartRateValue(heartRate);
            }
        }

    }

    private class MindrayDataThread extends Thread {

        private Handler handler;
        private MindrayHeartRateHandler owner;

        public MindrayDataThread(MindrayHeartRateHandler owner) {
            this.owner = owner;
        }

        /**
         * Quitting the looper discards queued messages and lets run() return, ending the thread;
         * clearing handler turns later sendData calls into no-ops.
         */
        public void release() {
            LogUtil2.debug("MindrayHeartRate", "release: ");
            if (handler != null) {
                handler.getLooper().quit();
                handler = null;
            }
        }

        public void sendData(byte[] data) {
            if (handler != null) {
                Message msg = Message.obtain();
                msg.obj = data;
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            // prepare must come before the handler is created, and loop blocks here processing
            // packets in arrival order until release quits the looper.
            Looper.prepare();
            handler = new MindrayMessageHandler(owner);
            Looper.loop();
        }
    }

}
