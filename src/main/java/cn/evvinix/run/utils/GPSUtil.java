/*
 * Runs one run or walk activity at a time from start to stop, as a single shared instance. GPS
 * fixes arrive through weakly held listeners and are filtered, turned into way points and summed
 * into distance. A one-second handler tick, while GPS is started, adds up active time, saves the
 * activity to a local file, uploads new points in increments and drives auto pause and resume.
 * When GPS is not valid, distance can come from step counts instead. _runningState is the shared
 * state machine. Callers must use startActivityWithIDFromServer before any tick or fix is handled,
 * and end with stopActivity.
 */
package cn.evvinix.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.run.biz.ActivityTypeCheck;
import cn.evvinix.run.app.run.biz.ActivityVoice;
import cn.evvinix.run.app.run.biz.GpsManager;
import cn.evvinix.run.app.run.biz.LocationFix;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.run.biz.RunningData;
import cn.evvinix.run.app.run.model.DistanceTracker;
import cn.evvinix.run.app.run.model.LocationState;
import cn.evvinix.run.app.run.model.RunningState;
import cn.evvinix.run.app.run.model.SpeedSample;
import cn.evvinix.run.gear.message.HeartRateData;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivitySnapshots;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.GpsAccuracyStatistic;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.SnapshotInfoBean;
import cn.evvinix.run.message.StepPointBean;
import cn.evvinix.run.message.WeatherInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.service.WalkStepService;

import de.greenrobot.event.EventBus;

import rx.Subscriber;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 管理Gps流程
 */
public class GPSUtil {

	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_5 = 5;

	private static final String TAG = "GPSUtil";

	/**
	 * Stored as the auto-pause delay on start and resume (autoPauseStartTime); the pause decision
	 * itself comes from hasMovement, not from this value.
	 */
	private static final int AUTOPAUSE_DELAY = 10000; // 自动暂停的等待时长
	/**
	 * checkGPSTimeout restarts location updates when no accurate fix has pushed gpsTimeout forward
	 * within this many milliseconds.
	 */
	private static final int GPS_TIMEOUT = 60000; // gps超时时长
	/**
	 * Minimum gap between two non-forced saves in saveActivity.
	 */
	private static final int SAVE_INTERVAL = 60000; // 保存活动数据间隔
	/**
	 * Delay before the next incremental upload try, after a reply, a timeout or an attempt with
	 * nothing new to send.
	 */
	private static final int ACTIVITY_SYNC_INTERVAL = 10 * 1000;
	/**
	 * Reference speed passed to the point filter when the speed window is empty and the fix
	 * carries no speed of its own.
	 */
	private static final float FILTER_SPEED = 4.0f; // 异常点过滤速度阈值
	/**
	 * Total distance an activity must reach before it is counted valid; invalid activities are
	 * deleted on stop and never uploaded.
	 */
	private static final float VALID_MIN_DIST = 100.0f; // 活动有效的最小运动距离
	/**
	 * 步频计算间隔
	 */
	private static final int STEP_COUNT_DISTANCE_DURATION_GAP = 20;
	private static final long STEP_COUNTER_INTERVEL = 5 * 1000;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static GPSUtil sInstance;

	/**
	 * The transient states (Pausing, PausingAuto, Resuming) last only until the next
	 * getCurrentRunningState call, which turns them into Paused, PausedAuto or Normal.
	 */
	private RunningState _runningState; // 运行状态
	private LocationManager locationManager;
	private WeakLocationListener mLocationListener;
	private GpsStatusListener mGpsStatusListener;

	/**
	 * Holds the TimerHandler while an activity runs; stopActivity sets it to null after removing
	 * its pending messages.
	 */
	protected Handler mHandler;
	/**
	 * Earliest time at which a non-forced save may write the file again.
	 */
	private long nextSaveTime; // 下次保存时间点
	/**
	 * Set to the saved distance plus one, so a non-forced save needs at least one more unit of
	 * distance since the last save.
	 */
	private float lastSaveDistance; // 上一次完整被保存时的记录距离
	/**
	 * Fastest point speed seen in handleNewReceivedWayPoint; reset to 0 when an activity starts.
	 */
	private float maxSpeed; // 最大步速
	/**
	 * Starts at 100000 so that the first non-negative point speed replaces it.
	 */
	private float minSpeed; // 最小步速

	private ScreenStateReceiver mScreenReceiver; // 屏幕灭屏监听
	private SensorEventListener mStepDetectListener;
	/**
	 * Self step count at the last handleIncreasedDistance call; calculateDistanceBySteps counts
	 * new steps from this baseline.
	 */
	private int mCurSteps;
	private boolean mIsScreenOff;
	/**
	 * Becomes true once an accelerometer event arrives while the screen is off, and is kept in
	 * preferences across runs. When true, steps drive the movement check and can supply distance
	 * when GPS is not valid.
	 */
	private boolean mIsGetSensorDataWhenScreenOff = PreferenceUtil.getBoolean(
			"KEY_IS_CAN_GET_SENSOR_DATA_WHEN_SCREEN_OFF",
			false);

	protected GeoInfo geoInfo;
	protected ActivityMetricsBean metrics;

	/**
	 * -1 until a reading arrives; set to 0 when the heart-rate device disconnects.
	 */
	private short mHeartRate = -1;

	/**
	 * detailBean holds the whole activity and is saved to the file. incDetailBean carries only the
	 * points not yet confirmed by the server, and exists only when the activity has a server ID
	 * above zero.
	 */
	private ActivityDetailBean detailBean, incDetailBean; // 活动的完整对象以及增量对象
	private boolean activityValid; // 该活动是否已经有效，如果运动距离太小则认为无效
	/**
	 * Used as the file name key; -1 means no activity is running or recording has ended.
	 */
	protected long startTime; // 开始时间

	/**
	 * Set when a run is restored from local data after an interruption.
	 */
	private static boolean bCrashed;
	/**
	 * Static, so every fix and check sees the same value; true after a fix within the allowed
	 * accuracy, false after a GPS timeout.
	 */
	private static boolean isGpsValid = false;
	private static boolean isGpsAvailable = true;

	/**
	 * Way point offsets: confirmed is what the server reported it holds; uploaded is the list size
	 * when the last upload was built. The next upload sends [confirmed, uploaded).
	 */
	private int wpOffsetConfirmed; // 服务器已经确认收到的路点个数
	private int wpOffsetUploaded; // 已经增量上传的路点个数

	private int spOffsetConfirmed; // 服务器已经确认收到的步点个数
	private int spOffsetUploaded; // 已经增量上传的步点个数
	private int hrpOffsetConfirmed; // 服务器已经确认收到的心率点个数
	private int hrpOffsetUploaded; // 已经增量上传的心率点个数

	/**
	 * 0 forces an upload on the next tick; Long.MAX_VALUE blocks uploads while a request is
	 * pending or when the activity has no server ID.
	 */
	private long nextSyncTime; // 下次同步数据的时间

	/**
	 * Last accepted way point with its fix time; the speed filter and the distance step both
	 * measure from it.
	 */
	private DistanceTracker nowLoc; // 当前最新位置
	private boolean gpsStarted;
	/**
	 * Deadline in milliseconds; each accurate fix pushes it GPS_TIMEOUT ahead.
	 */
	private long gpsTimeout;
	/**
	 * Wall-clock time up to which durationMS has been counted; -1 while paused, so no time
	 * accrues.
	 */
	private long lastCheckPoint;
	/**
	 * Active time in milliseconds; metrics.totalDuration is this divided by 1000.
	 */
	private int durationMS;
	private boolean autoPauseEnabled;
	private long autoPauseStartTime;
	/**
	 * Static count of fixes per 10-unit accuracy bucket, filled only while an activity runs and
	 * emptied by sortedGpsAccuracyStatisticsArray.
	 */
	private static HashMap<Short, GpsAccuracyStatistic> gpsAccuracyMap = new HashMap<Short, GpsAccuracyStatistic>();

	/**
	 * One SnapshotInfoBean per finished kilometre, each holding that kilometre's duration in
	 * seconds.
	 */
	private List<SnapshotInfoBean> snapshotsKM;
	/**
	 * Distance at which the next kilometre split is taken, in steps of 1000.
	 */
	private float nextKM;
	/**
	 * totalDuration at the last split, so each split stores only its own time.
	 */
	private int lastKMDuration;

	public static native float maxDistFromZero(float speed);

	/* 跑步速度的滑窗样本 */
	private static final int DELTA_NUM = 10;
	/**
	 * Ring buffer of the last DELTA_NUM distance samples. PERIOD_DIST and PERIOD_TIME hold their
	 * sums, so PERIOD_DIST * 1000 / PERIOD_TIME is the moving speed. These fields are static and
	 * are reset by both init paths.
	 */
	private static final SpeedSample[] DELTA_DATUM = new SpeedSample[DELTA_NUM];
	private static int DELTA_CURSOR = 0;
	private static boolean DELTA_FULL = false;
	private static double PERIOD_DIST = 0d;
	private static long PERIOD_TIME = 0L;
	/**
	 * durationMS at the last positive distance sample; the next sample's duration is measured from
	 * here.
	 */
	private static int LAST_PERIOD_TIME = 0;
	static {
		// Loads the native library that backs the native method maxDistFromZero.
		System.loadLibrary("runagain");
	}

	/**
	 * Private so that only getInstance creates the object; it starts stopped, with no activity ID
	 * and an accuracy far above any allowed limit.
	 */
	private GPSUtil() {
		LogUtil2.debug(TAG, "GPSUtil() called");
		runningActivityID = -1L;
		startTime = -1L;
		_runningState = RunningState.RunningStateStoped;
		curAccuracy = 100000;
		prevAccuracy = -1;
		locationManager = (LocationManager) MyApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		LogUtil2.debug(TAG, "mIsGetSensorDataWhenScreenOff "
				+ mIsGetSensorDataWhenScreenOff);
	}

	public static GPSUtil getInstance() {
		if (sInstance == null) {
			sInstance = new GPSUtil();
		}
		return sInstance;
	}

	/**
	 * Largest fix accuracy counted as valid, read from GpsManager on each call.
	 */
	static private float gpsAllowedMaxAccuracy() {
		return GpsManager.getInstance().getAllowedMaxGpsAccuracy();
	}

	/**
	 * A step between two fixes longer than this is not counted as distance and the new point is
	 * marked as a resume.
	 */
	static private float gpsGapThreshold() {
		return GpsManager.getInstance().getGpsGapThreshold();
	}

	private LocationDelegate delegate;

	private int mActivityType = 0;

	/**
	 * 记录最后的XXX秒的每秒步数和每秒运动位置
	 */
	private List<Integer> mStepsLastEverySeconsd = new ArrayList<>();
	/**
	 * Holds at most 3 fixes, each within the allowed accuracy; the oldest is dropped first.
	 */
	private List<Location> mDistLastEverySecond = new ArrayList<>();
	/**
	 * After an auto pause this latch stays false until a resume, so a paused state is not paused
	 * again. resumeManually sets it back to true only after 5 seconds.
	 */
	private boolean mNeedToCheckMovement = true;

	/**
	 * Called once per tick. While paused it resumes on movement; while running it pauses when
	 * hasMovement says there is none. Nothing happens when auto pause is off in preferences.
	 */
	private void autoPauseAndResumeCheck() {
		if (!PreferenceUtil.isAutoPauseEnabled()) {
			return;
		}
		if (isPaused()) {
			if (hasMovement()) {
				resumeAuto();
				mNeedToCheckMovement = true;
			}
		} else {
			if (mNeedToCheckMovement) {
				if (!hasMovement()) {
					pauseAuto();
					mNeedToCheckMovement = false;
				}
			}
		}
	}

	/**
	 * Only the step path can report no movement; when steps are not trusted with the screen off,
	 * the GPS path always returns true. The samples are treated as a running count, so differences
	 * give steps over a span of ticks.
	 */
	private boolean hasMovement() {
		if (mIsGetSensorDataWhenScreenOff) {
			LogUtil2.debug(TAG, "通过计步判定");
			int listSize = mStepsLastEverySeconsd.size();
			LogUtil2.debug(
					TAG,
					"hasMovement "+mStepsLastEverySeconsd.toString());
			if (!isPaused()) {
				// Running: no movement only with at least 7 samples, a newest value above 10, and
				// growth below 1 over 1 and 2 ticks, below 3 over 3, below 4 over 4 and below 6
				// over 6 ticks. Example: 40,41,42,42,42,42,42 has growth 0, 0, 0, 1 and 2, so it
				// pauses.
				if (listSize >= 7) {
					if ((mStepsLastEverySeconsd.get(listSize - 1) > 10)
							&& (mStepsLastEverySeconsd.get(listSize - 1)
									- mStepsLastEverySeconsd.get(listSize - 2) < 1)
							&& (mStepsLastEverySeconsd.get(listSize - 1)
									- mStepsLastEverySeconsd.get(listSize - 3) < 1)
							&& (mStepsLastEverySeconsd.get(listSize - 1)
									- mStepsLastEverySeconsd.get(listSize - 4) < 3)
							&& (mStepsLastEverySeconsd.get(listSize - 1)
									- mStepsLastEverySeconsd.get(listSize - 5) < 4)
							&& (mStepsLastEverySeconsd.get(listSize - 1)
									- mStepsLastEverySeconsd.get(listSize - 7) < 6)) {
						LogUtil2.debug(TAG, "hasMovement false");
						return false;
					}
					LogUtil2.debug(TAG, "hasMovement true");
					return true;
				}
			} else if (listSize >= 4) {
				if ((mStepsLastEverySeconsd.get(listSize - 1)
						- mStepsLastEverySeconsd.get(listSize - 3) > 2)) {
					LogUtil2.debug(TAG, "hasMovement true");
					return true;
				} else {
					LogUtil2.debug(TAG, "hasMovement false");
					return false;
				}
			}
		} else {
			LogUtil2.debug(TAG, "通过GPS判定");
		}

		return true;
	}

	/**
	 * Keeps the last 7 per-tick readings, dropping the oldest before adding, as hasMovement needs
	 * 7.
	 */
	private void saveStepsForAutoPauseDetect() {
		if (mStepsLastEverySeconsd.size() >= 7) {
			mStepsLastEverySeconsd.remove(0);
		}
		mStepsLastEverySeconsd.add(StepDetectUtil.getInstance()
				.getAutoPauseSteps());
	}

	/**
	 * Fixes worse than the allowed accuracy are ignored here.
	 */
	private void saveLocationForAutoPause(Location location) {
		if (location.getAccuracy() <= GpsManager.getInstance()
				.getAllowedMaxGpsAccuracy()) {
			if (mDistLastEverySecond.size() >= 3) {
				mDistLastEverySecond.remove(0);
			}
			mDistLastEverySecond.add(location);
		}
	}

	/**
	 * Static and holding only a weak reference, so a queued message does not keep GPSUtil alive.
	 * It reposts itself every 1000 ms while gpsStarted is true.
	 */
	private static class TimerHandler extends Handler {
		WeakReference<GPSUtil> gpsUtilRef;

		public TimerHandler(GPSUtil gpsUtil) {
			this.gpsUtilRef = new WeakReference<GPSUtil>(gpsUtil);
		}

		@Override
		public void handleMessage(Message msg) {
			GPSUtil gpsUtil = gpsUtilRef.get();
			if (gpsUtil != null && gpsUtil.gpsStarted) {
				try {
					// Errors are logged and swallowed so that one failing tick does not stop the
					// tick loop.
					gpsUtil.onTimer();
				} catch (Throwable ex) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error(TAG, "[onTimer异常]", ex);
					}
				}
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	}

	/**
	 * Order in each tick: GPS timeout, step-based distance and a non-forced save only while
	 * running; then the upload check, the delegate tick, time counting, a step sample and the
	 * auto-pause check.
	 */
	private void onTimer() {
		LogUtil2.debug(TAG, "onTimer");
		long curTime = TimeHelper.currentMillis();
		if ((_runningState == RunningState.RunningStateNormal || _runningState == RunningState.RunningStateResuming)) {
			checkGPSTimeout(curTime);
			checkCalculateDistanceByStep();
			saveActivity(true, false);
		}

		checkIncrementalUploadActivity(curTime);
		if (delegate != null) {
			delegate.onTick();
		}
		countTime(curTime);
		saveStepsForAutoPauseDetect();
		autoPauseAndResumeCheck();

		// totalDuration does not grow while paused, so if it stops on a multiple of 5 this runs
		// every tick; calculateStepPointBean then skips repeated pause points.
		if ((metrics.totalDuration % 5) == 0) {
			countStepAndHeartrate();
		}
	}

	/**
	 * Example: lastCheckPoint 10000 and curTime 11020 add 1020 ms. A paused state leaves
	 * lastCheckPoint at -1, so nothing is added until a resume sets it again.
	 */
	private void countTime(long curTime) {
		if (lastCheckPoint > 0) {
			durationMS += (int) (curTime - lastCheckPoint);
			metrics.totalDuration = durationMS / 1000;
			lastCheckPoint = curTime;
		}
	}

	/**
	 * 步频上报,实时心率上报
	 */
	private void countStepAndHeartrate() {
		// Recreates missing point lists, then may add one step point and one heart-rate point at
		// the current totalDuration.
		LogUtil2.debug(TAG, "countStepAndHeartrate");
		if (geoInfo.stepPoints == null) {
			geoInfo.stepPoints = new ArrayList<>();
		}
		calculateStepPointBean();

		if (geoInfo.heartratePoints == null) {
			geoInfo.heartratePoints = new ArrayList<>();
		}
		calculateCurrentHeartRate();
	}

	/**
	 * 计算步速和距离
	 */
	private void checkCalculateDistanceByStep() {
		// Steps stand in for GPS only when they are trusted with the screen off and the last GPS
		// state is not valid.
		LogUtil2.debug(TAG, "checkCalculateDistanceByStep() called");
		if (mIsGetSensorDataWhenScreenOff) {
			if (!isGpsValid) {
				calculateDistanceBySensor();
			}
		}
	}

	private void calculateDistanceBySensor() {
		LogUtil2.debug(TAG, "calculateDistanceBySensor()");
		// Integer division, so the value is whole seconds. Example: durationMS 125400 and
		// LAST_PERIOD_TIME 100000 give 25, above the 20-second gap, so distance is computed.
		float duration = (durationMS - LAST_PERIOD_TIME) / 1000;
		if (duration > STEP_COUNT_DISTANCE_DURATION_GAP) {
			LogUtil2.debug(TAG, "calculateDistanceBySensor duration = "
					+ duration);
			float dist = calculateDistanceBySteps(duration);
			handleIncreasedDistance(dist);
		}
	}

	private float calculateDistanceBySteps(float duration) {
		Log.d(TAG,
				"calculateDistanceBySteps() called with: duration = ["
						+ duration + "]");
		float distance = 0;
		if (duration > 0) {
			// stepCount counts from the baseline that handleIncreasedDistance last stored in
			// mCurSteps.
			int curSteps = StepDetectUtil.getInstance().getSelfSteps();
			int stepCount = curSteps - mCurSteps;
			LogUtil2.debug(
					TAG,
					"calculateDistanceBySteps "
							+ " preSteps = " + mCurSteps + " curSteps = "
							+ curSteps + " step count = " + stepCount
							+ " distance = " + stepCount
							* 0.75f + "duration = "
							+ duration);

			// The 0.75 in the log above is only for logging; the distance actually used comes from
			// ActivityBiz.computeDistanceByStep2.
			distance = ActivityBiz.computeDistanceByStep2(stepCount, duration);

		}
		return distance;
	}

	/**
	 * 计算心率数值
	 */
	private void calculateCurrentHeartRate() {
		// No points are recorded while paused or pause-pending. A missing reading records a single
		// 0 point and only after a non-zero point, so a run of gaps adds one 0 and an empty list
		// gets none. A positive reading is recorded every time.
		LogUtil2.debug(TAG, "calculateCurrentHeartRate");

		if (_runningState == RunningState.RunningStatePaused || _runningState == RunningState.RunningStatePausedAuto) {
			LogUtil2.debug(TAG, "暂停状态不记点");
		} else if (mHeartRate <= 0){
			int size = geoInfo.heartratePoints.size();
			if (size > 0) {
				if (geoInfo.heartratePoints.get(size-1).bpm != 0) {
					LogUtil2.debug(TAG, "心率点 value = " + mHeartRate);
					// Setting mHeartRate to 0 here makes the added point hold 0 and not the
					// initial -1.
					mHeartRate = 0;
					HeartratePointBean bean = new HeartratePointBean(mHeartRate,
							metrics.totalDuration);
					geoInfo.heartratePoints.add(bean);
				} else {
					LogUtil2.debug(TAG, "无效的数据，不记点");
				}
			}

		}else {
			LogUtil2.debug(TAG, "心率点 value = " + mHeartRate);
			HeartratePointBean bean = new HeartratePointBean(mHeartRate,
					metrics.totalDuration);
			geoInfo.heartratePoints.add(bean);
		}
	}

	private void calculateStepPointBean() {
		// getCurrentRunningState also moves a transient state on, so calling it here can end a
		// Pausing or Resuming state.
		LocationState state = getCurrentRunningState();
		int size = 0;
		if (geoInfo != null && geoInfo.stepPoints != null) {
			size = geoInfo.stepPoints.size();
		}
		if (size > 0) {
			StepPointBean pointBean = geoInfo.stepPoints.get(size - 1);
			// A new point is added when the list is empty or the step count changed, but not when
			// both the last point and the current state are pauses.
			if (pointBean.state == LocationState.LocationStatePause.code
					&& state == LocationState.LocationStatePause) {
				LogUtil2.debug(TAG, "暂停中，不记步点");
			} else if (pointBean.steps != StepDetectUtil.getInstance()
					.getSelfSteps()) {
				StepPointBean bean = buildStepPointBean(state);
				geoInfo.stepPoints.add(bean);
				LogUtil2.debug(TAG, "[step point bean] = " + bean.toJson());
			}
		} else {
			StepPointBean bean = buildStepPointBean(state);
			geoInfo.stepPoints.add(bean);
			LogUtil2.debug(TAG, "[step point bean] = " + bean.toJson());
		}
	}

	private StepPointBean buildStepPointBean(LocationState state) {
		// Side effect: copies the current self and system step counts into metrics before the
		// point is built.
		metrics.totalSteps = StepDetectUtil.getInstance().getSelfSteps();
		metrics.pedometerSteps = StepDetectUtil.getInstance().getSystemSteps();

		return new StepPointBean(metrics.totalSteps, metrics.totalDistance,
				state.code, metrics.totalDuration);
	}

	/**
	 * One activity-type sample: distance since the previous sample, plus the active seconds and
	 * the self step count at the time it was taken.
	 */
	private class ActivityCheckSample {
		float distance;
		int duration;
		int steps;

		public ActivityCheckSample(float distance, int duration, int steps) {
			this.distance = distance;
			this.duration = duration;
			this.steps = steps;
		}

		public String toString() {
			return "distance = " + distance + " duration = " + duration
					+ " steps = " + steps;
		}
	}

	/**
	 * 上次检测以来累计的距离
	 */
	private float mActivityCheckDistance;
	/**
	 * Active seconds counted since the last activity-type check.
	 */
	private int mActivityCheckDuration;

	private int mActivityLastCheckDuration;
	private int mActivityLastCheckSteps;
	private boolean gpsSensitive;

	/**
	 * 每X秒检测一次活动类型
	 */
	private void checkActivityType(float curDistance) {
		// Only in the first 300 seconds and while the type is 0 or 1. The first check comes after
		// 60 seconds; each check then sets mActivityLastCheckDuration to totalDuration + 60 and
		// passes totalDuration minus that field as the duration.
		LogUtil2.debug(TAG,
				"checkActivityType() called with: curDistance = ["
						+ curDistance + "]");
		if (isRuningOrWalking() && metrics.totalDuration < 300) {
			mActivityCheckDistance += curDistance;
			LogUtil2.debug(TAG, "totalDuration = " + metrics.totalDuration
					+ " mActivityLastCheckDuration = "
					+ mActivityCheckDuration);
			if ((mActivityLastCheckDuration == 0 && metrics.totalDuration > 60)
					|| (mActivityLastCheckDuration > 0 && (metrics.totalDuration - mActivityLastCheckDuration > 0))) {
				LogUtil2.debug(TAG, "check activity type");
				mActivityType = ActivityTypeCheck.check2(
				metrics.totalDuration - mActivityLastCheckDuration,
						mActivityCheckDistance, StepDetectUtil.getInstance()
								.getSelfSteps() - mActivityLastCheckSteps,
						mIsGetSensorDataWhenScreenOff);
				mActivityLastCheckDuration = metrics.totalDuration + 60;
				mActivityCheckDistance = 0;
				mActivityLastCheckSteps = StepDetectUtil.getInstance()
						.getSelfSteps();
			}
		}
	}

	/**
	 * Ring-buffer state for checkActivityType2, the same scheme as the speed window but kept per
	 * instance.
	 */
	private int mActivityCheckDeltaCursor = 0;
	private boolean mIsActivityCheckDetaFull = false;
	private float mActivityCheckPeriodDist = 0;
	private int mActivityCheckPeriodTime = 0;
	private final int mActivityCheckDetaNum = 10;
	private final ActivityCheckSample[] mActivityCheckDetaData = new ActivityCheckSample[mActivityCheckDetaNum];
	private int mActivityCheckPeriodStep = 0;

	/**
	 * Distance is summed over the last 10 calls. Time and steps are set to the current totals and
	 * then reduced by the oldest sample's totals, so they span those 10 calls. The check runs only
	 * once the buffer has filled.
	 */
	private void checkActivityType2(float distance) {
		LogUtil2.debug(
				TAG,
				"checkActivityType2() called with: distance = [" + distance
						+ "] isRuningOrWalking = " + isRuningOrWalking()
						+ " mIsGetSensorDataWhenScreenOff = "
						+ mIsGetSensorDataWhenScreenOff + " totalDuration = "
						+ metrics.totalDuration);
		if (isRuningOrWalking() && metrics.totalDuration < 300) {
			mActivityCheckPeriodDist += distance;
			mActivityCheckPeriodTime = durationMS / 1000;
			mActivityCheckPeriodStep = StepDetectUtil.getInstance()
					.getSelfSteps();
			LogUtil2.debug(TAG, "mActivityCheckPeriodDist = "
					+ mActivityCheckPeriodDist + " mActivityCheckPeriodTime = "
					+ mActivityCheckPeriodTime + " mActivityCheckPeriodStep = "
					+ mActivityCheckPeriodStep);
			if (mIsActivityCheckDetaFull) {
				LogUtil2.debug(TAG, "mIsActivityCheckDetaFull = "
						+ mIsActivityCheckDetaFull
						+ " mActivityCheckDeltaCursor = "
						+ mActivityCheckDeltaCursor
						+ " mActivityCheckDetaData = "
						+ mActivityCheckDetaData[mActivityCheckDeltaCursor]
								.toString());
				// Removes the sample about to be overwritten. Example: period time is 180, the
				// oldest sample was taken at 120, giving 60 seconds across the window.
				mActivityCheckPeriodDist -= mActivityCheckDetaData[mActivityCheckDeltaCursor].distance;
				mActivityCheckPeriodTime -= mActivityCheckDetaData[mActivityCheckDeltaCursor].duration;
				mActivityCheckPeriodStep -= mActivityCheckDetaData[mActivityCheckDeltaCursor].steps;
			}
			// The new sample is also kept in mActivityTypeCheckData.
			ActivityCheckSample sample = mActivityTypeCheckData = new ActivityCheckSample(
					distance, durationMS / 1000, StepDetectUtil.getInstance()
							.getSelfSteps());
			mActivityCheckDetaData[mActivityCheckDeltaCursor] = sample;
			if (++mActivityCheckDeltaCursor >= mActivityCheckDetaNum) {
				mActivityCheckDeltaCursor = 0;
				mIsActivityCheckDetaFull = true;
			}

			if (mIsActivityCheckDetaFull) {
				LogUtil2.debug(TAG, "check activity type");
				mActivityType = ActivityTypeCheck.check2(
						mActivityCheckPeriodTime, mActivityCheckPeriodDist,
						mActivityCheckPeriodStep,
						mIsGetSensorDataWhenScreenOff);
			}
		}
	}

	private ActivityCheckSample mActivityTypeCheckData;

	private boolean isRuningOrWalking() {
		// Both point filtering and activity-type checks apply only while the type is 0 or 1; any
		// other value accepts every fix.
		return mActivityType == 0
				|| mActivityType == 1;
	}

	/**
	 * Checks whether accelerometer data still arrives with the screen off. Screen off starts the
	 * listener if that is not yet known; screen on always stops it.
	 */
	private class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mIsScreenOff = true;
				if (!mIsGetSensorDataWhenScreenOff) {
					// 灭屏后开始就监听传感器
					regSensorListener();
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mIsScreenOff = false;
				// 开启后停止监听传感器
				unRegSensorListener();
			}
		}
	}

	/**
	 * The receiver object is reused across activities; a new one is made only if none exists yet.
	 */
	private void regScreenOnOrOffReceiver() {
		LogUtil2.debug(TAG, "regScreenOnOrOffReceiver");
		if (mScreenReceiver == null) {
			mScreenReceiver = new ScreenStateReceiver();
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		MyApplication.getInstance().registerReceiver(mScreenReceiver, filter);
	}

	private void regSensorListener() {
		LogUtil2.debug(TAG, "regSensorListener()");
		SensorManager sm = (SensorManager) MyApplication.getInstance()
				.getSystemService(Context.SENSOR_SERVICE);
		if (mStepDetectListener == null) {
			// Created once and reused until unRegSensorListener sets it to null.
			mStepDetectListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					// One accelerometer event with the screen off is enough: the flag is set,
					// copied into both beans' cheatReview, and the listener removes itself.
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
							&& mIsScreenOff) {
						mIsGetSensorDataWhenScreenOff = true;
						if (detailBean != null) {
							detailBean.cheatReview = mIsGetSensorDataWhenScreenOff;
						}

						if (incDetailBean != null) {
							incDetailBean.cheatReview = mIsGetSensorDataWhenScreenOff;
						}

						LogUtil2.debug(TAG, "ischeatcheck = "
								+ mIsGetSensorDataWhenScreenOff);
						// 拿到数据后关闭监听
						unRegSensorListener();
					}

					// Runs for every event, so the preference always reflects the current flag
					// value.
					PreferenceUtil
							.putBoolean(
									"KEY_IS_CAN_GET_SENSOR_DATA_WHEN_SCREEN_OFF",
									mIsGetSensorDataWhenScreenOff);
				}
			};
		}
		sm.registerListener(mStepDetectListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Nulling the listener makes the next regSensorListener build a new one.
	 */
	private void unRegSensorListener() {
		LogUtil2.debug(TAG, "unRegSensorListener");
		if (mStepDetectListener != null) {
			SensorManager sm = (SensorManager) MyApplication.getInstance()
					.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(mStepDetectListener);
			mStepDetectListener = null;
		}
	}

	private void unRegScreenOnOrOffReceiver() {
		LogUtil2.debug(TAG, "unRegScreenOnOrOffReceiver()");
		if (mScreenReceiver != null) {
			try {
				// Android throws if the receiver was not registered, so any exception is ignored.
				MyApplication.getInstance().unregisterReceiver(mScreenReceiver);
			} catch (Exception e) {
			}

		}
	}

	private void checkIncrementalUploadActivity(long curTime) {
		LogUtil2.debug(TAG,
				"checkIncrementalUploadActivity() called with: curTime = ["
						+ curTime + "]");
		// Uploads once nextSyncTime has passed, but never from the tick after stop; the final
		// upload is made directly by stopActivity.
		if (curTime > this.nextSyncTime
				&& _runningState != RunningState.RunningStateStoped) {
			this.incrementalUploadActivity();
		} else if (curTime % 10 == 0) {
			AnalyticsReporter.reportLongOp214(this.nextSyncTime);

		}
	}

	/**
	 * Allowed only from Normal or Resuming. It counts time up to now and then sets lastCheckPoint
	 * to -1 so the pause adds no time. The forced save ignores failures. The delegate hears
	 * onPaused, which pauseManually does not call.
	 */
	private void pauseAuto() {
		if (_runningState == RunningState.RunningStateResuming
				|| RunningState.RunningStateNormal == _runningState) {
			if (delegate != null) {
				delegate.onPaused();
			}
			// 关闭GPS敏感
			gpsSensitive = false;
			// PausingAuto turns into PausedAuto on the next getCurrentRunningState call, so the
			// next recorded point is marked as a pause.
			_runningState = RunningState.RunningStatePausingAuto;
			report(4);
			long curTime = TimeHelper.currentMillis();
			countTime(curTime);
			lastCheckPoint = -1L;

			try {
				saveActivity(true, true);
			} catch (Throwable ex) {
			}

			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug("GPSUtil", "[活动] [自动操作暂停]");
			}

			StepDetectUtil.getInstance().pause();
		}
	}

	/**
	 * Allowed only from an auto pause state. Setting lastCheckPoint to now restarts time counting,
	 * and Resuming marks the next point as a resume so the gap adds no distance.
	 */
	private void resumeAuto() {
		if (_runningState == RunningState.RunningStatePausingAuto
				|| _runningState == RunningState.RunningStatePausedAuto) {
			_runningState = RunningState.RunningStateResuming;
			if (delegate != null) {
				delegate.onResumed();
			}
			report(5);
			long curTime = TimeHelper.currentMillis();
			lastCheckPoint = curTime;
			autoPauseStartTime = lastCheckPoint + AUTOPAUSE_DELAY;
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[活动] [自动操作恢复]");
			}
			StepDetectUtil.getInstance().resume();
		}
	}

	private int lastSatellites = 0;

	/**
	 * Only satellite status events change state; the other events are just logged.
	 */
	private void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "定位启动");
			}
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "定位结束");
			}
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "第一次定位");
			}
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			try {
				if (locationManager != null) {
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					int maTxSatellite = gpsStatus.getMaxSatellites();
					// Get all satellite information
					Iterable<GpsSatellite> iters = gpsStatus.getSatellites();
					// Create an iterator
					Iterator<GpsSatellite> itrt = iters.iterator();
					int count = 0;
					// Counts the listed satellites, never more than the reported maximum, and
					// stores the count only when it changes.
					while (itrt.hasNext() && count < maTxSatellite) {
						GpsSatellite oSat = itrt.next();
						count++;
					}
					if (count != lastSatellites) {
						lastSatellites = count;
						if (LogUtil2.isDebugEnabled()) {
							LogUtil2.debug(TAG, "搜索到 " + count + " 颗卫星");
						}
					}
					break;
				}
			} catch (Exception ex) {

			}

			break;

		default:
			break;
		}
	}

	/**
	 * Adds one positive distance sample to the speed window and the total, checks whether the
	 * activity is now valid, and takes a kilometre split. Zero or negative distance changes
	 * nothing but the step baseline.
	 */
	private void handleIncreasedDistance(float dist) {
		LogUtil2.debug(TAG, "handleIncreasedDistance() called with: dist = ["
				+ dist + "]" + " total duration = " + metrics.totalDuration
				+ " interval = "
				+ (metrics.totalDuration - LAST_PERIOD_TIME / 1000));
		if (dist > 0) {
			// Once the window is full, the sample about to be overwritten is taken out of the sums
			// first.
			if (DELTA_FULL) {
				PERIOD_DIST -= DELTA_DATUM[DELTA_CURSOR].distance;
				PERIOD_TIME -= DELTA_DATUM[DELTA_CURSOR].duration;
			}
			// Duration is all active time since the last positive sample, so time with no distance
			// folds into this one. Example: 30 units over 10000 ms in the window gives a speed of
			// 3 per second.
			DELTA_DATUM[DELTA_CURSOR] = new SpeedSample(dist, durationMS
					- LAST_PERIOD_TIME);
			PERIOD_DIST += DELTA_DATUM[DELTA_CURSOR].distance;
			PERIOD_TIME += DELTA_DATUM[DELTA_CURSOR].duration;
			if (++DELTA_CURSOR >= DELTA_NUM) {
				DELTA_CURSOR = 0;
				DELTA_FULL = true;
			}

			metrics.totalDistance += dist;
			// 运动有效判定
			if (!activityValid) {
				if (metrics.totalDistance >= VALID_MIN_DIST) {
					activityValid = true;
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug(TAG,
								"[运动记录] [已运动:" + metrics.totalDistance + "]"
										+ " [运动有效]");
					}
				}
			}

			LogUtil2.debug(TAG, "total distance = " + metrics.totalDistance);
			// The 5-unit tolerance takes the split slightly early. Example: nextKM 1000 and total
			// 996 store a split of totalDuration - lastKMDuration and set nextKM to 2000. A single
			// jump past two marks takes only one split per call.
			if (metrics.totalDistance >= (nextKM - 5)) {
				nextKM += 1000f;
				snapshotsKM.add(new SnapshotInfoBean(metrics.totalDuration
						- lastKMDuration));
				lastKMDuration = metrics.totalDuration;

				report(8); // 每公里播报

				if (LogUtil2.isDebugEnabled()) {
					LogUtil2.debug(TAG, "[活动] [" + snapshotsKM.size()
							+ "公里播报] [用时] = " + metrics.totalDuration);
				}
			}

			// Updated only for positive samples, so the next sample's duration starts here.
			LAST_PERIOD_TIME = durationMS;
		}
		// Reset on every call, including zero distance, so step-based distance counts only steps
		// after this point.
		mCurSteps = StepDetectUtil.getInstance().getSelfSteps();

	}

	private void handleNewReceivedWayPoint(android.location.Location location,
			GeoWayPoint point) {
		// The new point replaces nowLoc, using the fix time from the location, not the wall clock.
		nowLoc = new DistanceTracker(point, location.getTime());
		if (geoInfo.wayPoints == null) {
			geoInfo.wayPoints = new ArrayList<GeoWayPoint>();
		}
		geoInfo.wayPoints.add(point);
		// 更新统计
		if (nowLoc.getSpeed() >= 0) {
			if (nowLoc.getSpeed() > maxSpeed) {
				maxSpeed = nowLoc.getSpeed();
			}
			if (nowLoc.getSpeed() < minSpeed) {
				minSpeed = nowLoc.getSpeed();
			}
		}
		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug(
					TAG,
					"[活动] [增加路点] [dist:" + metrics.totalDistance + "] ["
							+ point.longitude + ", " + point.latitude + "]"
							+ " [dots:" + geoInfo.wayPoints.size() + "]");
		}
	}

	/**
	 * Rejects fixes before a start, after a stop or while fully paused, then applies the speed and
	 * accuracy filter. Pausing and PausingAuto still pass, so their pause point gets recorded.
	 */
	private boolean shouldHandleLocationData(android.location.Location location) {
		if (startTime <= 0) {
			LogUtil2.debug(TAG, "活动尚未开始");
			return false;
		}
		if (_runningState == RunningState.RunningStateStoped) {
			LogUtil2.debug(TAG, "运动已结束");
			return false;
		}
		if (_runningState == RunningState.RunningStatePausedAuto
				|| _runningState == RunningState.RunningStatePaused) {
			LogUtil2.debug(TAG, "暂停中");
			return false;
		}

		if (!isLocPointAcceptable(location)) {
			LogUtil2.debug(TAG, "不符合要求");
			return false;
		}

		return true;
	}

	private CountDownTimer mStepCountTimer;

	/**
	 * The first steps run for every fix, even rejected ones: they mark GPS available, sample for
	 * auto pause, check accuracy and timeout, and count the accuracy bucket.
	 */
	private void onLocationChanged(android.location.Location location) {
		LogUtil2.debug(TAG, "onLocationChanged "
				+ "[活动] [收到GPS点] [精度:" + location.getAccuracy() + "]"
				+ " [provider] = " + location.getProvider() + " [速度] = "
				+ location.getSpeed() + " [time] = " + location.getTime());
		// 记点
		final long timestamp = TimeHelper.currentMillis();
		isGpsAvailable = true;
		saveLocationForAutoPause(location);
		checkLocationDataAccuracy(location, timestamp);
		buildGPSAccurancyData(location);
		if (!shouldHandleLocationData(location)) {
			return;
		}

		LogUtil2.debug(TAG, "记录Gps点");
		// Must run after the filter; it moves a transient state on, so only accepted fixes use up
		// the pause or resume marker.
		LocationState state = getCurrentRunningState();

		// Active time is brought up to now so the point carries the current totalDuration.
		countTime(timestamp);
		GeoWayPoint gwp = new GeoWayPoint((float) location.getLatitude(),
				(float) location.getLongitude(),
				(float) location.getAltitude(), location.getSpeed(),
				state.code, metrics.totalDuration);
		LogUtil2.debug(TAG, "bean state = " + gwp.state);
		DistanceTracker tracker = new DistanceTracker(gwp, location.getTime());
		// The first accepted point only sets the start coordinates. A pause on either side, or a
		// resume, adds no distance, so a pause gap is never counted.
		if (nowLoc == null) {
			geoInfo.startLatitude = (tracker.getLat()); // 起始点经纬度
			geoInfo.startLongitude = (tracker.getLng());
		} else if (nowLoc.getState() == LocationState.LocationStatePause) {

		} else if (state == LocationState.LocationStatePause) {

		} else if (state == LocationState.LocationStateResume) {

		} else {
			float deltaAltitude = 0;
			// Read before handleIncreasedDistance moves LAST_PERIOD_TIME, so it covers the time
			// since the last positive distance.
			float duration = (durationMS - LAST_PERIOD_TIME) * 0.001f;
			// 累计海拔上升
			if ((deltaAltitude = tracker.getAltitude() - nowLoc.getAltitude()) > 0) {
				geoInfo.elevationMax += deltaAltitude;
			}

			long deltaTime = tracker.getStartTime() - nowLoc.getStartTime();
			float dist = 0;
			// 异常处理
			if (deltaTime > 60 * 1000 && mIsGetSensorDataWhenScreenOff) {
				LogUtil2.debug(TAG, "GPS点间隔时间过长，且锁屏后可以拿到传感器数据，使用传感器计算距离");
				gwp.state = LocationState.LocationStateResume.code;
				dist = 0;
			} else {
				// A step longer than the gap threshold is dropped and marked as a resume, so the
				// track breaks there and the jump is not counted.
				if ((dist = nowLoc.distanceTo(tracker)) > gpsGapThreshold()) {
					gwp.state = LocationState.LocationStateResume.code;
					dist = 0;
				} else {
					LogUtil2.debug(TAG, "计算两个GPS点之间的距离");
					dist = nowLoc.distanceTo(tracker);
				}
			}

			// The distance goes into the totals first; calculateBeanCurrentSpeed then sees a
			// window that includes it.
			handleIncreasedDistance(dist);
			calculateBeanCurrentSpeed(gwp, dist, duration);
		}

		handleNewReceivedWayPoint(location, gwp);

		// 调用Delegate
		if (delegate != null) {
			delegate.onLocationUpdated(location);
		}
	}

	/**
	 * Measures time and distance from the last accepted point (both 0 before any), and picks a
	 * reference speed: the window average, else the fix's own speed, else FILTER_SPEED.
	 * LocationFix makes the final choice.
	 */
	private boolean isLocPointAcceptable(android.location.Location location) {
		boolean ret = false;

		long lastFixTime = 0;
		float duration = 0;
		float dist = 0;

		if (nowLoc != null) {
			lastFixTime = nowLoc.getStartTime();
			duration = (location.getTime() - lastFixTime) * 0.001f;
			dist = nowLoc.distanceTo(location);
		}
		if (isRuningOrWalking()) {
			LogUtil2.debug(TAG, "runing or walking");
			float speed = 0;
			if (PERIOD_TIME <= 0) {
				if (location.hasSpeed()) {
					speed = location.getSpeed();
				} else {
					speed = FILTER_SPEED;
				}
			} else {
				// Example: PERIOD_DIST 30 and PERIOD_TIME 10000 give 3.0.
				speed = (float) (PERIOD_DIST * 1000.0 / PERIOD_TIME);
			}
			ret = LocationFix.getInstance().isLocPointValid2(//
					location, speed, duration, dist);
		} else {
			LogUtil2.debug(TAG, "ignore filter gps");
			ret = true;
		}
		return ret;
	}

	/**
	 * With a full window the point gets the window average; until then it gets dist / duration,
	 * e.g. 12 over 4 s gives 3. Otherwise it keeps the speed the fix reported.
	 */
	private void calculateBeanCurrentSpeed(GeoWayPoint bean, float dist,
			float duration) {
		if (DELTA_FULL) {
			bean.speed = PERIOD_TIME <= 0 ? 0 : (float) (PERIOD_DIST * 1000.0 / PERIOD_TIME);
		} else {
			if (duration > 0 && dist > 0) {
				bean.speed = dist / duration;
			}
		}
		LogUtil2.debug(TAG, "dist = " + dist + " duration = " + duration
				+ " speed = " + bean.speed + " state = " + bean.state);
	}

	/**
	 * The condition reduces to curTime > gpsTimeout. On timeout GPS is marked not valid, updates
	 * are requested again, and the deadline moves another GPS_TIMEOUT ahead so the restart is not
	 * repeated every tick.
	 */
	private void checkGPSTimeout(long curTime) {
		LogUtil2.debug(TAG, "checkGPSTimeout() called with: curTime " + curTime);
		if (gpsStarted
				&& ((curTime + GPS_TIMEOUT - gpsTimeout) > GPS_TIMEOUT)) {
			curAccuracy = 100000;
			isGpsValid = false;

			// 重启GPS
			requestLocationUpdate();
			gpsTimeout = curTime + GPS_TIMEOUT;

			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[活动] [30秒无足够精度点，重启GPS]"
						+ " [前一个GPS精度" + prevAccuracy + "]");
			}
			AnalyticsReporter.reportDoubleEvent((short) 4,
					prevAccuracy);
		}
	}

	/**
	 * GPS定位数据校验
	 *
	 * @param location
	 *            GPS定位数据
	 * @param timestamp
	 *            当前时间
	 */
	private void checkLocationDataAccuracy(android.location.Location location,
			final long timestamp) {
		// mHasGps stays true once any fix has a positive accuracy. A fix within the allowed
		// accuracy marks GPS valid and pushes the timeout deadline ahead.
		if (location.getAccuracy() > 0) {
			mHasGps = true;
		}
		prevAccuracy = curAccuracy = location.getAccuracy();
		// 校验GPS准确度
		if (curAccuracy <= gpsAllowedMaxAccuracy()) {
			// 定位准确
			gpsTimeout = timestamp + GPS_TIMEOUT;
			isGpsValid = true;
		}
	}

	private void buildGPSAccurancyData(
			android.location.Location location) {
		// 活动开始后才采集
		if (startTime > 0) {
			// Buckets are 10 wide and the 0.001 puts exact multiples in the lower bucket: accuracy
			// 25 gives 2, 10 gives 0, 10.5 gives 1.
			short preLevel = (short) (int) ((location.getAccuracy() - 0.001) * 0.1);
			GpsAccuracyStatistic accuracyStatistic = gpsAccuracyMap
					.get(preLevel);
			if (accuracyStatistic != null) {
				accuracyStatistic.count += 1;
			} else {
				accuracyStatistic = new GpsAccuracyStatistic(preLevel, 1);
				gpsAccuracyMap.put(preLevel, accuracyStatistic);
				LogUtil2.debug(TAG, "add to gpsAccuracyMap "
						+ gpsAccuracyMap.hashCode() + "  this hashcode = "
						+ hashCode());
				LogUtil2.debug(TAG,
						"gpsAccuracyMap = " + gpsAccuracyMap.toString());
			}
		}
	}

	/**
	 * Returns null when nothing was counted, or else the buckets in ascending level order. It
	 * empties the map, so a second call sees only fixes counted since the first.
	 */
	public static List<GpsAccuracyStatistic> sortedGpsAccuracyStatisticsArray() {
		if (gpsAccuracyMap.isEmpty()) {
			return null;
		}

		List<GpsAccuracyStatistic> accuracyArray = new ArrayList<GpsAccuracyStatistic>(
				gpsAccuracyMap.size());
		accuracyArray.addAll(gpsAccuracyMap.values());
		Collections.sort(accuracyArray,
				new Comparator<GpsAccuracyStatistic>() {

					@Override
					public int compare(GpsAccuracyStatistic obj1,
							GpsAccuracyStatistic obj2) {
						int accuracyLevelDelta = obj1.accuracyLevel
								- obj2.accuracyLevel;
						return accuracyLevelDelta;
					}
				});
		gpsAccuracyMap.clear();

		return accuracyArray;
	}

	/**
	 * running=false is the stop path: it removes recovery info and then either deletes an invalid
	 * activity's file, clearing startTime and incDetailBean so that no upload follows, or stamps
	 * the end and sync times. A non-forced save needs nextSaveTime to have passed and new
	 * distance.
	 */
	private void saveActivity(boolean running, boolean force) {
		LogUtil2.debug(TAG, "saveActivity");
		long timestamp = TimeHelper.currentMillis();

		if (!running) {
			RecoverActivityStore.deleteRecoverInfo();
			runningActivityID = -1;

			// 判定为无效活动
			if (!activityValid) {
				String filename = String.format(Locale.getDefault(),
						"%s%s%d.dat", LocalFileUtil.getRunningDataDirPath(MyApplication.getSyncedAtUnused()),
						File.separator, startTime);
				RunningData.deleteInvalidActivityFile(filename);
				startTime = -1;
				incDetailBean = null;
				return;
			}
			if (incDetailBean != null) {
				incDetailBean.endTime = timestamp;
				incDetailBean.syncTime = timestamp;
			}
		}

		// The end time is updated even when the save below is skipped, so the next save writes the
		// latest time.
		detailBean.endTime = timestamp;
		// 非强制保存时，需到达保存时间且距离有增加
		if (!force
				&& !(timestamp > nextSaveTime && metrics.totalDistance > lastSaveDistance)) {
			return;
		}
		// Recovery info is stored only while running, with the server-confirmed offsets and the
		// distance, so a restart knows where to resume.
		if (running) {
			RecoverActivityStore.saveRecoverInfo(startTime, wpOffsetConfirmed,
					spOffsetConfirmed, hrpOffsetConfirmed,
					metrics.totalDistance);
		}

		nextSaveTime = timestamp + SAVE_INTERVAL;
		lastSaveDistance = metrics.totalDistance + 1;

		// The file is the running-data directory plus startTime plus ".dat", the same name the
		// delete and archive calls use.
		String filename = String.format(Locale.getDefault(), "%s%s%d.dat",
				LocalFileUtil.getRunningDataDirPath(MyApplication.getSyncedAtUnused()),
				File.separator, startTime);
		this.saveActivityToFile(detailBean, filename);

	}

	private void saveActivityToFile(final ActivityDetailBean detailBean,
			final String filename) {
		LogUtil2.debug(TAG, "saveActivityToFile");
		if (detailBean != null && detailBean.geoInfo != null
				&& detailBean.geoInfo.wayPoints != null) {
			// Reports the way point and step point counts before writing the file.
			AnalyticsReporter.reportCount(detailBean.geoInfo.wayPoints.size(),
					detailBean.geoInfo.stepPoints.size());
		}
		RunningData.saveActivityToFile(detailBean, filename);
	}

	/**
	 * Builds an upload with only the points after the confirmed offsets. New heart-rate points on
	 * their own do not start an upload, but a stopped activity always sends one so that the server
	 * receives the final flag.
	 */
	private void incrementalUploadActivity() {
		LogUtil2.debug(TAG, "incrementalUploadActivity()");
		if (!activityValid) {
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[运动记录] [增量上传数据] [无效的活动，不上传]");
			}
			return;
		}
		if (incDetailBean == null) {
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[运动记录] [增量上传数据] [this.incDetailBean==nil，不上传]");
			}
			return;
		}

		// Snapshots the current list sizes; points added while the request is in flight wait for
		// the next round. nextSyncTime is then set to Long.MAX_VALUE so no second request starts
		// before a reply.
		this.wpOffsetUploaded = (geoInfo.wayPoints == null ? 0 : geoInfo.wayPoints.size());
		this.spOffsetUploaded = (geoInfo.stepPoints == null ? 0 : geoInfo.stepPoints.size());
		this.hrpOffsetUploaded = (geoInfo.heartratePoints == null ? 0 : geoInfo.heartratePoints.size());
		if (!(wpOffsetUploaded > this.wpOffsetConfirmed || _runningState == RunningState.RunningStateStoped || spOffsetUploaded > this.spOffsetConfirmed)) {
			// 没有新的路点上传
			this.nextSyncTime = TimeHelper.currentMillis() + ACTIVITY_SYNC_INTERVAL;
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[运动记录] [增量上传数据] [没有增量"
						+ this.wpOffsetUploaded + "~]");
				LogUtil2.debug(TAG, "[运动记录] [增量上传数据] [没有增量"
						+ this.spOffsetUploaded + "~]");
				LogUtil2.debug(TAG, "[运动记录] [增量上传数据] [没有增量"
						+ this.hrpOffsetUploaded + "~]");

			}
			return;
		}

		// 找出增量路点 [wpOffsetConfirmed, wpOffsetUploaded)
		nextSyncTime = Long.MAX_VALUE;

		// incDetailBean reuses the same metrics object as detailBean, so only the geo data and
		// point lists need copying here.
		incDetailBean.geoInfo.startLatitude = geoInfo.startLatitude;
		incDetailBean.geoInfo.startLongitude = geoInfo.startLongitude;
		incDetailBean.geoInfo.elevationMax = geoInfo.elevationMax;
		incDetailBean.geoInfo.elevationMin = geoInfo.elevationMin;

		List<GeoWayPoint> wayPoints = new ArrayList<GeoWayPoint>();
		List<StepPointBean> stepPoints = new ArrayList<StepPointBean>();
		List<HeartratePointBean> heartratePoints = new ArrayList<HeartratePointBean>();

		for (int i = this.wpOffsetConfirmed; i < this.wpOffsetUploaded; ++i) {
			wayPoints.add(geoInfo.wayPoints.get(i));
		}
		incDetailBean.geoInfo.wayPoints = wayPoints;

		for (int i = this.spOffsetConfirmed; i < this.spOffsetUploaded; ++i) {
			stepPoints.add(geoInfo.stepPoints.get(i));
		}
		incDetailBean.geoInfo.stepPoints = stepPoints;

		for (int i = this.hrpOffsetConfirmed; i < this.hrpOffsetUploaded; ++i) {
			heartratePoints.add(geoInfo.heartratePoints.get(i));
		}
		incDetailBean.geoInfo.heartratePoints = heartratePoints;

		incDetailBean.geoInfo.speed = PERIOD_TIME <= 0 ? 0
				: (float) (PERIOD_DIST * 1000.0 / PERIOD_TIME);

		// Calories are computed again from the current totals on each upload.
		incDetailBean.metrics.totalCalories = ActivityBiz.calculateCalories2(
				metrics.totalDistance, metrics.totalDuration);

		// The stop flag tells the server this is the last increment; the confirmed offsets tell it
		// where the points start.
		ActivityUploadRequest request = new ActivityUploadRequest(
				this.incDetailBean, this.wpOffsetConfirmed,
				_runningState == RunningState.RunningStateStoped,
				spOffsetConfirmed, hrpOffsetConfirmed);
		if (mActivityUploadListener == null) {
			this.mActivityUploadListener = new ActivityUploadListener(this);
		}
		request.setListener(this.mActivityUploadListener);
		MyApplication.getInstance().detachHandler(request);

		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug(TAG, "开始增量上传活动 gps" + this.wpOffsetConfirmed
					+ " ~ " + this.wpOffsetUploaded);
			LogUtil2.debug(TAG, "开始增量上传活动 step" + this.spOffsetConfirmed
					+ " ~ " + this.spOffsetUploaded);
			LogUtil2.debug(TAG, "开始增量上传活动  heartrate"
					+ this.hrpOffsetConfirmed + " ~ " + this.hrpOffsetUploaded);
		}
	}

	private ActivityUploadListener mActivityUploadListener;

	/**
	 * Every outcome sets a new retry time. After stop, any reply or timeout ends the activity
	 * locally, so no further upload is tried.
	 */
	private class ActivityUploadListener extends
			TimeoutListener<ActivityUploadResponse> {

		ActivityUploadListener(Object tag) {
			super(tag);
		}

		@Override
		public void onTimeout() {
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[增量上传活动失败:断网] [尽快重试]");
			}

			nextSyncTime = TimeHelper.currentMillis()
					+ ACTIVITY_SYNC_INTERVAL;

			if (_runningState == RunningState.RunningStateStoped) {
				startTime = -1L;
				incDetailBean = null;
			}
		}

		@Override
		public void onResponse(ActivityUploadResponse response) {
			// The server's counts become the new confirmed offsets, so a partial receipt leads to
			// those points being sent again.
			if (response.getErrCode() == 0) {
				wpOffsetConfirmed = response.getWayPointNum();
				spOffsetConfirmed = response.getStepPointNum();
				hrpOffsetConfirmed = response.getHeartratePointNum();
				nextSyncTime = TimeHelper.currentMillis()
						+ ACTIVITY_SYNC_INTERVAL;

				// Once stopped and every way point is confirmed, the local file is archived under
				// the server activity ID.
				if (_runningState == RunningState.RunningStateStoped
						&& startTime > 0
						&& wpOffsetConfirmed == (geoInfo.wayPoints == null ? 0
								: geoInfo.wayPoints.size())) {
					// 不需要保留本地已经上传的增量数据了
					String filename = String.format(Locale.getDefault(),
							"%s%s%d.dat",
							LocalFileUtil.getRunningDataDirPath(MyApplication.getSyncedAtUnused()),
							File.separator, startTime);
					RunningData
							.archiveIncrementalFile(filename, response.getActivityID());
				}
			} else {
				if (LogUtil2.isDebugEnabled()) {
					LogUtil2.debug(TAG, "[增量上传活动失败:"
							+ response.getErrCode() + "] [尽快重试]");
				}
				nextSyncTime = TimeHelper.currentMillis()
						+ ACTIVITY_SYNC_INTERVAL;
			}

			if (_runningState == RunningState.RunningStateStoped) {
				startTime = -1L;
				incDetailBean = null;
			}
		}
	}

	/**
	 * 判定运动状态
	 */
	private LocationState getCurrentRunningState() {
		// Both reads and moves state on: Pausing and PausingAuto become paused and Resuming
		// becomes Normal, so each marker goes to only one caller. Normal and Stoped map to a
		// normal point.
		LocationState state = LocationState.LocationStateNormal;
		switch (_runningState) {
		case RunningStatePausing:
			_runningState = RunningState.RunningStatePaused;
			state = LocationState.LocationStatePause;
			break;
		case RunningStatePausingAuto:
			_runningState = RunningState.RunningStatePausedAuto;
			state = LocationState.LocationStatePause;
			break;
		case RunningStatePaused:
			state = LocationState.LocationStatePause;
			break;
		case RunningStatePausedAuto:
			state = LocationState.LocationStatePause;
			break;
		case RunningStateResuming:
			_runningState = RunningState.RunningStateNormal;
			state = LocationState.LocationStateResume;
			break;
		case RunningStateStoped:
			state = LocationState.LocationStateNormal;
			break;
		}

		return state;
	}

	/**
	 * Voice events: 2 start, 3 stop, 4 and 5 auto pause and resume, 6 and 7 manual pause and
	 * resume, 8 kilometre split, 9 summary; other codes do nothing.
	 */
	private void report(int event) {
		if (event == 8) { // 每公里播报
			if (snapshotsKM != null && snapshotsKM.size() > 0) {
				// This local hides the field of the same name and holds the total duration, not
				// the split time.
				int lastKMDuration = metrics.totalDuration;
				// 获得当前公里数
				int runningKilometers = snapshotsKM.size();
				ActivityVoice.announceKmSplit(runningKilometers, lastKMDuration, metrics.gpsWasteTime, mHeartRate);
			}
		} else if (event == 9) {
			if (metrics != null) {
				int lastDuration = metrics.totalDuration;
				float lastDistance = metrics.totalDistance;
				// 1000 divided by speed gives seconds per 1000 units; e.g. a speed of 4 gives 250.
				int nowSpeedInt = (nowLoc == null) ? 0 : (int) Math.round(1000.0 / nowLoc.getSpeed());
				ActivityVoice.announceRunSummary(lastDuration, nowSpeedInt, lastDistance,mHeartRate);
			}
		} else if (event == 4) {
			ActivityVoice.announceAutoPause();
		} else if (event == 5) {
			ActivityVoice.announceAutoResume();
		} else if (event == 6) {
			ActivityVoice.announcePause();
		} else if (event == 7) {
			ActivityVoice.announceResume();
		} else if (event == 2) {
			ActivityVoice.announceStart();
		} else if (event == 3) {
			ActivityVoice.announceStop();
		}
	}

	/**
	 * Listeners are built once and reused. gpsSensitive reads runningActivityID as it stands now,
	 * before the recovery path may change it. Setting gpsStarted lets the tick loop run.
	 */
	private void startGPS() { // 通过GPS获取速度和距离
		LogUtil2.debug(TAG, "startGPS() called with: ");
		curAccuracy = 100000;
		prevAccuracy = -1;
		if (mGpsStatusListener == null) {
			mGpsStatusListener = new GpsStatusListener(this);
		}

		if (mLocationListener == null) {
			mLocationListener = new WeakLocationListener(this);
		}
		gpsSensitive = runningActivityID > 0;
		gpsStarted = true;
		lastSatellites = 0;
		requestLocationUpdate();
		AnalyticsReporter.reportDoubleEvent((short) 1,
				prevAccuracy);
	}

	/**
	 * Does nothing unless GPS was started, so calling it twice is harmless.
	 */
	private void stopGPS() { // 停止获取GPS信息
		LogUtil2.debug(TAG, "stopGPS() called");
		if (gpsStarted) {
			curAccuracy = 100000;
			prevAccuracy = -1;
			GpsManager.getInstance().stopGpsRequest(MyApplication.getInstance(),
					mLocationListener, mGpsStatusListener);
			gpsStarted = false;
			AnalyticsReporter.reportDoubleEvent((short) 2,
					prevAccuracy);
		}
	}

	private void requestLocationUpdate() {
		GpsManager.getInstance().startGpsRequest(MyApplication.getInstance(),
				mLocationListener, mGpsStatusListener);
	}

	/**
	 * AVAILABLE requests updates again; any other status marks GPS unavailable and clears the
	 * previous accuracy.
	 */
	private void onStatusChanged(String s, int i, Bundle bundle) {
		LogUtil2.debug(TAG, "onStatusChanged status = " + i);
		if (LocationProvider.AVAILABLE == i) { // GPS可用
			requestLocationUpdate();
			isGpsAvailable = true;
		} else {
			isGpsAvailable = false;
			prevAccuracy = -1;
		}

	}

	private void onProviderEnabled(String s) {
		LogUtil2.debug(TAG, "onProviderEnabled");
		requestLocationUpdate();
		isGpsAvailable = true;
	}

	private void onProviderDisabled(String s) {
		LogUtil2.debug(TAG, "onProviderDisabled");
	}

	/**
	 * 从本地读取活动
	 */
	private void initFromRecoverActivity(final long aID) {
		// The file is read asynchronously. If reading fails, the run starts as a new activity with
		// the same aID; until the read finishes, neither the timer nor the data set is set up.
		LogUtil2.debug(TAG, "initFromRecoverActivity() called");
		bCrashed = true;
		// Must come first, since it may set runningActivityID, which names the file read below.
		initRecoverActivityInfo();
		String filepath = String.format(Locale.getDefault(), "%s%s%d.dat",
				LocalFileUtil.getRunningDataDirPath(MyApplication.getSyncedAtUnused()),
				File.separator, runningActivityID);
		LogUtil2.debug(TAG, "fiepath = " + filepath);

		RunningData.readActivityFromFileAsync(filepath,
				new Subscriber<ActivityDetailBean>() {
					@Override
					public void onNext(ActivityDetailBean activityDetailBean) {
						LogUtil2.debug(TAG, "onNext() called");
						onRecoverActivityDataGetted(activityDetailBean);
					}

					@Override
					public void onError(Throwable e) {
						LogUtil2.debug(TAG, "onError() called");
						initFromNewActivity(aID);
					}

					@Override
					public void onCompleted() {
						LogUtil2.debug(TAG, "onCompleted() called");
					}
				});
	}

	/**
	 * Offsets are taken only when the stored ID differs from the current one. Both confirmed and
	 * uploaded start at the stored confirmed values, so any unconfirmed points get sent again.
	 */
	private void initRecoverActivityInfo() {
		LogUtil2.debug(TAG, "initRecoverActivityInfo() called");
		RecoverActivityStore.RecoverActivityInfo recoverInfo = RecoverActivityStore
				.loadRecoverInfo();
		long remainingID = recoverInfo.remainingID;
		int remainingGps = recoverInfo.wpOffset;
		int remainingStep = recoverInfo.spOffset;
		int remainingHeartrate = recoverInfo.hrOffset;

		if (this.runningActivityID != remainingID) {
			LogUtil2.debug(TAG, "this.runningActivityID != remainingID");
			this.runningActivityID = remainingID;
			this.wpOffsetConfirmed = this.wpOffsetUploaded = remainingGps;
			this.spOffsetConfirmed = this.spOffsetUploaded = remainingStep;
			this.hrpOffsetUploaded = this.hrpOffsetConfirmed = remainingHeartrate;
		}
	}

	/**
	 * 恢复活动
	 */
	private void onRecoverActivityDataGetted(ActivityDetailBean info) {
		// Rebuilds every field of the run from the saved bean and continues in Resuming, so the
		// first new fix adds no distance across the gap.
		LogUtil2.debug(TAG, "onRecoverActivityDataGetted()");
		detailBean = info;
		detailBean.cheatReview = mIsGetSensorDataWhenScreenOff;
		geoInfo = detailBean.geoInfo;
		metrics = detailBean.metrics;
		// Valid if either the file's total or the stored recovery distance passed the minimum.
		activityValid = ((metrics.totalDistance > VALID_MIN_DIST) || (RecoverActivityStore.getRecoverDistance() > VALID_MIN_DIST));

		List<GeoWayPoint> points = geoInfo.wayPoints;

		long nowTime = TimeHelper.currentMillis();
		if (points != null && points.size() > 0) {
			// The last saved point becomes nowLoc with the current time, so the next fix's time
			// gap is measured from recovery, not from the old fix.
			nowLoc = new DistanceTracker(points.get(points.size() - 1), nowTime);
		}

		startTime = detailBean.startTime;
		// lastCheckPoint was set to now by startActivityWithIDFromServer, so the next non-forced
		// save is one interval from now.
		nextSaveTime = lastCheckPoint + SAVE_INTERVAL;
		lastSaveDistance = metrics.totalDistance + 1;

		_runningState = RunningState.RunningStateResuming;
		// 初始化公里快照
		ActivitySnapshots snapshot = null;
		if (detailBean.snapshots != null && detailBean.snapshots.size() > 0) {
			snapshot = detailBean.snapshots.get(detailBean.snapshots.size() - 1);
		}
		if (snapshot == null) {
			snapshotsKM = new ArrayList<SnapshotInfoBean>();
			nextKM = 1000f;
		} else {
			snapshotsKM = snapshot.snapshots;
			if (snapshotsKM != null && snapshotsKM.size() > 0) {
				for (SnapshotInfoBean kmInfo : snapshotsKM) {
					lastKMDuration += kmInfo.duration;
				}
				// lastKMDuration is summed from the stored splits, and the next mark follows them;
				// e.g. 3 splits give nextKM 4000.
				nextKM = (snapshotsKM.size() + 1) * 1000f;
			} else {
				if (snapshotsKM == null) {
					snapshotsKM = new ArrayList<SnapshotInfoBean>();
				}
				nextKM = 1000f;
			}
		}

		// 初始化时间变量
		this.durationMS = metrics.totalDuration * 1000;

		// 初始化增量保存数据
		if (detailBean.activityID > 0) {
			GeoInfo incGeoInfo = new GeoInfo(new ArrayList<GeoWayPoint>(), 0,
					0, 0.0f, 0.0f,new ArrayList<StepPointBean>(),new ArrayList<HeartratePointBean>(),0);
			this.incDetailBean = new ActivityDetailBean(detailBean.activityID,
					detailBean.weather, incGeoInfo, detailBean.metrics,
					detailBean.snapshots, detailBean.activityType,
					detailBean.gpsType, detailBean.startTime, 0L, 0L,
					detailBean.timeZone, MyApplication.getSyncedAtUnused(), detailBean.cheatReview, AppConfig.buildType,
					AppConfig.protocolVersion, "", 0, mTrainingState, "","", (byte) 0);
			this.nextSyncTime = 0L;
		} else {
			this.incDetailBean = null;
			this.nextSyncTime = Long.MAX_VALUE;
		}

		// The static speed window is cleared, and LAST_PERIOD_TIME equals the restored time so the
		// first sample leaves out time before recovery.
		DELTA_CURSOR = 0;
		DELTA_FULL = false;
		PERIOD_DIST = 0;
		PERIOD_TIME = 0;
		LAST_PERIOD_TIME = durationMS;

		mCurSteps = StepDetectUtil.getInstance().getSelfSteps();
		this.gpsAccuracyMap.clear();

		if (mHandler == null) {
			mHandler = new TimerHandler(this);
		}
		// Starts the one-second tick loop; the timer, the event subscription and the screen
		// receiver are set up here and in initFromNewActivity, and stopActivity tears them down.
		mHandler.sendEmptyMessageDelayed(0, 1000);

		// 订阅心率广播
		EventBus.getDefault().register(this);

		// 上报时间步数和心率
		countStepAndHeartrate();

		// 注册锁屏广播
		regScreenOnOrOffReceiver();
	}

	private void initFromNewActivity(long aID) {
		// Sets up an empty run. A positive aID is a server ID and the start time is
		// lastCheckPoint; otherwise the start time is -aID, e.g. aID -5000 gives startTime 5000.
		LogUtil2.debug(TAG,
				"initFromNewActivity() called with: aID = [" + aID + "]");

		// 初始化数据集
		geoInfo = new GeoInfo(//
				new ArrayList<GeoWayPoint>(), //
				0/* beginLat */, 0/* beginLng */, 0, 0f,
				new ArrayList<StepPointBean>(),new ArrayList<HeartratePointBean>(),0);
		metrics = new ActivityMetricsBean(0f, 0, 0, 0, 0, 0);
		activityValid = false;
		this.startTime = (aID > 0) ? this.lastCheckPoint : -aID;
		this.wpOffsetUploaded = this.wpOffsetConfirmed = 0;
		this.spOffsetUploaded = this.spOffsetConfirmed = 0;
		this.hrpOffsetConfirmed = this.hrpOffsetUploaded = 0;

		this.nextSaveTime = lastCheckPoint + SAVE_INTERVAL;
		// -1 lets the first non-forced save go ahead even at zero distance.
		this.lastSaveDistance = -1;
		this.nowLoc = null;
		this._runningState = RunningState.RunningStateNormal;

		// 初始化公里数据
		snapshotsKM = new ArrayList<SnapshotInfoBean>();
		nextKM = 1000f;
		lastKMDuration = 0;
		mTrainingState = 0;

		// 初始化完整保存的数据
		WeatherInfoBean weather = new WeatherInfoBean(0f, (byte) 0);

		List<ActivitySnapshots> snapshots = new ArrayList<ActivitySnapshots>();
		// The snapshot list is the same object as snapshotsKM, so splits added later end up in
		// detailBean and in the saved file.
		snapshots.add(new ActivitySnapshots((byte) 0, snapshotsKM));

		// detailBean shares geoInfo and metrics with this object, so every point and total added
		// later is written by saveActivity without copying.
		this.detailBean = new ActivityDetailBean(aID, // activityID
				weather, // weather
				this.geoInfo, // geoInfo
				this.metrics, // metrics
				snapshots, // snapshots
				(byte) 0, // activityType
				(byte) 0, // gpsType
				this.startTime, // startTime
				this.startTime, // endTime
				this.startTime, // syncTime
				(byte)0x10,  // appSource
				MyApplication.getSyncedAtUnused(),
				mIsGetSensorDataWhenScreenOff, // cheatReview
				AppConfig.buildType, AppConfig.protocolVersion, "", 0, mTrainingState, "", "", (byte) 0);

		report(2);
		// The forced save creates the activity file at once, so recovery can find it after an
		// interruption.
		this.saveActivity(true, true);

		StepDetectUtil.getInstance().clearData();

		// 初始化增量保存数据
		durationMS = metrics.totalDuration * 1000;
		// Same incremental setup as on recovery; nextSyncTime 0 starts the first upload on the
		// first tick.
		if (detailBean.activityID > 0) {
			GeoInfo incGeoInfo = new GeoInfo(new ArrayList<GeoWayPoint>(), 0,
					0, 0.0f, 0.0f, new ArrayList<StepPointBean>(),new ArrayList<HeartratePointBean>(),0);
			this.incDetailBean = new ActivityDetailBean(detailBean.activityID,
					detailBean.weather, incGeoInfo, detailBean.metrics,
					detailBean.snapshots, detailBean.activityType,
					detailBean.gpsType, detailBean.startTime, 0L, 0L,
					detailBean.timeZone, MyApplication.getSyncedAtUnused(), detailBean.cheatReview, AppConfig.buildType,
					AppConfig.protocolVersion, "", 0, mTrainingState, "","",(byte) 0);
			this.nextSyncTime = 0L;
		} else {
			this.incDetailBean = null;
			this.nextSyncTime = Long.MAX_VALUE;
		}

		DELTA_CURSOR = 0;
		DELTA_FULL = false;
		PERIOD_DIST = 0;
		PERIOD_TIME = 0;
		LAST_PERIOD_TIME = durationMS;

		this.mCurSteps = StepDetectUtil.getInstance().getSelfSteps();
		this.gpsAccuracyMap.clear();

		if (mHandler == null) {
			mHandler = new TimerHandler(this);
		}
		mHandler.sendEmptyMessageDelayed(0, 1000);

		// 订阅心率广播
		EventBus.getDefault().register(this);

		// 上报实时数据
		countStepAndHeartrate();

		// 注册锁屏广播
		regScreenOnOrOffReceiver();
	}

	/**
	 * Public start point. The order matters: background step counting stops and foreground
	 * detection starts, GPS starts, and lastCheckPoint is set before either init path, which take
	 * the start time and save time from it.
	 */
	public void startActivityWithIDFromServer(final long aID) {
		LogUtil2.debug(TAG, "startActivityWithIDFromServer() called with: aID = ["
				+ aID + "]");

		WalkStepService.stopWork();
		StepDetectUtil.getInstance().start();
		this.autoPauseEnabled = false;

		this.startGPS();
		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug(TAG, "跑步活动开始，初始化数据...");
		}

		// 初始化开始点时间戳
		maxSpeed = 0f;
		minSpeed = 100000.0f;
		this.lastCheckPoint = TimeHelper.currentMillis();
		this.autoPauseStartTime = lastCheckPoint + AUTOPAUSE_DELAY;
		this.gpsTimeout = lastCheckPoint + GPS_TIMEOUT;

		LogUtil2.debug(TAG, "[runningActivityID] = " + this.runningActivityID);
		// Chooses between restoring saved data and a fresh run, based on the recovery store.
		if (RecoverActivityStore.isRunningOrNeedRecover2()) {
			// 中断恢复活动，需先读取本地存储
			initFromRecoverActivity(aID);
		} else {
			// 全新活动
			initFromNewActivity(aID);
		}
	}

	/**
	 * Stops GPS and the tick first so no fix or tick changes data during the final steps. Setting
	 * Stoped before the last step point makes it a normal point. The final save comes before the
	 * upload, because an invalid activity's save clears incDetailBean and so stops the upload.
	 */
	public ActivityDetailBean stopActivity() {
		LogUtil2.debug(TAG, "结束活动");
		this.stopGPS();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		if (mStepCountTimer != null) {
			mStepCountTimer.cancel();
			mStepCountTimer = null;
		}

		_runningState = RunningState.RunningStateStoped;
		calculateStepPointBean();
		detailBean.metrics.totalCalories = ActivityBiz.calculateCalories2(
				detailBean.metrics.totalDistance, detailBean.metrics.totalDuration);
		// tag is 1 when step detection reports active, else 0, and is copied into the incremental
		// bean.
		detailBean.tag = (byte) (StepDetectUtil.getInstance().isActive() ? 1 : 0);

		if (incDetailBean != null) {
			incDetailBean.metrics.totalCalories = detailBean.metrics.totalCalories;
			// 设置是否激活
			incDetailBean.tag = detailBean.tag;
		}
		this.saveActivity(false, true);
		incrementalUploadActivity();

		// Clearing the delegate stops later callbacks to the screen that owned it.
		this.delegate = null;

		report(3);

		// 结束记步
		StepUtil.saveRunSteps(StepDetectUtil.getInstance().getSelfSteps());
		StepDetectUtil.getInstance().stop();
		WalkStepService.startWork();

		// 取消订阅
		EventBus.getDefault().unregister(this);
		unRegScreenOnOrOffReceiver();
		mStepsLastEverySeconsd.clear();
		mDistLastEverySecond.clear();
		// The returned bean is the same object this class keeps, not a copy.
		return detailBean;
	}

	/**
	 * 是否有效的跑步活动
	 *
	 * @return
	 */
	public boolean curActivityValid() {
		return activityValid;
	}

	/**
	 * 是否处于暂停状态
	 *
	 * @return
	 */
	public boolean isPaused() {
		// Counts the pending pause states too, so hasMovement and callers treat a pause as started
		// at once.
		return _runningState == RunningState.RunningStatePausedAuto
				|| _runningState == RunningState.RunningStatePaused
				|| _runningState == RunningState.RunningStatePausing
				|| _runningState == RunningState.RunningStatePausingAuto;
	}

	public double getGPSAccuracy() {
		return curAccuracy;
	}

	private double curAccuracy;
	private double prevAccuracy;
	private int mTrainingState;
	private long runningActivityID;
	private boolean mHasGps;

	public int getSatellites() {
		return lastSatellites;
	}

	public int getCurrentHeartrate() {
		return mHeartRate;
	}

	public DistanceTracker getNowLocation() {
		return nowLoc;
	}

	public RunningState getRunningState() {
		return _runningState;
	}

	/**
	 * Pace is 1000 divided by the latest point speed; e.g. speed 4 gives 250 before formatting. No
	 * location or a non-positive speed gives the zero string.
	 */
	public String getCurrentSpeed() {
		String strNowSpeed = "0'00\"";

		if (nowLoc != null) {
			float nowSpeed = nowLoc.getSpeed();
			if (nowSpeed <= 0) {
				strNowSpeed = "0'00\"";
			} else {
				float nowSpeedInt = (float) 1000 / nowSpeed;
				strNowSpeed = FormatUtils.formatPace((long) nowSpeedInt,
						(float) 1000);
			}
		}
		return strNowSpeed;
	}

	public float getTotalDistance() {
		return metrics != null ? metrics.totalDistance : 0;
	}

	public int getTotalDuration() {
		return metrics != null ? metrics.totalDuration : 0;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public float getMinSpeed() {
		return minSpeed;
	}

	/**
	 * Average pace from the total duration and distance.
	 */
	public String getAverageSpeed() {
		return FormatUtils.formatPace(getTotalDuration(), getTotalDistance());
	}

	/**
	 * greenrobot EventBus delivers onEvent on the posting thread and onEventMainThread on the main
	 * thread; the subscription runs from init until stopActivity.
	 */
	public void onEvent(HeartRateData data) {
		LogUtil2.debug(TAG, "onEvent() called with: heartRateData = ["
				+ data.getHeartrate() + "]");
		mHeartRate = (short) data.getHeartrate();
	}

	public void onEventMainThread(ConnectionEvent event) {
		LogUtil2.debug(TAG,
				"onEventMainThread() called with: connectionStateChangeEvent = ["
						+ event.connected + "]");
		// A disconnect sets the rate to 0, so the next heart-rate point records the gap, and sets
		// nextSyncTime to 0 to upload on the next tick.
		if (!event.connected) {
			mHeartRate = 0;
			nextSyncTime = 0L;
		}
	}

	public void onEventMainThread(HeartRate event) {
		LogUtil2.debug(TAG, "onEventMainThread() called with: heartRate = ["
				+ event.getRate() + "]");
		mHeartRate = (short) event.getRate();
	}

	/**
	 * Like pauseManually's auto counterpart, but it uses Pausing and announces event 6, and it
	 * does not call delegate.onPaused.
	 */
	public void pauseManually() {
		if (_runningState == RunningState.RunningStateResuming
				|| RunningState.RunningStateNormal == _runningState) {

			// 关闭GPS敏感
			gpsSensitive = false;

			_runningState = RunningState.RunningStatePausing;
			report(6);

			long curTime = TimeHelper.currentMillis();
			this.countTime(curTime);
			this.lastCheckPoint = -1L;

			try {
				this.saveActivity(true, true);
			} catch (Throwable ex) {
			}

			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[活动] [手动操作暂停]");
			}

			// 步点暂停
			StepDetectUtil.getInstance().pause();
		}
	}

	/**
	 * Resumes from any pause state, manual or auto. The step and location buffers are cleared so
	 * old samples do not decide the next auto pause; movement checks start again after 5 seconds,
	 * through mHandler, which is only set while an activity runs.
	 */
	public void resumeManually() {
		if (_runningState == RunningState.RunningStatePausing
				|| _runningState == RunningState.RunningStatePaused
				|| _runningState == RunningState.RunningStatePausingAuto
				|| _runningState == RunningState.RunningStatePausedAuto) {
			_runningState = RunningState.RunningStateResuming;
			report(7);

			long curTime = TimeHelper.currentMillis();
			this.lastCheckPoint = curTime;
			this.autoPauseStartTime = lastCheckPoint + AUTOPAUSE_DELAY;
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "[活动] [手动操作恢复]");
			}

			// 步点继续
			StepDetectUtil.getInstance().resume();
			mStepsLastEverySeconsd.clear();
			mDistLastEverySecond.clear();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mNeedToCheckMovement = true;
				}
			}, 5000);
		}
	}

	public void setDelegate(LocationDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Stored for beans built later and copied into any beans that already exist.
	 */
	public void updateTrainingResultStatus(int status) {
		LogUtil2.debug(TAG,
				"updateTrainingResultStatus() called with: status = [" + status
						+ "]");
		mTrainingState = status;
		if (detailBean != null) {
			detailBean.resultState = mTrainingState;
		}
		if (incDetailBean != null) {
			incDetailBean.resultState = mTrainingState;
		}
	}

	/**
	 * Saved in the recovery store first, so a restored run keeps it, then copied into the current
	 * beans.
	 */
	public void setTrainingInfo(String tid, int exerId) {
		LogUtil2.debug(TAG, "setTrainingInfo() called with: trainingProgramId = ["
				+ tid + "], exerciseId = [" + exerId + "]");
		RecoverActivityStore.saveTrainingInfo2(tid, exerId);
		if (detailBean != null) {
			detailBean.userTrainId = tid;
			detailBean.exerciseId = exerId;
			if (incDetailBean != null) {
				incDetailBean.userTrainId = detailBean.userTrainId;
				incDetailBean.exerciseId = detailBean.exerciseId;
			}
		}
	}

	public boolean hasGps() {
		return mHasGps;
	}

	/**
	 * Holds GPSUtil weakly so that the registered listener does not keep it alive; events after it
	 * is collected are dropped.
	 */
	private static class GpsStatusListener implements GpsStatus.Listener {
		WeakReference<GPSUtil> gpsUtilRef;

		public GpsStatusListener(GPSUtil gpsUtil) {
			this.gpsUtilRef = new WeakReference<GPSUtil>(gpsUtil);
		}

		@Override
		public void onGpsStatusChanged(int event) {
			if (gpsUtilRef.get() != null) {
				gpsUtilRef.get().onGpsStatusChanged(event);
			}
		}
	}

	/**
	 * Forwards each location callback to GPSUtil through a weak reference, dropping it once
	 * GPSUtil is collected.
	 */
	private static class WeakLocationListener implements LocationListener {
		WeakReference<GPSUtil> gpsUtilRef;

		public WeakLocationListener(GPSUtil gpsUtil) {
			this.gpsUtilRef = new WeakReference<GPSUtil>(gpsUtil);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (gpsUtilRef.get() != null) {
				gpsUtilRef.get().onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (gpsUtilRef.get() != null) {
				gpsUtilRef.get().onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (gpsUtilRef.get() != null) {
				gpsUtilRef.get().onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (gpsUtilRef.get() != null) {
				gpsUtilRef.get().onProviderDisabled(provider);
			}
		}
	}

	/**
	 * onLocationUpdated follows each accepted fix; onTick runs on every timer tick; onPaused and
	 * onResumed fire only for auto pause and resume.
	 */
	public interface LocationDelegate {
		void onLocationUpdated(android.location.Location location);

		void onTick();

		void onPaused();

		void onResumed();
	}
}
