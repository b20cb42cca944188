/*
 * Keeps per-day step and calorie totals in two SharedPreferences files, keyed by the "yyyy-MM-dd"
 * date plus suffixes for run steps, run calories, the step-counter segment count and each numbered
 * segment. Walking steps arrive in one of two ways. Hardware step-counter segments are summed and
 * overwrite the day's total, while run increments are added on top only when no hardware counter
 * exists; both paths post a RunCounter event. switchUser rebinds both files to per-user names, and
 * until it runs the default files are used. Uploads go through StepApi: today's total is
 * throttled, and past days are batched.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.api.StepApi;
import cn.evvinix.run.app.run.event.RunCounter;
import cn.evvinix.run.message.WalkBean;
import cn.evvinix.run.message.WalkUploadeResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.service.WalkStepService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StepUtil {
    /**
     * The format has no time part, so every moment of one local calendar day maps to the same key
     * string.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Reassigned by switchUser; every method reads whichever file is current at call time.
     */
    private static SharedPreferences stepsPrefs = MyApplication.getInstance().getSharedPreferences("steps_preference", Context.MODE_PRIVATE);
    private static SharedPreferences caloriePrefs = MyApplication.getInstance().getSharedPreferences("calorie_preference", Context.MODE_PRIVATE);

    /**
     * Sums the walking calorie under today's bare date key and the run calorie under the
     * "_run_calorie" suffix; a missing entry counts as 0.
     */
    public static int getCalorieOfToday() {
        String key = dateFormat.format(System.currentTimeMillis());
        int calorie = caloriePrefs.getInt(key, 0);
        int runCalorie = caloriePrefs.getInt(key + "_run_calorie", 0);
        LogUtil2.debug("StepUtil", "getCalorieOfToday: key = " + key + " walkCalorie = " + calorie + " runCalorie = " + runCalorie);
        return calorie + runCalorie;
    }

    /**
     * The Calendar round trip leaves the timestamp unchanged, so this returns the stored total for
     * the day containing time, or 0 when there is none.
     */
    public static int getStepsOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String key = dateFormat.format(cal.getTimeInMillis());
        int stepsToday = stepsPrefs.getInt(key, 0);
        LogUtil2.debug("StepUtil", "getStepsOfDay:  key = " + key + " steps = " + stepsToday);
        return stepsToday;
    }

    /**
     * Overwrites, rather than adds to, today's walking calorie.
     */
    public static void saveWalkCalorie2(int calorie) {
        String key = dateFormat.format(System.currentTimeMillis());
        LogUtil2.debug("StepUtil", "saveWalkCalorie() called with: " + "calorie = [" + calorie + "]" + "key = " + key);
        caloriePrefs.edit().putInt(key, calorie).apply();
    }

    /**
     * Both prefs switch to files suffixed with the user id before WalkStepService starts, so later
     * reads and writes here use that user's data.
     */
    public static void switchUser(Context context, long userId) {
        caloriePrefs = context.getSharedPreferences("calorie_preference_" + userId, Context.MODE_PRIVATE);
        stepsPrefs = context.getSharedPreferences("steps_preference_" + userId, Context.MODE_PRIVATE);
        Intent service = new Intent(context, WalkStepService.class);
        context.startService(service);
    }

    public static void setStepCounterFirstWork2(boolean b) {
        LogUtil2.debug("StepUtil", "setStepCounterFirstWork() called with: " + "b = [" + b + "]");
        stepsPrefs.edit().putBoolean("is_step_counter_first_work", b).apply();
    }

    /**
     * Only the step-counter feature decides the result; the step-detector check is logged but
     * ignored. Below API 19 the answer is always false.
     */
    public static boolean hasStepCounter(Context context) {
        boolean hasFeatureStepCounter = false;
        int sdkVersion = Build.VERSION.SDK_INT;
        LogUtil2.debug("StepUtil", "[sdk version] = " + sdkVersion);
        if (sdkVersion >= 19) {//Android 4.4之前的版本不支持Step Counter、Step Detector
            hasFeatureStepCounter = context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_SENSOR_STEP_COUNTER);
            boolean hasFeatureStepDecor = context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
            LogUtil2.debug("StepUtil", "[hasFeatureStepCounter] = " + hasFeatureStepCounter);
            LogUtil2.debug("StepUtil", "[hasFeatureStepDecor] = " + hasFeatureStepDecor);
        }

        return hasFeatureStepCounter;
    }

    /**
     * Today's run-only steps, the share recorded by saveRunSteps.
     */
    public static int getRunSteps() {
        String key = dateFormat.format(System.currentTimeMillis()) + "_run_steps";
        int steps = stepsPrefs.getInt(key, 0);
        LogUtil2.debug("StepUtil", "getRunSteps:  key = " + key + " steps = " + steps);
        return steps;
    }

    /**
     * Adds to today's total instead of replacing it, so 1200 stored plus 30 gives 1230. It then
     * posts RunCounter so listeners can refresh.
     */
    public static void updateSteps(int steps) {
        String key = dateFormat.format(System.currentTimeMillis());
        LogUtil2.debug("StepUtil", "updateSteps: key = " + key + " steps= " + steps);
        int stepsToday = stepsPrefs.getInt(key, 0);
        stepsPrefs.edit().putInt(key, stepsToday + steps).apply();
        de.greenrobot.event.EventBus.getDefault().post(new RunCounter());
    }

    /**
     * Records when a step-counter segment was last saved; getDetectDate returns 0 if nothing was
     * stored.
     */
    public static void setDetectDate(long time) {
        stepsPrefs.edit().putLong("detect_date", time).apply();
    }

    public static int getStepsOfToday() {
        String key = dateFormat.format(System.currentTimeMillis());
        int stepsToday = stepsPrefs.getInt(key, 0);
        LogUtil2.debug("StepUtil", "getStepsOfToday:  key = " + key + " steps = " + stepsToday);
        return stepsToday;
    }

    /**
     * Replaces today's total outright; the step-counter path calls it with a segment sum that is
     * already complete.
     */
    public static void saveSteps(int steps) {
        String key = dateFormat.format(System.currentTimeMillis());
        LogUtil2.debug("StepUtil", "saveSteps: key = " + key + " steps= " + steps);
        stepsPrefs.edit().putInt(key, steps).apply();
        de.greenrobot.event.EventBus.getDefault().post(new RunCounter());
    }

    /**
     * Uploads only when more than two minutes have passed since the last successful sync and
     * today's steps differ from the count last synced. A sync that succeeded 90 seconds ago blocks
     * a new one even if steps changed, and one from 3 minutes ago with the same count also leaves
     * nothing to send.
     */
    public static void syncStepsOfToday() {
        LogUtil2.debug("StepUtil", "syncStepsOfToday");
        final int stepsToday = getStepsOfToday();
        final int caloryToday = getCalorieOfToday();
        long lastTime = stepsPrefs.getLong("synced_steps_of_today_timemillis", 0);
        long curTime = System.currentTimeMillis();
        if (curTime - lastTime > 1000 * 60 * 2 && stepsToday != stepsPrefs.getInt("synced_steps_of_today", 0)) {
            LogUtil2.debug("StepUtil", "syncStepsOfToday: " + stepsToday);
            StepApi.syncStepsOfToday(stepsToday, caloryToday, new TimeoutListener<WalkUploadeResponse>("StepUtil") {
                @Override
                public void onTimeout() {
                }

                @Override
                public void onResponse(WalkUploadeResponse response) {
                    LogUtil2.debug("StepUtil", "syncStepsOfToday succeed");
                    // The time and count are stored only on a response, so a timeout leaves both
                    // unchanged and the next call tries again.
                    stepsPrefs.edit().putLong("synced_steps_of_today_timemillis", System.currentTimeMillis())
                            .putInt("synced_steps_of_today", stepsToday).apply();
                }
            });
        }
    }

    /**
     * On devices that report a hardware step counter this returns without storing anything.
     */
    public static void saveRunSteps(int steps) {
        LogUtil2.debug("StepUtil", "saveRunSteps");
        if (hasStepCounter(MyApplication.getInstance())) {
            return;
        }

        String key = dateFormat.format(System.currentTimeMillis()) + "_run_steps";
        LogUtil2.debug("StepUtil", "saveRunSteps: key = " + key + " steps= " + steps);
        int stepsToday = stepsPrefs.getInt(key, 0);
        // The steps are stored under the run key and also added to the day's total through
        // updateSteps, so 50 run steps raise both values by 50.
        stepsPrefs.edit().putInt(key, stepsToday + steps).apply();
        updateSteps(steps);
    }

    public static void syncStepsOfDays() {
        // Reads the last successful sync time on the caller's thread; with no record it defaults
        // to now, so the first run covers only today.
        final long lastSyncTime = stepsPrefs.getLong("step_last_sync_time", System.currentTimeMillis());
        Thread syncThread = new Thread() {
            @Override
            public void run() {
                super.run();
                LogUtil2.debug("StepUtil", "syncStepsOfDays: ");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastSyncTime);
                Calendar now = Calendar.getInstance();
                int mYear = now.get(Calendar.YEAR);
                int mDay = now.get(Calendar.DAY_OF_YEAR);
                List<WalkBean> data = new ArrayList<>();
                // Walks forward one calendar day at a time from the last sync day, collecting each
                // day that has a stored step total.
                do {
                    String key = dateFormat.format(calendar.getTimeInMillis());
                    if (stepsPrefs.contains(key)) {
                        int steps = stepsPrefs.getInt(key, 0);
                        int caloryToday = caloriePrefs.getInt(key, 0) + caloriePrefs.getInt(key + "_run_calorie", 0);
                        LogUtil2.debug("StepUtil", "syncStepsOfDays key = " + key + " steps = " + steps);
                        // Entries for days whose day of year differs from today's are removed as
                        // they are collected. Today's entry stays so later steps keep adding to
                        // it.
                        if (calendar.get(Calendar.DAY_OF_YEAR) != mDay) {
                            LogUtil2.debug("StepUtil", "syncStepsOfDays remove key = " + key);
                            stepsPrefs.edit().remove(key).apply();
                            caloriePrefs.edit().remove(key).remove(key + "_run_calorie").apply();
                        }
                        data.add(new WalkBean(calendar.getTimeInMillis(), steps, caloryToday));
                    }
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    // Stops once the date passes today, either because the year moves beyond the
                    // current one or, in the same year, the day of year exceeds today's. Starting
                    // from the second-to-last day of the previous year, the loop visits that day,
                    // the last day, then each day of this year up to today.
                    if (mYear < calendar.get(Calendar.YEAR)) {
                        break;
                    } else if (mYear == calendar.get(Calendar.YEAR) && mDay < calendar.get(Calendar.DAY_OF_YEAR)) {
                        break;
                    }
                }
                while (true);

                if (data.size() > 0) {
                    StepApi.syncSteps(data, new TimeoutListener<WalkUploadeResponse>("StepUtil") {
                        @Override
                        public void onTimeout() {
                        }

                        @Override
                        public void onResponse(WalkUploadeResponse response) {
                            LogUtil2.debug("StepUtil", "syncStepsOfDays succeed");
                            // Only a response moves the sync start point forward; on timeout the
                            // next run begins from the same day again.
                            stepsPrefs.edit().putLong("step_last_sync_time", System.currentTimeMillis()).apply();
                        }
                    });
                }
            }
        };
        syncThread.start();
    }

    /**
     * The count tells how many step-counter segments exist today; each segment lives under "_1",
     * "_2" and so on.
     */
    public static void setTodayDetectCount(int count) {
        String key = dateFormat.format(System.currentTimeMillis()) + "_count";
        LogUtil2.debug("StepUtil", "setTodayDetectCount: key = " + key + "detect count = " + count);
        stepsPrefs.edit().putInt(key, count).apply();
    }

    /**
     * Sums segments 1 through today's count, and a missing segment adds 0. With a count of 2 and
     * segments of 800 and 450, the result is 1250.
     */
    public static int getTodayStepCounterDetectedSteps() {
        int count = getTodayDetectCount();
        int stepsToday = 0;
        for (int i = 0; i < count; i++) {
            String key = dateFormat.format(System.currentTimeMillis()) + "_" + (i + 1);
            int steps = stepsPrefs.getInt(key, 0);
            stepsToday += steps;
            LogUtil2.debug("StepUtil", "getTodayStepCounterDetectedSteps: key = " + key + " steps = " + steps);
        }
        LogUtil2.debug("StepUtil", "getTodayStepCounterDetectedSteps: =" + stepsToday);
        return stepsToday;
    }

    /**
     * Writes into the segment numbered by the current count, overwriting it, then rebuilds the
     * day's total from all the segments so the stored total becomes their sum.
     */
    public static void saveStepCounterDetectedSteps(int steps) {
        int count = getTodayDetectCount();
        String key = dateFormat.format(System.currentTimeMillis()) + "_" + count;
        LogUtil2.debug("StepUtil", "saveStepCounterDetectedSteps: key = " + key + "steps = " + steps);
        stepsPrefs.edit().putInt(key, steps).apply();
        setDetectDate(System.currentTimeMillis());
        saveSteps(getTodayStepCounterDetectedSteps());
    }

    /**
     * Defaults to 1, so before any count is stored the first save writes to "_1".
     */
    public static int getTodayDetectCount() {
        String key = dateFormat.format(System.currentTimeMillis()) + "_count";
        LogUtil2.debug("StepUtil", "getTodayDetectCount: detect count = " + (stepsPrefs.getInt(key, 1)));
        return stepsPrefs.getInt(key, 1);
    }

    /**
     * Stores the step-counter baseline, which getStepCounterBaseSteps reads back with 0 as its
     * default.
     */
    public static void setStepCounterBaseSteps2(int value) {
        LogUtil2.debug("StepUtil", "setStepCounterBaseSteps() called with: " + "value = [" + value + "]");
        stepsPrefs.edit().putInt("step_counter_first_work_base_steps", value).apply();
    }

    public static long getDetectDate() {
        return stepsPrefs.getLong("detect_date", 0);
    }

    /**
     * Reads the value in today's highest-numbered segment, the one saveStepCounterDetectedSteps
     * currently writes. It uses the same default count of 1 as getTodayDetectCount.
     */
    public static int getTodayLastDetectSteps() {
        Calendar cal = Calendar.getInstance();
        //时间戳转换为时间
        String key = dateFormat.format(cal.getTimeInMillis());
        int todayDetectCount = stepsPrefs.getInt(key + "_count", 1);
        int steps = stepsPrefs.getInt(key + "_" + todayDetectCount, 0);
        LogUtil2.debug("StepUtil", "getTodayDayLastDetectSteps: todayDetectCount = " + todayDetectCount + " steps = " + steps + " key = " + key);
        return steps;
    }

    /**
     * Defaults to true until setStepCounterFirstWork2 stores false, so a fresh user file reports a
     * first run.
     */
    public static boolean isStepCounterFirstWork() {
        boolean result = stepsPrefs.getBoolean("is_step_counter_first_work", true);
        LogUtil2.debug("StepUtil", "isStepCounterFirstWork: " + result);
        return result;
    }

    public static int getStepCounterBaseSteps() {
        int base = stepsPrefs.getInt("step_counter_first_work_base_steps", 0);
        LogUtil2.debug("StepUtil", "getStepCounterBaseSteps: " + base);
        return base;
    }
}
