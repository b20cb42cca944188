/*
 * Counts walking steps in the background, from the hardware step counter when
 * StepUtil.hasStepCounter is true and from the accelerometer otherwise. With a step counter, the
 * listener stays registered, and each changed cumulative value is passed through DataHandleThread
 * to handleStepCounterEvent2, which turns it into today's steps using a stored base value and
 * saves them with a calorie estimate. Without one, intents with the motion_check action make
 * onStartCommand sample the accelerometer; that action's alarm fires every 30 s by day and every
 * 120 s from 22:00 to 06:00. When the spread of the last eight magnitudes shows movement, samples
 * go to the pedometer on the handler thread until two minutes pass without a step. Then calories
 * are saved and steps are synced. A separate alarm broadcasts a step-sync action every five
 * minutes.
 */
package cn.evvinix.run.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PedometerUtil;
import cn.evvinix.run.utils.StepUtil;
import rx.Observable;
import rx.functions.Action1;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WalkStepService extends Service implements SensorEventListener{
    /**
     * Weight that applyLowPassFilter keeps from the old gravity estimate, so each new reading adds
     * 20%. For example, gravity 0 and a reading of 9.8 on one axis gives 0.8*0 + 0.2*9.8 = 1.96
     * after one sample.
     */
    final float lowPassAlpha = 0.8f;
    /**
     * Running per-axis gravity estimate; linearAcceleration is the raw reading minus it, and both
     * go to the pedometer in detectSteps.
     */
    private float[] gravity = new float[3];
    private float[] linearAcceleration = new float[3];
    /**
     * Last cumulative step-counter value passed on by sendStepCount. -1 means none seen yet, so
     * the first event always counts as a change.
     */
    private int lastSensorValue = -1;

    /**
     * How often the step counter has been seen to restart today, meaning a value of 0 or one below
     * the last value saved for today. It is loaded in onCreate when a step counter exists and
     * written back on each restart.
     */
    private int stepDetectCount;
    private Sensor stepSensor = null;
    private int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
    private SensorManager sensorManager;
    private PedometerUtil.StepCalculator pedometer;

    /**
     * Ring buffer of accelerometer magnitudes. magIndex is the next slot to write and magCount how
     * many slots are filled, capped at 8.
     */
    private float[] magnitudes = new float[8];
    int magIndex = 0;
    int magCount = 0;
    /**
     * Accelerometer samples since startSampling; movement is judged only once this passes 8, when
     * the ring buffer holds eight values.
     */
    private int sampleCount;
    private boolean sampling = false;
    private PowerManager.WakeLock samplingWakeLock;
    private PowerManager.WakeLock wakeLock;
    private DataHandleThread dataThread;

    /**
     * Time of the most recent pedometer step. It is reset when sampling starts and when checking
     * stops, and onStartCommand compares it with now to end a step check.
     */
    private long lastStepTime;
    private boolean nightMode;
    /**
     * True from startStepCheck until stopStepChecking; while set, accelerometer events skip the
     * movement test and go straight to the pedometer.
     */
    private boolean checkingSteps;
    private int checkStepCount;

    private long samplingStartTime;
    private long stepCheckStartTime;

    //广播接收器，收到闹钟广播时唤醒服务
    private BroadcastReceiver alarmReceiver = new AlarmReceiver();
    /**
     * Only ACTION_SCREEN_OFF acts; the battery and screen-on actions in the same filter reach this
     * receiver and are ignored. After 500 ms, the sensor listener is unregistered and registered
     * again; in RxJava 1, Observable.timer emits on the computation scheduler by default, so this
     * runs off the main thread.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil2.d("StepService", "screen off");

                Observable.timer(500L, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long data) {
                        LogUtil2.d("StepService", "timer call " + data);
                        unregisterStepListener();
                        registerStepListener();
                    }
                });
            }
        }
    };

    public WalkStepService() {}

    /**
     * Uses the application context, so it can be called from anywhere without an Activity; a
     * second start while running only delivers another onStartCommand.
     */
    public static void startWork(){
        LogUtil2.d("StepService", "startWork: ");
        Context context = MyApplication.getInstance();
        Intent intent = new Intent(context, WalkStepService.class);
        context.startService(intent);
    }

    public static void stopWork(){
        LogUtil2.d("StepService", "stopWork: ");
        Context context = MyApplication.getInstance();
        Intent intent = new Intent(context, WalkStepService.class);
        context.stopService(intent);
    }

    //当传感器的值发生改变时调用
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Routes by sensor type, because this one listener may be registered for either sensor
        // depending on the device.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            handleAccelerometerEvent(event);
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            dispatchStepCounterEvent(event);
        }
    }

    //返回null，不要覆写
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    //加速传感器开始采样
    private void startSampling() {
        // Returns early when already sampling, so the wake lock is not acquired twice. The partial
        // wake lock keeps the CPU running while samples arrive and is released in stopSampling.
        // Resetting the ring buffer makes isMoving judge fresh samples only.
        LogUtil2.d("StepService", "startSampling: ");
        if (sampling) {
            LogUtil2.d("StepService", "Already sampling");
            return;
        }

        registerStepListener();

        PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
        samplingWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SamplingInProgress");
        samplingWakeLock.acquire();
        sampleCount = 0;
        magIndex = 0;
        magCount = 0;
        sampling = true;
        samplingStartTime = System.currentTimeMillis();
        lastStepTime = System.currentTimeMillis();
    }

    //加速度传感器停止采样
    private void stopSampling() {
        LogUtil2.d("StepService", "stopSampling");
        // Each release is guarded by isHeld, so calling this when not sampling, as onDestroy does,
        // releases nothing.
        if (samplingWakeLock != null && samplingWakeLock.isHeld()) {
            samplingWakeLock.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        samplingWakeLock = null;
        unregisterStepListener();

        long now = System.currentTimeMillis();
        // Milliseconds to whole seconds, then whole minutes; for example 150000 ms gives 150 s and
        // 2 min.
        long runTime = (now - samplingStartTime) / 1000;
        long runTimeInMin = runTime / 60;

        LogUtil2.d("StepService", "Sampling stopped after " + runTime + " seconds (" + runTimeInMin + " minutes), " + sampleCount + " samples");
        sampling = false;

        // Always ends any step check, which saves calories and syncs only if steps were counted.
        stopStepChecking();
    }

    private void stopStepChecking(){
        LogUtil2.d("StepService", "stopStepChecking");
        long now = System.currentTimeMillis();
        long runTime = (now - stepCheckStartTime) / 1000;
        long runTimeInMin = runTime / 60;
        // With no counted steps, nothing is saved or synced; the state is just reset below.
        if (checkStepCount > 0) {
            int calorie = calculateCalorie2();
            LogUtil2.d("StepService", "step checking stopped after " + runTime + " seconds (" + runTimeInMin + "minutes)," + checkStepCount + " steps, " + calorie + " 卡路里");
            //记录卡路里
            StepUtil.saveWalkCalorie2(calorie);
            //检测时有步数，同步步数
            StepUtil.syncStepsOfToday();


        }
        checkingSteps = false;
        checkStepCount = 0;
        stepCheckStartTime = 0;
        // Restarting the idle clock here gives the next check a fresh two-minute window in
        // onStartCommand.
        lastStepTime = System.currentTimeMillis();
    }

    /**
     * Inexact repeating alarm, first at once and then about every 60 s. The action and request
     * code 1000 must match cancelAlarm, or the cancel will not find this PendingIntent.
     */
    private void startWakeupAlarm() {
        LogUtil2.d("StepService", "startWakeupAlarm");
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent();
        i.setAction("cn.evvinix.run.action.wake");
        PendingIntent sender = PendingIntent.getBroadcast(this, 1000, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, sender);
    }

    private void startStepSyncAlarm() {
        LogUtil2.d("StepService", "startStepSyncAlarm");
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent();
        i.setAction("cn.evvinix.run.action.sync_step");
        PendingIntent sender = PendingIntent.getBroadcast(this, 1002, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Exact-repeating every 5 * 60 * 1000 = 300000 ms, under its own request code 1002, so it
        // does not replace the other alarms.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000, sender);
    }

    //启动报警器
    private void startMotionCheckAlarm(long interval) {
        // The interval is in milliseconds and logged in seconds. With FLAG_UPDATE_CURRENT and the
        // same request code 1001, a new call reuses the same PendingIntent, so its schedule
        // replaces the previous one.
        LogUtil2.d("StepService", "MotionCheckAlarm  startMotionCheckAlarm: interval = " + interval / 1000);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent();
        i.setAction("cn.evvinix.run.action.motion_check");
        PendingIntent sender = PendingIntent.getBroadcast(this, 1001, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, sender);
    }

    private void cancelMotionCheckAlarm() {
        LogUtil2.d("StepService", "MotionCheckAlarm cancelMotionCheckAlarm: ");
        // AlarmManager matches by an equal intent and request code, so this builds the same
        // motion_check intent with code 1001 as startMotionCheckAlarm.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent();
        i.setAction("cn.evvinix.run.action.motion_check");
        PendingIntent sender = PendingIntent.getBroadcast(this, 1001, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(sender);
    }

    private void cancelAlarm() {
        LogUtil2.d("StepService", "cancelAlarm");
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent();
        i.setAction("cn.evvinix.run.action.wake");
        PendingIntent sender = PendingIntent.getBroadcast(this, 1000, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.cancel(sender);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper first drops any queued sensor messages, so none are processed after
        // the listener and receiver below are removed.
        super.onDestroy();
        LogUtil2.d("StepService", "onDestroy");
        if (dataThread != null) {
            dataThread.release();
        }

        cancelMotionCheckAlarm();
        cancelAlarm();
        stopSampling();
        unregisterStepListener();
        unregisterReceiver(screenOffReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.d("StepService", "onCreate: ");

        // StepUtil is set up for the current user before the pedometer and listeners start.
        StepUtil.switchUser(this, MyApplication.getSyncedAtUnused());
        pedometer = PedometerUtil.getPedometer(PedometerUtil.TYPE_NORMAL);

        dataThread = new DataHandleThread();
        // The handler is only created once the thread reaches onLooperPrepared, so events sent
        // before then are dropped by the null checks in DataHandleThread.
        dataThread.start();
        registerScreenOffReceiver();
        //运动检测总报警（timer）
        if (StepUtil.hasStepCounter(this)) {
            LogUtil2.d("StepService", "STEPCOUNTER");
            stepDetectCount = StepUtil.getTodayDetectCount();
            startWakeupAlarm();
            registerStepListener();
        } else {
            LogUtil2.d("StepService", "ACCELEROMETER");
            startMotionCheckAlarm(30 * 1000);
        }

        //开启步数与服务器同步的报警（5min）
        startStepSyncAlarm();
    }

    private void registerScreenOffReceiver() {
        IntentFilter screnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screnOffFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        screnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        // The filter also holds battery and screen-on actions; the receiver acts only on screen
        // off.
        screnOffFilter.setPriority(1000);
        registerReceiver(screenOffReceiver, screnOffFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil2.d("StepService", "onStartCommand: ");
        // Wake intents act only on step-counter devices. Before API 18 this service goes
        // foreground with an empty notification. From API 18 it also starts WalkStepInnerService,
        // which goes foreground with the same id 1001 and then stops itself.
        if (intent != null && "cn.evvinix.run.action.wake".equals(intent.getAction()) && StepUtil.hasStepCounter(this)) {
            LogUtil2.d("StepService", "wake up");
            if (Build.VERSION.SDK_INT < 18) {
                startForeground(1001, new Notification());
            } else {
                startService(new Intent(this, WalkStepInnerService.class));
                startForeground(1001, new Notification());
            }
        }

        if (intent != null && "cn.evvinix.run.action.motion_check".equals(intent.getAction()) && !StepUtil.hasStepCounter(this)) {
            LogUtil2.d("StepService", "wake up");
            if (Build.VERSION.SDK_INT < 18) {
                startForeground(1001, new Notification());
            } else {
                startService(new Intent(this, WalkStepInnerService.class));
                startForeground(1001, new Notification());
            }
            LogUtil2.d("StepService", "motion check stepChecking " + checkingSteps);

            //未在检测步数时开始采样
            if (!checkingSteps) {
                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                startSampling();
            } else {    //正在检测步数
                // Seconds since the last step; for example, a last step 150 s ago gives 150 > 120,
                // so sampling and the step check end.
                long time = (System.currentTimeMillis() - lastStepTime) / 1000;
                LogUtil2.d("StepService", "no step duration = " + time);
                if (time > 2 * 60) {    //超过2分钟没有检测到步数则停止采样
                    stopSampling();
                }
            }

            // Hours 6 to 21 count as day. Since the mode flag is checked, the alarm is only
            // rescheduled when the mode actually changes; for example, a check at hour 22 in day
            // mode switches to 120 s.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            if (hour >= 6 && hour < 22 && nightMode) {
                changeToDayMode();
            }

            if ((hour >= 22 || hour < 6) && !nightMode) {
                changeToNightMode();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which can
        // deliver a null intent; both branches above check for that.
        return START_STICKY;
    }

    /**
     * Cancels and restarts the motion-check alarm at 120 s; changeToDayMode does the same at 30 s.
     */
    private void changeToNightMode() {
        LogUtil2.d("StepService", "changeToNightMode");
        nightMode = true;
        cancelMotionCheckAlarm();
        startMotionCheckAlarm(120 * 1000);
    }

    private void changeToDayMode() {
        LogUtil2.d("StepService", "changeToDayMode: ");
        nightMode = false;
        cancelMotionCheckAlarm();
        startMotionCheckAlarm(30 * 1000);
    }

    /**
     * Walking steps are today's total minus running steps, at 18.3 per 1000 steps, cut to an int;
     * for example, 1000 walking steps give 18.3, stored as 18.
     */
    private int calculateCalorie2() {
        int total = StepUtil.getStepsOfToday();
        int run = StepUtil.getRunSteps();
        int walk = total - run; //48720 - 0 = 48720
        int calorie = (int) (walk * 18.3 / 1000);   //（534 * 18.3）/ 1000 = 9

        LogUtil2.d("StepService", "calculateCalorie() returned: calorie = " + calorie + " totalSteps = " + total + " runSteps = " + run);
        return calorie;
    }

    private void handleAccelerometerEvent(SensorEvent event) {
        // During a check, each event is queued for the pedometer; otherwise it only feeds the
        // movement test.
        if (checkingSteps) {
            dataThread.sendSensorEvent(event);
        } else {
            sampleCount++;
            float[] values = event.values;
            // Squares are summed in double before the square root; a phone lying still reads about
            // 9.8, which is gravity alone.
            double sum = (double) values[0] * values[0] + (double) values[1] * values[1] + (double) values[2] * values[2];
            float magnitude = (float) Math.sqrt(sum);
            pushMagnitude(magnitude);

            // On the ninth sample the buffer is full and the outcome is decided. Moving sets
            // checkingSteps and passes this event on, so later events take the branch above. Not
            // moving unregisters the listener, so no more samples arrive.
            if (sampleCount > 8) {
                if (isMoving()) {
                    startStepCheck(event);
                } else {
                    stopSampling();
                }

            }
        }
    }

    private void dispatchStepCounterEvent(SensorEvent event) {
        dataThread.sendStepCount(event);
    }

    /**
     * Runs on DataHandleThread. lastStepTime, written here, is read by onStartCommand on the main
     * thread.
     */
    private void detectSteps(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            applyLowPassFilter(event);
            int nSteps = pedometer.input(linearAcceleration[0], linearAcceleration[1], linearAcceleration[2], gravity[0], gravity[1], gravity[2]);

            if (nSteps > 0) {
                LogUtil2.d("StepService", "steps = " + nSteps);
                lastStepTime = System.currentTimeMillis();
                checkStepCount += nSteps;
                StepUtil.updateSteps(nSteps);
            }
        }
    }

    /**
     * Runs on DataHandleThread with the counter's cumulative value. On the counter's first use, a
     * positive value becomes the base. A value of 0 or one below today's last saved value counts
     * as a restart: the detect count goes up and the base is cleared. On a new day the value
     * becomes the base and 0 is saved. Otherwise the base is subtracted when it lies in 1..value;
     * for example, base 5000 and value 5320 save 320, and the next day value 5400 sets base 5400
     * and saves 0.
     */
    private void handleStepCounterEvent2(int value) {
        LogUtil2.d("StepService", "handleStepCounterEvent() called with: value = [" + value + "]");

        //初次激活的时候，将系统开机时到当前注册sensor的步数记录作为base steps，此后用系统报过来的步数减去这个步数就是当前走的步数
        if (StepUtil.isStepCounterFirstWork() && value > 0) {
            StepUtil.setStepCounterBaseSteps2(value);
            StepUtil.setStepCounterFirstWork2(false);
        }

        if (value == 0 || value < StepUtil.getTodayLastDetectSteps()) {
            stepDetectCount++;
            StepUtil.setTodayDetectCount(stepDetectCount);
            StepUtil.setStepCounterBaseSteps2(0);
            LogUtil2.d("StepService", "handleSensorEvent: new detect count = " + stepDetectCount);
        }

        int detected = value;
        if (isNotSameDay()) {
            LogUtil2.d("StepService", "handleSensorEvent: another day");
            LogUtil2.d("StepService", "previous step base count = " + StepUtil.getStepCounterBaseSteps());
            StepUtil.setStepCounterBaseSteps2(detected);
            detected = 0;

        } else {
            LogUtil2.d("StepService", "handleSensorEvent: same day");
            int stepDetectBaseSteps = StepUtil.getStepCounterBaseSteps();
            //因为从内核取出的步数是不会清空0的，只能靠自己记录而且保存；这里要减去上一次的步数，这样获取的步数才是这次程序启动后的步数
            if (stepDetectBaseSteps > 0 && stepDetectBaseSteps <= detected) {
                detected = detected - stepDetectBaseSteps;

                LogUtil2.d("StepService", "sub base steps " + stepDetectBaseSteps + " step = " + detected);
            }
        }

        LogUtil2.d("StepService", "saved steps = " + detected);
        StepUtil.saveStepCounterDetectedSteps(detected);    //存储走的步数
        StepUtil.saveWalkCalorie2(calculateCalorie2()); //存储卡路里
    }

    /**
     * Compares today's day-of-year and year with those of StepUtil.getDetectDate(); returns true
     * when either differs, so Dec 31 against Jan 1 counts as a new day.
     */
    private boolean isNotSameDay() {
        boolean notSameDay = true;
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(StepUtil.getDetectDate());
        int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
        int lastYear = calendar.get(Calendar.YEAR);
        LogUtil2.d("StepService", "notSameDay: today = " + today + " lastday = " + lastDay);
        if (lastDay == today && year == lastYear) {
            notSameDay = false;
        }

        LogUtil2.d("StepService", "notSameDay returned: " + notSameDay);
        return notSameDay;
    }

    /**
     * Steps back one slot in the 8-entry ring buffer, wrapping 0 to 7.
     */
    private int previousIndex(int i) {
        int j;
        if (i - 1 < 0) {
            j = 7;
        } else {
            j = i - 1;
        }
        return j;
    }

    /**
     * The event that proved movement is queued at once, so the pedometer sees it as its first
     * sample.
     */
    private void startStepCheck(SensorEvent event) {
        LogUtil2.d("StepService", "startStepCheck: ");
        if (checkingSteps) {
            LogUtil2.d("StepService", "Already checking step");
            return;
        }

        checkingSteps = true;
        stepCheckStartTime = System.currentTimeMillis();
        dataThread.sendSensorEvent(event);
    }

    /**
     * Overwrites the oldest slot once the buffer is full; magCount stops at 8.
     */
    private void pushMagnitude(float magnitude) {
        magnitudes[magIndex] = magnitude;
        magIndex = (magIndex + 1) % 8;
        magCount++;

        if (magCount > 8) {
            magCount = 8;
        }
    }

    //用最后发送的8个数据的一堆均值，在加上每个数据与均值的差值（正值）取和，是用来判断手机最后一次的数据有没有运动
    /**
     * random Scatter
     * Compute the distance metric
     * just take the scatter between the last 8 samples. If it's above a certain threshold, then activity happened.
     */
    private boolean isMoving() {
        // Walks back from the newest value over magCount slots, takes their mean, and sums each
        // value's absolute distance from it, without dividing. For example, four 9.5s and four
        // 9.9s give mean 9.7 and a sum of 1.6, which counts as moving, while eight 9.8s give 0.
        // When called from handleAccelerometerEvent, magCount is always 8.
        int index = magIndex;
        float sum = 0.0f;

        for (int i = 0; i < magCount; i++) {
            index = previousIndex(index);
            float f = magnitudes[index];
            sum += f;
        }

        float average = sum / (float) magCount;
        index = magIndex;
        float devSum = 0.0f;

        for (int i = 0; i < magCount; i++) {
            index = previousIndex(index);
            float f = magnitudes[index] - average;
            if (f < 0.0f) {
                f = -f;
            }
            devSum += f;
        }

        LogUtil2.d("StepService", "is move " + (devSum >= 0.8f) + " devSum = " + devSum);

        return devSum >= 0.8f;
    }

    /**
     * Only started, never bound: onBind throws. Each start puts it in the foreground with id 1001
     * and an empty notification, then stopSelf ends it.
     */
    public static class WalkStepInnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            LogUtil2.w("StepService", "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            LogUtil2.w("StepService", "InnerService -> onDestroy");

            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            LogUtil2.w("StepService", "InnerService -> onStartCommand");

            startForeground(1001, new Notification());
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }

    //加速传感器
    private void registerAccelerometerListener() {
        LogUtil2.d("StepService", "registerAccelerometerListener");
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // Uses the first accelerometer listed; with none, nothing is registered and sampling gets
        // no events.
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        stepSensor = list.size() == 0 ? null : list.get(0);
        if (stepSensor != null) {
            LogUtil2.d("StepService", "registerListener/SamplingService");
            sensorManager.registerListener(this, stepSensor, sensorDelay);
        }
    }

    private void unregisterAccelerometerListener2() {
        LogUtil2.d("StepService", "unregisterAccelerometerListener() called");
        if (sensorManager != null) {
            LogUtil2.d("StepService", "unregisterListener/SamplingService");
            // unregisterListener(this) removes every sensor registered for this listener, not just
            // the accelerometer.
            sensorManager.unregisterListener(this);
        }
    }

    //步数传感器
    private void registerStepCounterListener() {
        LogUtil2.d("StepService", "registerStepCounterListener: ");
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterStepCounterListener() {
        LogUtil2.d("StepService", "unRegisterStepCounterListener: ");
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    private void applyLowPassFilter(SensorEvent event) {
        // Gravity is updated first, so the linear acceleration below subtracts the new estimate,
        // not the previous one.
        gravity[0] = lowPassAlpha * gravity[0] + (1 - lowPassAlpha) * event.values[0];
        gravity[1] = lowPassAlpha * gravity[1] + (1 - lowPassAlpha) * event.values[1];
        gravity[2] = lowPassAlpha * gravity[2] + (1 - lowPassAlpha) * event.values[2];

        linearAcceleration[0] = event.values[0] - gravity[0];
        linearAcceleration[1] = event.values[1] - gravity[1];
        linearAcceleration[2] = event.values[2] - gravity[2];
    }

    private void registerStepListener() {
        // The same StepUtil check picks both the sensor to register and the one to unregister, so
        // the pair stays matched.
        if (StepUtil.hasStepCounter(this)) {
            registerStepCounterListener();
        } else {
            registerAccelerometerListener();
        }
    }

    private void unregisterStepListener() {
        if (StepUtil.hasStepCounter(this)) {
            unregisterStepCounterListener();
        } else {
            unregisterAccelerometerListener2();
        }
    }

    /**
     * Moves pedometer and step-counter work off the sensor callback thread. The handler is null
     * until onLooperPrepared runs and again after release, and sends in those windows are dropped.
     */
    private class DataHandleThread extends HandlerThread {
        Handler handler;
        public DataHandleThread() {
            super("DataHandleThread");
        }
        
        public void release(){
            LogUtil2.d("StepService", "release: ");
            if (handler != null ){
                // Quitting the looper drops queued messages and ends the thread; handler is
                // cleared so later sends are ignored.
                handler.getLooper().quit();
                handler = null;
            }
        }

        void sendSensorEvent(SensorEvent event) {
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = event;
                handler.sendMessage(msg);
            }
        }

        void sendStepCount(SensorEvent event) {
            // Runs on the sensor callback thread, which is the main thread since listeners are
            // registered without a Handler. Repeated equal values are filtered out here before
            // anything is posted.
            int value = (int) event.values[0];
            if (lastSensorValue != value) {
                LogUtil2.d("StepService", "handleStepCounterEvent value = " + value);
                lastSensorValue = value;
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.arg1 = value;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // Created in onLooperPrepared, so it is bound to this thread's looper. what 0 carries
            // a SensorEvent in obj, and what 1 carries a step count in arg1.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        SensorEvent event = (SensorEvent) msg.obj;
                        detectSteps(event);
                    } else if (msg.what == 1) {
                        int stepCount = msg.arg1;
                        handleStepCounterEvent2(stepCount);
                    }
                }
            };
        }
    }



    private class AlarmReceiver extends BroadcastReceiver {
        public AlarmReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.d("StepService", "alarm receiver wake");
            // Starts this service with the wake action, which onStartCommand handles only on
            // step-counter devices.
            Intent i = new Intent(context, WalkStepService.class);
            i.setAction("cn.evvinix.run.action.wake");
            startService(i);
        }
    }
}
