/*
 * Shows one live running broadcast, chosen by an intent extra, with the runner's stats, a chat and
 * emotion feed and an optional 3D map page. Startup reads a cached LiveContentBean on a background
 * task, restores the saved counters and timestamps, then sends an enter request that carries them.
 * Enter responses, polled sync messages of type 103 and send replies all pass through
 * handleLiveContent, which merges new items into the activity's own lists. The first merge builds
 * the pager, and later merges are posted on EventBus. A heartbeat, a one-second RunTimer and the
 * room state follow the lifecycle, and onStop writes everything back to the cache.
 */
package cn.evvinix.run.app.living.ui;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.model.EmptyModel;
import cn.evvinix.run.app.common.model.FlagHolder;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.app.living.cache.LiveContentCache;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.adapter.ItemPagerAdapter;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.message.EnterTeletoriumRequest;
import cn.evvinix.run.message.ExitTeletoriumRequest;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.HeartbeatMessage;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.LiveContentSyncMessage;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播详情页
 */
public class LivingActivity extends BaseActivity implements
		RunLocusFragment.RunLocusListener {

	public static String TAG = "LivingActivity";
	
	/**
	 * Intent extra key whose string value becomes livingId, used in every request and to reject
	 * responses for other rooms.
	 */
	public static String LIVING_ID_EXTRA = "living_id";
	
	private ViewPager viewPager;
	private ItemPagerAdapter pagerAdapter;
	private LivingInteractionFragment runFragment;
	private RunLocusFragment mapFragment;
	private TextView distanceText, altitudeText, durationText, speedText;
	private TextView heartRateText;
	private ImageView pagerSwitchButton;
	private ImageView backButton, avatarView;
	private TextView nicknameText;
	private TextView altitudeNameText, speedNameText, heartRateNameText;
	private View heartRatePanel;
	
	private TeletoriumMessageListener teletoriumListener;
	private EnterTeletoriumListener enterTeletoriumListener;
	private SendLiveMessageListener sendMessageListener;
	
	/**
	 * Accumulated comment messages across all merges; replaced by the cached list when a cache
	 * exists, and written back into liveContent before caching or building fragments.
	 */
	private List<LiveMessageBean> contents = new ArrayList<>();
	private List<LiveMessageBean> emotions = new ArrayList<LiveMessageBean>();
	private List<GeoWayPoint> wayPoints = new ArrayList<GeoWayPoint>();
	private List<HeartratePointBean> heartRatePoints = new ArrayList<HeartratePointBean>();
	/**
	 * Counts sent with the enter and chat requests; restored from the cache start indexes and
	 * advanced by each merge.
	 */
	private int wayPointCount, messageCount, stepPointCount, heartRatePointCount;
	/**
	 * Server-provided pull timestamps for comments and emotions, copied from each merged bean and
	 * sent back with the next request.
	 */
	private long commentTimestamp,emotionTimestamp;
	private String livingId;
	private RunTimer runTimer;
	/**
	 * Seconds counted by RunTimer since the last merge; bindLiveContent adds it to the reported
	 * duration so the clock keeps moving between updates.
	 */
	private long tickCount;
	
	private LiveContentBean liveContent;
	/**
	 * Starts as local time and is later set from each sync message id; RunTimer compares it with
	 * detail.syncTime to judge signal quality.
	 */
	private long serverTime;
	private Handler heartbeatHandler;
	private Runnable heartbeatRunnable;
	/**
	 * 0：默认状态
	 * 1：正在进入直播间 1
	 * 2：直播间内 2
	 * 3：进入直播间失败 3
	 * 4：退出直播间 4
	 */
	private int roomState = 0;
	/**
	 * Index of the selected pager page: 0 is the interaction page, 1 is the map page once it has
	 * been added.
	 */
	private int pagerPosition;

	/**
	 * Display states passed to LivingInteractionFragment.setLiveState by updateRunState, RunTimer
	 * and the timeout handlers.
	 */
	public enum SignalState {
		// 信号弱
		WEAK_SIGNAL,
		// 信号差
		NO_SIGNAL,
		// 未开始
		UN_START,
		// 正在直播
		RUNNING,
		// 暂停直播
		RUN_PAUSE,
		// 结束直播
		RUN_END
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_living;
	}

	@Override
	protected void initTitleBar() {
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {

		livingId = getIntent().getStringExtra(LIVING_ID_EXTRA);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		backButton = (ImageView) findViewById(R.id.iv_back);

		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		nicknameText = (TextView) findViewById(R.id.tv_nickname);
		distanceText = (TextView) findViewById(R.id.tv_distance);
		altitudeText = (TextView) findViewById(R.id.tv_altitude);
		speedText = (TextView) findViewById(R.id.tv_speed);
		durationText = (TextView) findViewById(R.id.tv_duration);
		pagerSwitchButton = (ImageView) findViewById(R.id.iv_pager_switch);
		
		altitudeNameText = (TextView) findViewById(R.id.tv_altitude_name);
		speedNameText = (TextView) findViewById(R.id.tv_speed_name);
		heartRateText = (TextView) findViewById(R.id.tv_heart_rate);
		heartRateNameText = (TextView) findViewById(R.id.tv_heart_rate_name);
		heartRatePanel = findViewById(R.id.ll_heart_rate_panel);
		
		//默认字体
		FontUtils.applyTypeface(distanceText, altitudeText, durationText, speedText, heartRateText);
		bindListeners();
	}

	@Override
	protected void initData() {

		// 读取缓存中的数据，同时观察是否有新的增量消息到来
		new LoadCacheTask().execute();

		serverTime = TimeHelper.currentMillis();

		//统计
		AnalyticsReporter.logEventId(this, "enterLivingRoom");
	}

	/**
	 * Fills the header from the live content. The avatar and nickname are bound only while the
	 * nickname is still empty, so they are set once. State 2 (ended) shows averages and starts the
	 * rise-altitude task. State 1 shows average speed, and other states show "--". Outside state 2
	 * the duration is totalDuration plus tickCount; for example, 600 s with 5 ticks shows 605 s.
	 * Metrics are skipped when detail or metrics is null.
	 */
	private void bindLiveContent(LiveContentBean runningTogetherResult) {

		if (runningTogetherResult != null) {

			if (TextUtils.isEmpty(nicknameText.getText())) {
				MyApplication.displayWithListener(runningTogetherResult.ownerIconUrl, avatarView, null);
				nicknameText.setText(ContactUtil.getRemarkOrName(runningTogetherResult.ownerUserid,
						runningTogetherResult.ownerNickname));
				//跳转到个人详情页
				avatarView.setTag(Long.valueOf(runningTogetherResult.ownerUserid));
				avatarView.setOnClickListener(new ProfileClickListener(this));
			}

			if (runningTogetherResult.detail != null && runningTogetherResult.detail.metrics != null) {
				distanceText.setText(FormatUtils.formatFloat(runningTogetherResult.detail.metrics.totalDistance));
				if (runningTogetherResult.state == 2) {
					LogUtil2.debug(TAG, "直播结束");
					LogUtil2.debug(TAG, "[total distance] = "
							+ runningTogetherResult.detail.metrics.totalDistance);
					
					// 计算总的上升海拔
					new RiseAltitudeTask().execute();
					
					altitudeNameText.setText(R.string.altitude_rise);
					speedNameText.setText(R.string.average_speed);
					
					speedText.setText(formatAverageSpeed(runningTogetherResult.detail.metrics.totalDuration, runningTogetherResult.detail.metrics.totalDistance));
					durationText.setText(TimeHelper.formatDurationPadded(runningTogetherResult.detail.metrics.totalDuration));
					if(runningTogetherResult.heartrate > 0) {
						heartRatePanel.setVisibility(View.VISIBLE);
						heartRateNameText.setText(R.string.average_heartrate);
						heartRateText.setText(String.format("%dbpm", runningTogetherResult.heartrate));
					}
						
				} else {
					altitudeText.setText(String.format("%.0fm", runningTogetherResult.elevation));
					if(runningTogetherResult.state == 1) {
						speedText.setText(formatAverageSpeed(runningTogetherResult.detail.metrics.totalDuration, runningTogetherResult.detail.metrics.totalDistance));
					} else {
						speedText.setText("--");
					}
					
					durationText.setText(TimeHelper.formatDurationPadded(
							runningTogetherResult.detail.metrics.totalDuration + tickCount));
					if(runningTogetherResult.heartrate > 0) {
						if(heartRatePanel.getVisibility() != View.VISIBLE) {
							heartRatePanel.setVisibility(View.VISIBLE);
						}
						heartRateText.setText(String.format("%dbpm", runningTogetherResult.heartrate));
					}
				}
			}

		}

	}

	/**
	 * 停止心跳
	 * @param cancelAll 是否同时释放心跳Handler
	 */
	private void stopHeartbeat(boolean cancelAll) {
		if(heartbeatHandler != null) {
			heartbeatHandler.removeCallbacksAndMessages(null);
			if(cancelAll) {
				heartbeatHandler = null;
			}
		}
	}

	/**
	 * Returns true only for an EditText touched outside its window bounds; a null or non-EditText
	 * view gives false. The comparisons are strict, so a touch exactly on an edge counts as
	 * outside.
	 */
	private boolean isTouchOutsideEditText(View v, MotionEvent event) {
		boolean touchOutside = false;
		if (v != null && v instanceof EditText) {
			int[] leftTop = {0, 0};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				//点击的是输入框区域，保留点击EditText的事件
				touchOutside = false;
			} else {
				touchOutside = true;
			}
		}
		return touchOutside;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first, so the EditText still receives its own touch before the
		// keyboard is considered.
		boolean consume = super.dispatchTouchEvent(ev);
		// Only ACTION_UP is checked, so the keyboard closes once per tap rather than on every
		// move.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, ev)) {
				IBinder token = v.getWindowToken();
				if (token != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(token,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		}
		return consume;
	}
	
	/* ******** Event handling ******** */
	private void postLiveContent(LiveContentBean proto) {
		EventBus.getDefault().post(proto);
	}
	
	/**
	 * Merges one incremental bean into the activity state, and every response path calls it. After
	 * the first call liveContent points to the latest incoming bean, so its own start indexes plus
	 * the new item counts give the running totals.
	 */
	private void handleLiveContent(LiveContentBean liveContentBean) {
		LogUtil2.debug(TAG, "增量消息liveContentBean.contents.size = " + liveContentBean.contents.size());
		LogUtil2.debug(TAG, "增量消息liveContentBean.emotions.size = " + liveContentBean.emotions.size());
		
		//更新评论拉取的时间戳
		commentTimestamp = liveContentBean.commentTS;
		
		//每拉取一次，重置tickCount，tickCount是用来增加跑步时间
		tickCount = 0;
		liveContent = liveContentBean;
		
		if (liveContentBean.contents != null
				&& liveContentBean.contents.size() > 0) {
			//去重处理
			for (int i = 0; i < contents.size(); i++) {
				for (int n = 0; n < liveContentBean.contents.size(); n++) {
					if (contents.get(i).liveMsgID == liveContentBean.contents
							.get(n).liveMsgID) {
						liveContentBean.contents.remove(n);
						n--;
					}
				}
			}
			if(liveContentBean.contents.size() > 0) {
				contents.addAll(liveContentBean.contents);
			}

		}

		//更新表情拉取的时间戳
		emotionTimestamp = liveContentBean.emotionTS;
		
		if (liveContentBean.emotions != null
				&& liveContentBean.emotions.size() > 0) {
			//去重处理
			for (int i = 0; i < emotions.size(); i++) {
				for (int n = 0; n < liveContentBean.emotions.size(); n++) {
					if (emotions.get(i).liveMsgID == liveContentBean.emotions
							.get(n).liveMsgID) {
						emotions.remove(i);
						i--;
						break;
					}
				}
			}
			if(liveContentBean.emotions.size() > 0) {
				emotions.addAll(liveContentBean.emotions);
			}
		}
		
		// 增量点
		if (liveContentBean.detail != null && liveContentBean.detail.geoInfo != null
				&& liveContentBean.detail.geoInfo.wayPoints != null) {
			wayPoints.addAll(liveContentBean.detail.geoInfo.wayPoints);
			// The incoming start index plus the new point count gives the total; for example, 120
			// plus 15 new points makes wayPointCount 135.
			liveContent.wayPointStartIndex += liveContentBean.detail.geoInfo.wayPoints.size();
			wayPointCount = liveContent.wayPointStartIndex;
		}

		// Step points are only counted, not stored, while heart-rate points are appended to
		// heartRatePoints.
		int newStepCount = 0, newHeartRateCount = 0;
		// 增量步数点
		if (liveContentBean.detail != null && liveContentBean.detail.geoInfo != null
				&& liveContentBean.detail.geoInfo.stepPoints != null) {
			newStepCount = liveContentBean.detail.geoInfo.stepPoints
					.size();
		}

		// 增量心率点
		if (liveContentBean.detail != null && liveContentBean.detail.geoInfo != null
				&& liveContentBean.detail.geoInfo.heartratePoints != null) {
			heartRatePoints.addAll(liveContentBean.detail.geoInfo.heartratePoints);
			newHeartRateCount = liveContentBean.detail.geoInfo.heartratePoints
					.size();
		}

		messageCount = contents.size();
		stepPointCount = liveContent.stepPointStartIndex + newStepCount;
		heartRatePointCount = liveContent.heartratePointStartIndex
				+ newHeartRateCount;

		//如果为初始化，则执行初始化
		if(pagerAdapter == null) {
			liveContent.contents = contents;
			liveContent.emotions = emotions;
			if(liveContent.detail != null && liveContent.detail.geoInfo != null) {
				liveContent.detail.geoInfo.wayPoints = wayPoints;
				liveContent.detail.geoInfo.heartratePoints = heartRatePoints;
			}
			//初始化容器
			setupPager();
		}
		else {
			//非初始化情况，则将消息丢到eventBus中
			postLiveContent(liveContentBean);
		}
		
		// Run state is updated before binding, because updateRunState resets tickCount and starts
		// or stops the timer that bindLiveContent's duration depends on.
		updateRunState();
        bindLiveContent(liveContent);

		// 注册轮询直播消息监听器
		if (teletoriumListener == null) {
			registerContentListener();
		}

		LogUtil2.debug(TAG, "处理后消息liveContentBean.contents.size = " + liveContentBean.contents.size());
		LogUtil2.debug(TAG, "处理后消息liveContentBean.emotions.size = " + liveContentBean.emotions.size());
	}

	@Override
	public void onLocusUpdate(float totalAltitude, float totalRiseAtitude, float totalDistance, int durationSeconds) {
		updateSummary(totalAltitude,totalRiseAtitude,totalDistance,durationSeconds);
	}

	/**
	 *
	 * @param totalAltitude 当前海拔高度总数
	 * @param totalRiseAtitude 总的上升海拔
	 * @param totalDistance 总的跑步距离
	 * @param durationSeconds 时长
	 */
	public void updateSummary(float totalAltitude, float totalRiseAtitude, float totalDistance, int durationSeconds) {
		// Altitude is whole meters; duration, distance and speed reuse the locus values the map
		// page reports.
		altitudeText.setText(String.format("%.0fm", totalAltitude));
		durationText.setText(
				TimeHelper.formatDurationPadded(durationSeconds));
		distanceText.setText(FormatUtils.formatFloat(totalDistance));
		speedText.setText(formatAverageSpeed(
				durationSeconds, totalDistance));
	}

	/**
	 * Average speed in km/h of a distance in meters run in the given seconds; 0 without time.
	 */
	private static String formatAverageSpeed(int seconds, float meters) {
		// Meters per second times 3.6 gives km/h; for example, 1000 m in 300 s formats 12.
		return FormatUtils.formatSpeed(seconds > 0 ? meters * 3.6f / seconds : 0f);
	}

	/**
	 * The activity itself is the click listener for the three buttons, and onClick dispatches on
	 * view id.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		pagerSwitchButton.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		ViewUtil.enableTouchDim(backButton);
		ViewUtil.enableTouchDim(avatarView);
		ViewUtil.enableTouchDim(pagerSwitchButton);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				LogUtil2.debug(TAG, "onPageSelected position = " + position);
				pagerPosition = position;
				// The switch button is hidden on the map page because it only opens that page.
				if (position == 1) {
					pagerSwitchButton.setVisibility(View.INVISIBLE);
				} else {
					pagerSwitchButton.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	/**
	 * The pager starts with the interaction page only; show3DMap adds the map page later.
	 */
	private void setupPager() {
		List<Fragment> fragments = new ArrayList<>();
		runFragment = (LivingInteractionFragment) LivingInteractionFragment.newInstance(liveContent);
		fragments.add(runFragment);
		pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 1 keeps the other page alive when switching between the two pages.
		viewPager.setOffscreenPageLimit(1);
	}

	/**
	 * 切换显示地图
	 */
	private void show3DMap() {
		//统计
		AnalyticsReporter.logEventId(this, "see3DMapLiving");
		// Nothing happens until the first merge has set liveContent and built the pager.
		if(liveContent != null && pagerAdapter != null) {

			// A non-zero visibility blocks the map for everyone but the owner. The pronoun
			// argument is "她" for an even figure and "他" for an odd one.
			if(liveContent.visibility != 0 &&
					liveContent.ownerUserid != MyApplication.getUid()) {
				new CustomAlertDialog.Builder(this)
						.setIcon(R.drawable.img_tips_hide_running_map)
						.setMessage(
								getString(R.string.msg_living_is_invisible,
										liveContent.figure % 2 == 0 ? "她":"他"))
						.setPositiveButton(R.string.i_see,
								null)
						.create().show();
				return;
			}

			// The map fragment is created on the first request only; later requests just switch to
			// page 1.
			if(pagerAdapter.getCount() > 1) {
				viewPager.setCurrentItem(1, true);
			}
			else {
				// Before the map fragment is built, liveContent's lists are repointed at the
				// accumulated ones, because liveContent may hold only the latest increment.
				liveContent.contents = contents;
				liveContent.emotions = emotions;
				if(liveContent.detail != null && liveContent.detail.geoInfo != null) {
					liveContent.detail.geoInfo.wayPoints = wayPoints;
					liveContent.detail.geoInfo.heartratePoints = heartRatePoints;
				}
				mapFragment = (RunLocusFragment) RunLocusFragment.newInstance(liveContent);
				pagerAdapter.addItem(mapFragment);
				viewPager.setCurrentItem(1, true);
			}
		}
	}

	/**
	 * 进入直播间后开始定期发送心跳
	 */
	private void scheduleHeartbeat() {

		LogUtil2.debug(TAG, "sendHeartbeat");

		// The handler and runnable are created once; the runnable reschedules itself, so
		// heartbeats repeat every 10000 ms until stopHeartbeat clears the queue.
		if(heartbeatHandler == null) {
			heartbeatHandler = new Handler();
			heartbeatRunnable = new Runnable() {
				@Override
				public void run() {
					HeartbeatMessage heartbeatMessage = new HeartbeatMessage();
					registerEvent(heartbeatMessage);
					scheduleHeartbeat();
				}
			};
		}
		// Removing first keeps at most one pending heartbeat when this is called again on resume
		// or after a new enter response.
		heartbeatHandler.removeCallbacks(heartbeatRunnable);
		heartbeatHandler.postDelayed(heartbeatRunnable, 10000L);

	}

	/**
	 * 更新跑步状态，如开始跑，暂停跑，结束跑
	 */
	private void updateRunState() {

		// tickCount is reset here as well, so the extra seconds always count from the latest bound
		// state.
		if (liveContent.detail != null) {
			tickCount = 0;
			switch (liveContent.state) {
			case 1:// 开始跑
				// Repeated state-1 updates keep the existing timer instead of starting a second
				// one.
				if(runTimer == null) {
					runTimer = new RunTimer();
					runTimer.start();
				}

				if (runFragment != null)
					runFragment.setLiveState(SignalState.RUNNING);
				break;
			case 2:// 跑步结束
				// States 2 and 3 cancel and drop the timer, so a later state 1 starts a new one;
				// other state values change nothing.
				if(runTimer != null) {
					runTimer.cancel();
					runTimer = null;
				}

				if (runFragment != null)
					runFragment.setLiveState(SignalState.RUN_END);
				break;
			case 3:// 暂停跑
				if(runTimer != null) {
					runTimer.cancel();
					runTimer = null;
				}

				if (runFragment != null)
					runFragment.setLiveState(SignalState.RUN_PAUSE);
				break;
			}
		}
	}

	/**
	 * A countdown of Long.MAX_VALUE ms with 1000 ms steps acts as an endless one-second ticker
	 * until it is canceled.
	 */
	private class RunTimer extends CountDownTimer {

		private long lastTickTime = TimeHelper.currentMillis();

		public RunTimer() {
			super(Long.MAX_VALUE, 1000);
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (liveContent != null) {
				tickCount++;
				// Gap between serverTime and the last sync time; for example, a 90000 ms gap falls
				// in the 60000 to 300000 band and shows WEAK_SIGNAL.
				long totalElapsedTime = serverTime
						- (liveContent.detail == null ? 0
								: liveContent.detail.syncTime);
				if (totalElapsedTime >= 60000
						&& totalElapsedTime < 300000) {
					// 信号弱
					runFragment.setLiveState(SignalState.WEAK_SIGNAL);
				} else if (totalElapsedTime >= 300000) {
					// 信号差
					runFragment.setLiveState(SignalState.NO_SIGNAL);
				} else {
					runFragment.setLiveState(SignalState.RUNNING);
				}

				// lastTickTime only feeds the interval that is logged; it does not affect what is
				// displayed.
				long currentTime = TimeHelper.currentMillis();
				long interval = currentTime - lastTickTime;

				lastTickTime += interval;
				LogUtil2.debug(TAG, "onTick = " + interval);

				// Rebinding each second refreshes the duration with the new tickCount.
				bindLiveContent(liveContent);
			}

		}
		
	}

	/**
	 * 计算爬升值
	 * @return 总的上升海拔
	 */
	private float calculateRiseAltitude() {

		int smoothSecond = 9;
		List<Float> smoothDistances = new ArrayList<Float>();
		int tempLen = smoothSecond / 2;// 遍历所有点，每个点取前后各4个点求平均
		int totalPoints = wayPoints.size();
		for (int i = 0; i < totalPoints; i++) {
			if (i >= tempLen && i <= totalPoints - (tempLen + 1)) {
				float sumElevation = 0;
				// The window runs from i-4 through i+4, nine points in all, matching the divisor
				// smoothSecond.
				for (int n = i - tempLen; n < i + (tempLen + 1); n++) {
					sumElevation += wayPoints
							.get(n).elevation;
				}
				float finalDistance = sumElevation / smoothSecond;

				smoothDistances.add(finalDistance);
			}
		}


		float totalRiseAltitude = 0;
		if (smoothDistances.size() >= 2) {
			for (int i = 1; i < smoothDistances.size(); i++) {

				float curWayPoint = smoothDistances.get(i);
				float preWayPoint = smoothDistances.get(i - 1);

				if(LogUtil2.isDebug()) {
				}

				float riseAtitude = curWayPoint - preWayPoint;
				if (riseAtitude > 0) {// 爬坡
					totalRiseAltitude += riseAtitude;
				}
			}

			LogUtil2.debug(TAG, "[totalRiseAltitude] = " + totalRiseAltitude);

		}

		return totalRiseAltitude;
		
	}
	
	/**
	 * 发送直播消息
	 * 
	 * @param msg 评论或表情
	 */
	public void sendMessage(LiveMessageBean msg) {
		TeletoriumChatRequest message = new TeletoriumChatRequest(livingId,
				wayPointCount, messageCount, msg, emotionTimestamp,commentTimestamp,stepPointCount, heartRatePointCount);

		if (sendMessageListener == null) {
			sendMessageListener = new SendLiveMessageListener(TAG);
		}

		message.setListener(sendMessageListener);

		unregisterEvent(message);
	}

	/**
	 * 进入直播间
	 */
	public void enterLivingRoom() {
		LogUtil2.debug(TAG, "enterLivingRoom");
		LogUtil2.debug(TAG, "[livingId] = " + livingId
				+ " [mWayPointNum] = " + wayPointCount
				+ " [mMsgNum] = " + messageCount
				+ " [mEmotonTS] = " + emotionTimestamp
				+ " [mCommentTS] = " + commentTimestamp
				+ " [mStepPointNum] = " + stepPointCount
				+ " [mHeartratePointNum] = " + heartRatePointCount);
		EnterTeletoriumRequest enterTeletoriumMessage = new EnterTeletoriumRequest(
				livingId, wayPointCount, messageCount, 		emotionTimestamp,
				commentTimestamp,stepPointCount, heartRatePointCount);
		if (enterTeletoriumListener == null) {
			enterTeletoriumListener = new EnterTeletoriumListener(TAG);
		}
		roomState = 1;
		enterTeletoriumMessage.setListener(enterTeletoriumListener);
		unregisterEvent(enterTeletoriumMessage);
	}

	/**
	 * 退出直播间
	 */
	public void exitLivingRoom() {
		// State 4 lets onResume re-enter the room.
		roomState = 4;
		LogUtil2.debug(TAG, "exitLivingRoom, deleteAllListener of " + TAG);
		ExitTeletoriumRequest exitTeletoriumMessage = new ExitTeletoriumRequest(
				livingId);
		unregisterEvent(exitTeletoriumMessage);
	}

	/**
	 * 注册增量消息监听
	 */
	public void registerContentListener() {
		if(teletoriumListener == null) {
			LogUtil2.debug(TAG, "registerLiveContentBeanListener");
			teletoriumListener = new TeletoriumMessageListener(TAG);
			// 103：直播增量消息的类型
			MessageHandler.getInstance().addTypeListener(103, teletoriumListener);
		}
	}

	/**
	 * 取消注册增量消息监听
	 */
	public void unregisterContentListener() {
		if(teletoriumListener != null) {
			LogUtil2.debug(TAG, "unregisterLiveContentBeanListener");
			MessageHandler.getInstance().removeTypeListener(103, teletoriumListener);
			teletoriumListener = null;
		}
	}
	
	/**
	 * RunLocusListener callbacks from the map page. Playback start switches the altitude label
	 * back to current altitude.
	 */
	@Override
	public void onPlayStart() {
		altitudeNameText.setText(R.string.current_altitude);
	}

	@Override
	public void onPlayPause() {

	}

	@Override
	public void onPlayEnd() {
		altitudeNameText.setText(R.string.altitude_rise);
		speedNameText.setText(R.string.average_speed);
		// Requires liveContent.detail.metrics to be non-null.
		speedText.setText(formatAverageSpeed(liveContent.detail.metrics.totalDuration, liveContent.detail.metrics.totalDistance));
		durationText.setText(TimeHelper.formatDurationPadded(liveContent.detail.metrics.totalDuration));
		distanceText.setText(FormatUtils.formatFloat(liveContent.detail.metrics.totalDistance));
	}

	@Override
	public void onBackPressed() {
		// Before any content and pager exist, back behaves as default.
		if(liveContent == null || pagerAdapter == null) {
			super.onBackPressed();
			return;
		}

		//如果当前在3D地图
		if(pagerPosition == 1) {
			mapFragment.onRecordStart();
			viewPager.setCurrentItem(0,true);
		}
		else {
			// Leaving is allowed only when the interaction fragment reports the press as handled.
			// MainActivity is started first when no instance exists.
			if (runFragment != null && runFragment.onBackPressedHandled()) {
				if(MainActivity.instance == null) {
					startActivity(new Intent(this, MainActivity.class));
				}
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// The back button finishes directly on page 0 without asking the fragment, unlike
				// onBackPressed.
				if(pagerPosition == 0) {
					if(MainActivity.instance == null) {
						startActivity(new Intent(this, MainActivity.class));
					}
					finish();
				}
				else {
					mapFragment.onRecordStart();
					viewPager.setCurrentItem(0,true);
				}
				break;
			case R.id.iv_pager_switch:
				show3DMap();
				break;
		}
	}

	/**
	 * Registers for EventBus before the background read, so events posted during loading are
	 * received, then restores the saved counters and lists.
	 */
	private class LoadCacheTask extends AsyncTask<Void, Void, LiveContentBean> {

		@Override
		protected void onPreExecute() {
			DialogUtil.showProgress(LivingActivity.this);
			EventBus.getDefault().register(LivingActivity.this);
		}

		@Override
		protected LiveContentBean doInBackground(Void... params) {
			return LiveContentCache.read(livingId);
		}

		@Override
		protected void onPostExecute(LiveContentBean cache) {
			LogUtil2.debug(TAG, "read cache LiveContentBean.contents.size = " + (cache == null ? 0 : cache.contents.size()));
			LogUtil2.debug(TAG, "read cache LiveContentBean.emotions.size = " + (cache == null ? 0 : cache.emotions.size()));
			//读取缓存成功
			liveContent = cache;
			DialogUtil.dismissProgress();

			// With no cache, the counters stay zero and the lists stay empty.
			if (liveContent != null) {

				messageCount = liveContent.contentStartIndex;
				wayPointCount = liveContent.wayPointStartIndex;
				stepPointCount = liveContent.stepPointStartIndex;
				heartRatePointCount = liveContent.heartratePointStartIndex;
				emotionTimestamp = liveContent.emotionTS;
				commentTimestamp = liveContent.commentTS;

				if (liveContent.contents != null)
					contents = liveContent.contents;

				if (liveContent.emotions != null)
					emotions = liveContent.emotions;

				if (liveContent.detail != null
						&& liveContent.detail.geoInfo != null
						&& liveContent.detail.geoInfo.wayPoints != null) {
					wayPoints = liveContent.detail.geoInfo.wayPoints;
					LogUtil2.info(TAG, "[cache point size] = "
							+ wayPoints.size());
				}

				if (liveContent.detail != null
						&& liveContent.detail.geoInfo != null
						&& liveContent.detail.geoInfo.heartratePoints != null) {
					heartRatePoints = liveContent.detail.geoInfo.heartratePoints;
					LogUtil2.info(TAG, "[cache heartrate point size] = "
							+ heartRatePoints.size());
				}

			}

			// The progress dialog is shown again for the enter request.
			DialogUtil.showProgress(LivingActivity.this);

			enterLivingRoom();
		}
	}
	
	/**
	 * Runs calculateRiseAltitude off the main thread over the current wayPoints and shows the
	 * result as whole meters.
	 */
	private class RiseAltitudeTask extends AsyncTask<Void, Void, Float> {

		@Override
		protected Float doInBackground(Void... params) {
			return calculateRiseAltitude();
		}

		@Override
		protected void onPostExecute(Float result) {
			//海拔上升值
			altitudeText.setText(String.format("%dm", result.intValue()));
		}	
		
	}
	
	/**
	 * EventBus delivers EmptyModel here, and each one triggers another attempt to enter the room.
	 */
	public void onEvent(EmptyModel model) {
		LogUtil2.debug(TAG, "onEvent loginEvent");
        // 尝试进入直播间
		enterLivingRoom();
    }

	/**
	 * Polling follows connectivity: enabled registers the type-103 listener, disabled removes it.
	 */
	public void onEvent(FlagHolder holder) {
		LogUtil2.debug(TAG, "onEvent NetworkConnectEvent");
		if (holder.enabled) {
			LogUtil2.debug(TAG, "网络已连接");
			registerContentListener();
		}
		else {
			LogUtil2.debug(TAG, "网络断开");
			unregisterContentListener();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtil2.debug(TAG, "onPause, current live room state = " + roomState);
		// Only an entering or joined room is exited on pause. The heartbeat handler is kept so
		// onResume can reuse it.
		if (roomState == 1 || roomState == 2) {
			// 断开连接、取消监听器
			exitLivingRoom();
			stopHeartbeat(false);
			unregisterContentListener();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtil2.debug(TAG, "onResume, current live room state = " + roomState);
		// Re-entry happens only after a failed entry (3) or an exit (4); states 0, 1 and 2 are
		// left alone.
		if (roomState == 3 || roomState == 4) {
			enterLivingRoom();
			scheduleHeartbeat();
			// 注册轮询直播消息监听器
			registerContentListener();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Writes the accumulated lists and counters back into liveContent, so LoadCacheTask can
		// restore them and the next enter request starts from these counts.
		if (liveContent != null) {
			liveContent.contents = contents;
			liveContent.emotions = emotions;
			liveContent.contentStartIndex = messageCount;
			liveContent.wayPointStartIndex = wayPointCount;
			
			liveContent.stepPointStartIndex = stepPointCount;
			liveContent.heartratePointStartIndex = heartRatePointCount;
			if (liveContent.detail != null && liveContent.detail.geoInfo != null) {
				liveContent.detail.geoInfo.wayPoints = wayPoints;
				liveContent.detail.geoInfo.heartratePoints = heartRatePoints;
			}

			// 缓存直播对象
			LiveContentCache.save(liveContent);
			LogUtil2.info(TAG, "save to cache LiveContentBean.contents.size = " + liveContent.contents.size());
			LogUtil2.info(TAG, "save to cache LiveContentBean.emotions.size = " + liveContent.emotions.size());
			LogUtil2.info(TAG, "save to cache LiveContentBean wayPointStartIndex = " + liveContent.wayPointStartIndex);
		}

	}

	@Override
	protected void onDestroy() {
		// Teardown exits the room, stops polling, EventBus, the heartbeat and the timer before
		// super.onDestroy.
		LogUtil2.debug(TAG, "onDestroy");
		
		// 退出直播
		exitLivingRoom();

		// 取消监听轮询增量直播消息
		unregisterContentListener();

		EventBus.getDefault().unregister(this);

		stopHeartbeat(true);

		if (runTimer != null) {
			runTimer.cancel();
			runTimer = null;
		}

		super.onDestroy();
	}

	
	/**
	 * 监听进入直播间消息
	 * 
	 */
	private class EnterTeletoriumListener extends
			TimeoutListener<TeletoriumMessage> {

		public EnterTeletoriumListener(Object tag) {
			super(tag);
		}

		@Override
		public void onTimeout() {
			DialogUtil.dismissProgress();
			// State 3 makes onResume retry the entry.
			roomState = 3;
			showToastMessage("进入直播间失败，退出重试");
			if (runFragment != null)
				runFragment.setLiveState(SignalState.WEAK_SIGNAL);
			LogUtil2.debug(TAG, "EnterTeletoriumListener.handleError");
		}

		@Override
		public void onResponse(TeletoriumMessage message) {
			DialogUtil.dismissProgress();
			if (LogUtil2.isDebug()) {
				LogUtil2.debug(TAG, "EnterTeletoriumListener.MessageID = "
						+ message.getId());
				LogUtil2.debug(TAG, "[TeletoriumMessage] = "
						+ message.toJson());
			}
			//数据为空或者接口调用失败
			LiveContentBean content = message.getLiveContent();
			// An error code, missing content or a different room id leaves state 3 and skips the
			// merge.
			if (message.getErrCode() != 0
					|| content == null
					|| !TextUtils.equals(content.liveID,livingId)) {
				roomState = 3;
				return;
			}
			// The message count before merging is kept so the number of new messages can be passed
			// to the fragment as unread.
			int lastMessageCount = messageCount;
			//处理增量消息
			handleLiveContent(content);
			if (runFragment != null) {

				// 更新未读消息数
				int newMessageCount = content.contents == null ? 0 : content.contents.size()
						- lastMessageCount;
				runFragment.addUnreadCount(newMessageCount);
				//同时开始发送心跳
				scheduleHeartbeat();
			}
			// Reached only after a successful merge.
			roomState = 2;
		}

	}

	/**
	 * 监听轮询返回点、聊天、表情
	 * 
	 */
	private class TeletoriumMessageListener extends
			TimeoutListener<LiveContentSyncMessage> {

		public TeletoriumMessageListener(Object tag) {
			super(tag);
		}

		@Override
		public void onTimeout() {
			showToastMessage("操作失败，请重试");
			if (runFragment != null)
				runFragment.setLiveState(SignalState.WEAK_SIGNAL);
			LogUtil2.debug(TAG, "TeletoriumMessageListener.handleError");
		}

		@Override
		public void onResponse(LiveContentSyncMessage message) {
			if (LogUtil2.isDebug()) {
				LogUtil2.debug(TAG, "[TeletoriumMessageListener.receive] = "
						+ message.toJson());
			}
			LiveContentBean content = message.getLiveContent();
			// Sync messages for other rooms are ignored.
			if(content == null || !TextUtils.equals(content.liveID, livingId)) {
				return;
			}
			LogUtil2.debug(TAG, "MessageID = " + message.getId());

			// 处理增量消息
			handleLiveContent(content);

			// 服务器时间
			serverTime = message.getId() / 10000L;
		}

	}

	/**
	 * 监听发送评论、表情
	 * 
	 */
	private class SendLiveMessageListener extends
			TimeoutListener<TeletoriumMessage> {

		public SendLiveMessageListener(Object tag) {
			super(tag);
		}

		@Override
		public void onTimeout() {
			showToastMessage("发送失败, 稍后重试");
			if (runFragment != null)
				runFragment.setLiveState(SignalState.WEAK_SIGNAL);
			LogUtil2.debug(TAG, "SendLiveMessageListener.handleError");
		}

		@Override
		public void onResponse(TeletoriumMessage message) {
			if (LogUtil2.isDebug()) {
				LogUtil2.debug(TAG, "[SendLiveMessageListener.receive] = "
						+ message.toJson());
			}
		    LiveContentBean content = message.getLiveContent();
			// The room id is checked before the error code, so replies for other rooms show no
			// toast.
			if(content == null || !TextUtils.equals(content.liveID, livingId)) {
				return;
			}
			if(message.getErrCode() != 0) {
				showToastMessage("发送失败, 稍后重试");
				return;
			}
			//增量处理消息
			handleLiveContent(content);
		}

	}
}
