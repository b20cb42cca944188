/*
 * Counts steps from the accelerometer through a single shared instance: start registers a
 * StepListener with the SensorManager, and each accelerometer event is handed to a background
 * HandlerThread. That thread low-pass filters the reading into gravity and linear acceleration and
 * feeds both to the pedometer. Any positive step result is posted as a RunCounter event and added
 * to the counters kept in preferences. When the user is verified and the screen-off sensor
 * preference is set, filtered samples are also buffered and appended to a file every 10 seconds on
 * a single-thread executor. stop unregisters the listener, writes a last block and renames or
 * deletes the file, then releases the thread. pause and resume only flip a flag that decides
 * whether steps reach the self total.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.common.helper.UserVerifier;
import cn.evvinix.run.app.run.event.RunCounter;
import cn.evvinix.run.message.AccelerometerData;
import cn.evvinix.run.message.ByteBuffer2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 计步工具。
 * 调用 {@link #start()} 开始监听；
 * 调用 {@link #stop()} 停止监听。
 */
public class StepDetectUtil {

    private static final String TAG = "StepDetectUtil";
    /**
     * When true, new steps are left out of the self total but still added to the auto-pause
     * counter; start, resume, pause and stop set it.
     */
    private boolean paused;
    private long startTime;
    /**
     * Preference keys for the persisted counters: clearData removes all five, StepListener writes
     * the SELF total and the auto-pause counter, and the getters below read them with 0 as
     * default.
     */
    private static final String ZERO_STEPS_PREFERENCE_KEY_SELF = "ZERO_STEPS_PREFERENCE_KEY_SELF";
    private static final String STEPS_PREFERENCE_KEY_SELF = "STEPS_PREFERENCE_KEY_SELF";
    private static final String ZERO_STEPS_PREFERENCE_KEY_SYSTEM = "ZERO_STEPS_PREFERENCE_KEY_SYSTEM";
    private static final String STEPS_PREFERENCE_KEY_SYSTEM = "STEPS_PREFERENCE_KEY_SYSTEM";

    private static final String STEPS_FOR_AUTO_PAUSE = "STEPS_FOR_AUTO_PAUSE";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static StepDetectUtil instance;
    private StepListener listener;

    private StepDetectUtil() {
        startTime = MyApplication.getActivityId();
    }

    public static StepDetectUtil getInstance() {
        if (instance == null) {
            instance = new StepDetectUtil();
            instance.paused = false;
        }
        return instance;
    }

    /**
     * Reads the activity id again on each call, so the file name follows the current id rather
     * than the startTime captured in the constructor.
     */
    private static String startTimeText() {
        return MyApplication.getActivityId() + "";
    }

    /**
     * A second start without stop reuses the existing listener and registers it with the
     * SensorManager again.
     */
    public void start() {
        LogUtil2.debug(TAG, "开始计步");
        paused = false;
        registerListener();
    }

    /**
     * Only clears the flag; the sensor keeps delivering events throughout pause and resume.
     */
    public void resume() {
        LogUtil2.debug(TAG, "恢复计步");
        paused = false;
    }

    public void pause() {
        LogUtil2.debug(TAG, "暂停计步");
        paused = true;
    }

    /**
     * Unregistering first means no new events arrive during the final flush. The flush then runs
     * on the executor, which release does not touch, so the queued write can still finish.
     * Clearing the listener makes the next start build a fresh one, with new filter state and a
     * new sample buffer.
     */
    public void stop() {
        LogUtil2.debug(TAG, "结束计步");
        paused = true;
        unregisterListener2();
        if (listener != null) {
            if (listener.shouldRecord()) {
                listener.saveToFile(true);
            }
            listener.release();
        }
        listener = null;

    }

    /**
     * False when no listener exists or its recorder has not been created yet.
     */
    public boolean isActive() {
        return listener != null ? listener.isRecording() : false;
    }

    /**
     * Only persisted counters are cleared; an active listener's buffered samples and filter state
     * stay as they are.
     */
    public void clearData() {
        LogUtil2.debug(TAG, "清空计步数据");
        PreferenceUtil.removeKey(ZERO_STEPS_PREFERENCE_KEY_SYSTEM);
        PreferenceUtil.removeKey(STEPS_PREFERENCE_KEY_SYSTEM);
        PreferenceUtil.removeKey(ZERO_STEPS_PREFERENCE_KEY_SELF);
        PreferenceUtil.removeKey(STEPS_PREFERENCE_KEY_SELF);
        PreferenceUtil.removeKey(STEPS_FOR_AUTO_PAUSE);
    }

    /**
     * SENSOR_DELAY_GAME asks for a fast sample rate. findSensor returns null when the device has
     * no accelerometer.
     */
    public void registerListener() {
        LogUtil2.debug(TAG, "Register sensor listener");
        if (listener == null) {
            listener = new StepListener();
        }

        SensorManager sm = (SensorManager) MyApplication.getInstance()
                .getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = findSensor(sm, Sensor.TYPE_ACCELEROMETER);

        sm.registerListener(listener,
                sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * On API 21 and later, tries the wake-up variant first, which keeps delivering events while
     * the device sleeps, and falls back to the default sensor. Earlier APIs use only the default;
     * the result may be null.
     */
    private Sensor findSensor(SensorManager sm, int sensorType) {
        Sensor sensor = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sensor = sm.getDefaultSensor(sensorType, true);
            if (sensor == null) {
                sensor = sm.getDefaultSensor(sensorType);
            }
        } else {
            sensor = sm.getDefaultSensor(sensorType);
        }

        return sensor;
    }

    public void unregisterListener2() {
        Log.d(TAG, "Unregister sensor listener");

        SensorManager sm = (SensorManager) MyApplication.getInstance()
                .getSystemService(Context.SENSOR_SERVICE);

        sm.unregisterListener(listener);
    }

    public int getSystemSteps() {
        return PreferenceUtil.getInt(STEPS_PREFERENCE_KEY_SYSTEM, 0);
    }

    public int getSelfSteps() {
        return PreferenceUtil.getInt(STEPS_PREFERENCE_KEY_SELF, 0);
    }

    public int getAutoPauseSteps() {
        return PreferenceUtil.getInt(STEPS_FOR_AUTO_PAUSE, 0);
    }



    /**
     * Receives sensor callbacks and forwards them to its own HandlerThread. The filter state,
     * pedometer input and sample buffer are touched there; the buffer is swapped from the executor
     * thread during a flush.
     */
    public class StepListener implements SensorEventListener {
        private PedometerUtil.StepCalculator pedometer;
        private StepRecorder recorder;
        private float lastTimestamp;

        public StepListener() {
            pedometer = PedometerUtil.getPedometer(PedometerUtil.TYPE_NORMAL);
            // The thread's handler is created asynchronously in onLooperPrepared, so events
            // arriving before that are dropped by post.
            dataThread = new SensorDataThread();
            dataThread.start();

            //开启录制数据到文件线程
            if (shouldRecord()) {
                executor = Executors.newSingleThreadExecutor();
                //采样周期10s
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        saveToFile(false);
                        handler.sendEmptyMessageDelayed(0, 10 * 1000);
                    }
                };
                handler.sendEmptyMessageDelayed(0, 10 * 1000);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                dataThread.post(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * The filter state starts at zero, so early readings count mostly as motion. With alpha
         * 0.8 and a first z reading of 9.8, gravity z becomes 0.2 × 9.8 = 1.96 and linear z
         * becomes 7.84. Gravity converges toward 9.8 over the following samples.
         */
        private float gravity[] = new float[3];
        private float linearAcc[] = new float[3];
        final float filterAlpha = 0.8f;
        /**
         * Gravity is an exponential low-pass: 80 percent of the previous estimate plus 20 percent
         * of the new reading. Linear acceleration is the raw reading minus that estimate.
         */
        private void filterSensor(SensorEvent event) {
            gravity[0] = filterAlpha * gravity[0] + (1 - filterAlpha) * event.values[0];
            gravity[1] = filterAlpha * gravity[1] + (1 - filterAlpha) * event.values[1];
            gravity[2] = filterAlpha * gravity[2] + (1 - filterAlpha) * event.values[2];

            linearAcc[0] = event.values[0] - gravity[0];
            linearAcc[1] = event.values[1] - gravity[1];
            linearAcc[2] = event.values[2] - gravity[2];
        }

        /**
         * One RunCounter is reused for every post, so subscribers receive the same object with its
         * count overwritten.
         */
        private RunCounter stepEvent;
        /**
         * Runs on the data thread. Filtering must come first so that the sample buffer, the
         * pedometer and the recorder all see this reading's values.
         */
        private void processEvent(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            if(lastTimestamp != 0){
            }

            filterSensor(event);
            //记录波形数据到文件
            if(shouldRecord()){
                samples.add(newSample(event));
            }

            // The return value is the number of steps detected at this sample, usually 0.
            int steps = pedometer.input(linearAcc[0], linearAcc[1], linearAcc[2],
                    gravity[0], gravity[1], gravity[2]);
            LogUtil2.debug("StepDetector", "steps = " + steps);

            //记录波形
            if (UserVerifier.isVerified() && canRecordSensor()) {
                // The recorder is created on the first permitted sample, so isRecording reports
                // false until then.
                if(recorder == null){
                    recorder = StepRecorder.create(MyApplication.getInstance());
                }
                recorder.record(linearAcc[0], linearAcc[1], linearAcc[2],
                        gravity[0], gravity[1], gravity[2]);

            }

            // Only a positive result is broadcast and persisted. The count carried is this
            // sample's increment, not a running total.
            if (steps > 0) {
                if (stepEvent == null) {
                    stepEvent = new RunCounter();
                }
                stepEvent.setCount(steps);
                de.greenrobot.event.EventBus.getDefault().post(stepEvent);

                saveSteps(steps);
            }

            lastTimestamp = event.timestamp;

        }

        public List<AccelerometerData> samples = new ArrayList<>();

        private AccelerometerData newSample(SensorEvent event){
            return new AccelerometerData(linearAcc[0], linearAcc[1], linearAcc[2],
                        gravity[0], gravity[1], gravity[2]);
        }

        private boolean canRecordSensor(){
            return PreferenceUtil.getBoolean("KEY_IS_CAN_GET_SENSOR_DATA_WHEN_SCREEN_OFF", false);
        }

        private boolean shouldRecord(){
            return UserVerifier.isVerified() && canRecordSensor();
        }

        /**
         * The auto-pause counter grows even while paused. For example, paused with an addition of
         * 2 leaves the self total unchanged and raises the auto-pause count by 2.
         */
        public void saveSteps(int addition) {
            if (!paused) {
                PreferenceUtil.putInt(STEPS_PREFERENCE_KEY_SELF, getSavedSteps() + addition);
            }
            addToPreference(STEPS_FOR_AUTO_PAUSE, addition);
        }

        /**
         * The emptiness check runs on the caller's thread, but the buffer swap and the write
         * happen later on the executor. needRename is true only on the final call from stop.
         */
        public void saveToFile(final boolean needRename){
            if (samples.size() <= 0) {
                return;
            }
            //由于在子线程中执行，为防止外部数据被修改，要在内存中备份后再使用。
            Runnable fileRunnable = new Runnable() {
                @Override
                public void run() {
                    String stepDataPath = LocalFileUtil.getAccelerometerPath(MyApplication.getSyncedAtUnused(), startTimeText());
                    OutputStream out = null;
                    try {
                        File file = new File(stepDataPath);
                        File parent = file.getParentFile();
                        if(!parent.exists()){
                            parent.mkdirs();
                        }
                        if(!file.exists()){
                            file.createNewFile();
                        }
                        // The file is opened in append mode, so each flush adds one block to the
                        // same file: an int count followed by that many serialized samples.
                        out = new FileOutputStream(file, true);
                        // The current list is taken for writing and the data thread is given a
                        // fresh one for later samples.
                        final List<AccelerometerData> samplesCopy  = StepListener.this.samples;
                        StepListener.this.samples = new ArrayList<>();

                        Thread.sleep(100);
                        int size = samplesCopy.size();
                        ByteBuffer2.writeInt(out, size);
                        for (int i = 0; i < size; i++) {
                            AccelerometerData accelerometerData = samplesCopy.get(i);
                            accelerometerData.writeTo(out);
                        }
                        // On the final flush the file keeps its data only if the recorder is
                        // recording. It is renamed to android_<yyyyMMddHHmm>_<self steps>_1, where
                        // the trailing flag is always 1 in this branch; otherwise it is deleted.
                        if(needRename){
                            File curFile = new File(stepDataPath);
                            if(isRecording()){
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
                                String dataFile = "android_"+sdf.format(System.currentTimeMillis())
                                        +"_"+getSelfSteps()+"_"+ (isRecording()?1:0);
                                String newFilePath = LocalFileUtil.getAccelerometerPath(MyApplication.getSyncedAtUnused(), dataFile);
                                curFile.renameTo(new File(newFilePath));
                            }else{
                                LocalFileUtil.deleteFile(curFile);
                            }
                        }

                    } catch (Throwable e) {
                    } finally {
                        // Any error above is swallowed, but an opened stream is still flushed and
                        // closed here.
                        if(out!=null){
                            try {
                                out.flush();
                                out.close();
                            } catch (IOException e) {
                                if(LogUtil2.isErrorEnabled()){
                                    LogUtil2.error("StepDetector", "close error", e);
                                }
                            }
                        }
                    }

                }
            };
            // The executor exists only if recording was enabled when this listener was built.
            if (executor != null) {
                executor.execute(fileRunnable);
            }
        }

        public boolean isRecording(){
            return recorder != null? recorder.isRecording():false;
        }

        /**
         * A negative stored value is read as 0.
         */
        public int getSavedSteps() {
            int steps = PreferenceUtil.getInt(STEPS_PREFERENCE_KEY_SELF, 0);
            return steps > 0 ? steps : 0;
        }


        /**
         * Quits the data thread, which also cancels the 10-second flush timer and releases the
         * recorder. Calling it again does nothing because dataThread is set to null.
         */
        public void release(){
            if(dataThread!=null){
                dataThread.quitThread();
                dataThread = null;
            }
        }

        private SensorDataThread dataThread;
        private ExecutorService executor;
        private Handler handler;
        private class SensorDataThread extends HandlerThread {
            Handler handler;

            public SensorDataThread() {
                super("DataHandleThread");
            }

            /**
             * Quitting the looper discards events still queued. Nulling handler makes any later
             * post drop its event.
             */
            public void quitThread(){
                LogUtil2.debug("StepDetector", "release: ");
                if(handler!=null){
                    handler.getLooper().quit();
                    handler = null;
                }
                if(StepListener.this.handler!=null){
                    StepListener.this.handler.removeCallbacksAndMessages(null);
                    StepListener.this.handler = null;
                }
                if(StepListener.this.recorder!=null){
                    StepListener.this.recorder.release();
                }
            }

            /**
             * The SensorEvent is passed by reference in msg.obj with what = 0, the only code the
             * handler acts on.
             */
            public void post(SensorEvent event) {
                if (handler != null) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = event;
                    handler.sendMessage(message);
                }
            }

            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Created here so the handler is bound to this thread's Looper, which makes
                // processEvent run off the sensor callback thread.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            SensorEvent event = ((SensorEvent) msg.obj);
                            processEvent(event);
                        }
                    }
                };
            }
        }


        /**
         * Read-modify-write of a stored int: a stored 40 with an addition of 3 becomes 43.
         */
        private void addToPreference(String key, int addition) {
            int pastSteps = PreferenceUtil.getInt(key, 0);
            int existingSteps = pastSteps + addition;
            PreferenceUtil.putInt(key, existingSteps);
        }
    }
}
