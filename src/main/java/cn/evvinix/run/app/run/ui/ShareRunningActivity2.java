/*
 * Pre-run screen that lets the user share a live-tracking link to Weibo, WeChat (chat or timeline)
 * or QQ, choose whether the run goes to moments, open pre-run settings and start recording. While
 * it is open it receives GPS fixes to drive a signal indicator and heart-rate events from EventBus
 * to show the current rate. Starting checks the GPS provider, may show a tips dialog first, then
 * sends an update request followed by a start request. When the screen is destroyed while stopSent
 * is false, it sends a stop request with GPS accuracy statistics and clears the ids held in
 * MyApplication.
 */
package cn.evvinix.run.app.run.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.analytics.AnalyticsHelper;
import cn.evvinix.run.app.base.TitleBarActivity;
import cn.evvinix.run.customviews.GpsStatusIndicatorView;
import cn.evvinix.run.customviews.TipsDialogBuilder;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.message.GPSAccuracyStatisticBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StopActivityRequest;
import cn.evvinix.run.message.UpdateActivityRequest;
import cn.evvinix.run.share.QQShareHelper;
import cn.evvinix.run.share.WechatShareHelper;
import cn.evvinix.run.share.WeiboShareHelper;
import cn.evvinix.run.util.AppConfig;
import cn.evvinix.run.util.GpsHelper;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.util.PreferenceUtil;
import cn.evvinix.run.util.ProgressDialogHelper;
import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * The activity is its own LocationListener: initLocation registers it for GPS updates and
 * stopLocation removes it.
 */
public class ShareRunningActivity2 extends TitleBarActivity implements LocationListener {

	private TextView heartRateView;
	private GpsStatusIndicatorView gpsStatusView;
	private LocationManager locationManager;
	private Location lastLocation = null;
	private CheckedTextView shareCheckBox;
	/**
	 * These four texts are filled in initData from intent extras, with every "%@" replaced by the
	 * user's nickname. The session pair is used only for WeChat chat shares, and the timeline pair
	 * for the other three targets.
	 */
	String sessionTitle;
	String sessionDesc;
	String timelineTitle;
	String timelineDesc;
	/**
	 * onDestroy reads this flag, and while it is false, destroying the screen sends a stop
	 * request.
	 */
	boolean stopSent = false;
	
	// 1: Weibo, 2: WeChat session, 3: WeChat timeline, 4: QQ
	private void shareTo(int to) {
		// Every branch shares the same link and app icon, then logs an event name and reports a
		// platform code that differs from the parameter: 1 reports 3, 2 reports 1, 3 reports 2,
		// and 4 reports 4. Any other value does nothing.
		if (to == 1) {
			WeiboShareHelper.share(this, getShareUrl(), timelineTitle, timelineDesc, BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_shouye));
			AnalyticsHelper.onShareEvent(this, "Weibo");
			AnalyticsHelper.reportShare((short) 1, 3);
		} else if (to == 2) {
			WechatShareHelper.shareToSession(getShareUrl(), sessionTitle, sessionDesc, BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_shouye));
			AnalyticsHelper.onShareEvent(this, "Wechat_session");
			AnalyticsHelper.reportShare((short) 1, 1);
		} else if (to == 3) {
			WechatShareHelper.shareToTimeline(getShareUrl(), timelineTitle, timelineDesc, BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_shouye));
			AnalyticsHelper.onShareEvent(this, "Wechat_timeline");
			AnalyticsHelper.reportShare((short) 1, 2);
		} else if (to == 4) {
			QQShareHelper.share(this, getShareUrl(), timelineTitle, timelineDesc);
			AnalyticsHelper.onShareEvent(this, "QQ");
			AnalyticsHelper.reportShare((short) 1, 4);
		}
	}

	private void openPreRunSetting() {
		startActivity(new Intent(this, PreRunSettingActivity.class));
	}

	private String getShareUrl() {
		// The debug build uses a different host and dist=0, while other builds use dist=1. After
		// sendStopRequest clears the living id, the link is built with an empty liveID.
		if (AppConfig.DEBUG) {
			return String.format("http://www.sportlive.example/html/liveEntry.jsp?dist=0&liveID=%s", MyApplication.getLivingId());
		} else {
			return String.format("http://dist.sportlive.example/html/liveEntry.jsp?dist=1&liveID=%s", MyApplication.getLivingId());
		}
	}

	private void toggleShare() {
		// The tip appears only while KEY_SHOW_SHARE_TIPS is still true (default true) and the flag
		// is cleared at once. The dialog does not block, so the toggle below runs immediately.
		if (PreferenceUtil.getBoolean(PreferenceUtil.KEY_SHOW_SHARE_TIPS, true)) {
			TipsDialogBuilder dialog = new TipsDialogBuilder(ShareRunningActivity2.this);
			dialog.setIcon(R.drawable.icon_warning);
			dialog.setMessage(getString(R.string.run_settings_tips_title));
			dialog.setPositiveButton(R.string.ok, null).create().show();
			PreferenceUtil.putBoolean(PreferenceUtil.KEY_SHOW_SHARE_TIPS, false).commit();
		}
		shareCheckBox.toggle();
		// The checked state is persisted so that onResume can restore it.
		PreferenceUtil.putBoolean(PreferenceUtil.KEY_SHARE_RUNNING, shareCheckBox.isChecked()).commit();
	}

	private void sendUpdateActivity() {
		LogUtil2.d("ShareRunningActivity2", "sendUpdateActivityReq()");
		// The moments choice is sent as a byte, 1 or 0, with the current activity id.
		int shareToMoments = shareCheckBox.isChecked() ? 1 : 0;
		UpdateActivityRequest req = new UpdateActivityRequest(MyApplication.getActivityId(), (byte) shareToMoments);
		req.setListener(new UpdateActivityListener(this, "ShareRunningActivity2"));
		sendRequest(req);
	}

	private boolean isGpsEnabled() {
		// This returns false when initLocation failed before assigning the manager, or after
		// stopLocation has nulled it.
		if (locationManager != null) {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return false;
	}

	private void startRecording() {
		if (isGpsEnabled()) {
			// When the tip flag is absent it defaults to true, so the dialog is shown rather than
			// starting directly.
			boolean showTips = PreferenceUtil.getBoolean("KEY_SHOW_RUN_IN_FRONT_TIPS", true);
			if (showTips) {
				showRunInFrontTips();
			} else {
				sendStartRequest();
			}
		} else {
			GpsHelper.showGpsDisabledDialog(this);
		}
	}

	private void showRunInFrontTips() {
		// Because the dialog cannot be cancelled, its OK button is the only way to dismiss it.
		new AlertDialog.Builder(this).setMessage(R.string.run_in_front_message).setPositiveButton(R.string.ok, new RunTipsDialogClickListener(this)).setCancelable(false)
				.create().show();
	}

	/**
	 * Unlike the other helpers this method is package-visible, so classes in this package can call
	 * it.
	 */
	final void sendStartRequest() {
		ProgressDialogHelper.show(this);
		// The update request goes out first, carrying the moments choice; each request then has
		// its own listener.
		sendUpdateActivity();
		// The start option defaults to true when it has never been set.
		StartActivityRequest req = new StartActivityRequest(MyApplication.getLivingId(), "", "", PreferenceUtil.getBoolean(PreferenceUtil.KEY_START_ACTIVITY_OPTION, true), false);
		req.setListener(new StartActivityListener(this, "ShareRunningActivity2"));
		sendRequest(req);
	}

	private void sendStopRequest() {
		ProgressDialogHelper.show(this);
		// The living id is read here, before it is cleared below.
		String sessionId = MyApplication.getLivingId();
		List<GPSAccuracyStatisticBean> list = GpsHelper.getInstance().getAccuracyStatistics();
		StopActivityRequest req = new StopActivityRequest(sessionId, null, null, true, list, "");
		req.setListener(new StopActivityListener(this, "ShareRunningActivity2"));
		sendRequest(req);
		// The ids are reset right after the request is queued, so later getShareUrl or update
		// calls see 0 and an empty id.
		MyApplication.setActivityId(0L);
		MyApplication.setLivingId("");
	}

	private void initLocation() {
		LogUtil2.d("ShareRunningActivity2", "init location");
		try {
			locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// Updates are requested at most every 1000 ms and only after 10 m of movement.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		} catch (Exception ex) {
			new AlertDialog.Builder(this).setMessage("请在权限管理中允许运动助手使用GPS定位").setPositiveButton(R.string.ok, null).create().show();
		}
	}

	private void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// Nulling the manager makes repeat calls no-ops and makes isGpsEnabled report false.
			locationManager = null;
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null) {
			String nickname = MyApplication.getUser().nickname;
			sessionTitle = intent.getStringExtra("create_activity_title_session").replace("%@", nickname);
			sessionDesc = intent.getStringExtra("create_activity_desc_session").replace("%@", nickname);
			timelineTitle = intent.getStringExtra("create_activity_title_timeline").replace("%@", nickname);
			timelineDesc = intent.getStringExtra("create_activity_desc_timeline").replace("%@", nickname);
		}

		// The activity handles clicks on every button itself, and onClick dispatches them by view
		// id.
		findViewById(R.id.weibo).setOnClickListener(this);
		findViewById(R.id.wechat_session).setOnClickListener(this);
		findViewById(R.id.wechat_timeline).setOnClickListener(this);
		findViewById(R.id.qq).setOnClickListener(this);
		findViewById(R.id.start_run).setOnClickListener(this);

		shareCheckBox = (CheckedTextView) findViewById(R.id.share_action);
		shareCheckBox.setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_share_running;
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle(R.string.title_share_to);
		titleBar.setLeftViewAsBack(new BackClickListener(this));

		LayoutInflater inflater = LayoutInflater.from(this);
		// The view is inflated without attaching it, then passed to setRightCustomView, which adds
		// it to the title bar.
		View view = inflater.inflate(R.layout.layout_custom_actionbar_view, titleBar.getRightCustomLayout(), false);

		ImageView settings = (ImageView) view.findViewById(R.id.settings);
		settings.setOnClickListener(this);

		heartRateView = (TextView) view.findViewById(R.id.title_heart_rate_value);
		gpsStatusView = (GpsStatusIndicatorView) view.findViewById(R.id.title_gps_indicator);
		titleBar.setRightCustomView(view, null);
	}

	@Override
	protected void initServices() {
		initLocation();
		// Registering here lets the two onEventMainThread methods below receive connection and
		// heart-rate events.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat_session:
			shareTo(2);
			break;
		case R.id.wechat_timeline:
			shareTo(3);
			break;
		case R.id.weibo:
			shareTo(1);
			break;
		case R.id.qq:
			shareTo(4);
			break;
		case R.id.start_run:
			startRecording();
			break;
		case R.id.settings:
			openPreRunSetting();
			break;
		case R.id.share_action:
			toggleShare();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops events from reaching views while the activity is being
		// destroyed.
		EventBus.getDefault().unregister(this);
		if (!stopSent) {
			sendStopRequest();
		}
		stopLocation();
		// This dismisses any progress dialog still shown by the start or stop request.
		ProgressDialogHelper.dismiss();
		super.onDestroy();
	}

	/**
	 * The rate is hidden on disconnect and made visible again by the next HeartRate event.
	 */
	public void onEventMainThread(ConnectionEvent event) {
		if (!event.connected) {
			heartRateView.setVisibility(View.GONE);
		}
	}

	/**
	 * EventBus delivers onEventMainThread handlers on the main thread, so views can be updated
	 * here directly.
	 */
	public void onEventMainThread(HeartRate event) {
		event.getRate();
		if (heartRateView.getVisibility() != View.VISIBLE) {
			heartRateView.setVisibility(View.VISIBLE);
		}
		heartRateView.setText(String.format("%d", Integer.valueOf(event.getRate())));
	}

	@Override
	public void onLocationChanged(Location location) {
		LogUtil2.d("ShareRunningActivity2", "onLocationChanged");
		lastLocation = location;
		Double geoLat = lastLocation.getLatitude();
		Double geoLng = lastLocation.getLongitude();
		LogUtil2.d("ShareRunningActivity2", "[provider] = " + lastLocation.getProvider());
		LogUtil2.d("ShareRunningActivity2", "[accuracy] = " + lastLocation.getAccuracy());
		LogUtil2.d("ShareRunningActivity2", "[altitude] = " + lastLocation.getAltitude());
		LogUtil2.d("ShareRunningActivity2", "[geoLat] = " + geoLat);
		LogUtil2.d("ShareRunningActivity2", "[geoLng] = " + geoLng);
		// The fix's accuracy in meters is mapped to an indicator level by GpsHelper.
		int accuracyLevel = GpsHelper.getAccuracyLevel(lastLocation.getAccuracy());
		gpsStatusView.setLevel(accuracyLevel);
	}

	@Override
	public void onProviderDisabled(String provider) {
		LogUtil2.d("ShareRunningActivity2", "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		LogUtil2.d("ShareRunningActivity2", "onProviderEnabled");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This re-reads the saved share choice on every resume, defaulting to false, so the
		// checkbox matches the last persisted value.
		boolean share = PreferenceUtil.getBoolean(PreferenceUtil.KEY_SHARE_RUNNING, false);
		shareCheckBox.setChecked(share);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LogUtil2.d("ShareRunningActivity2", "onStatusChanged");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the indicator stops here; location updates continue until onDestroy calls
		// stopLocation.
		gpsStatusView.stop();
	}
}
