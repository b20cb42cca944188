/*
 * Shows the home run screen: lifetime totals of time, pace, run count and distance, a GPS accuracy
 * indicator, and the controls that start a free or a training run. A SummaryPresenterImpl made in
 * onCreate drives the screen through the SummaryView callbacks. Those callbacks also set integer
 * tags on the go and switch buttons, where 0 means free run and 1 means training run, and the tags
 * later pick the run type. In startRunFlow an online start first creates an activity, then sends a
 * start request that needs the live id stored from the first response, and only then opens
 * PrepareRunActivity; offline it opens that screen at once. The fragment is registered on EventBus
 * from initData until onDestroy.
 */
package cn.evvinix.run.app.run.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.config.RunConfig;
import cn.evvinix.run.app.run.view.SummaryView;
import cn.evvinix.run.app.run.presenter.SummaryPresenterImpl;
import cn.evvinix.run.app.setting.ui.HeartRateConnectActivity;
import cn.evvinix.run.app.setting.ui.VoiceTypeSettingActivity;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.customviews.GpsStatusBarIndicatorView;
import cn.evvinix.run.customviews.SpanTextView;
import cn.evvinix.run.gear.GearUtil;
import cn.evvinix.run.gear.event.GearConnectEvent;
import cn.evvinix.run.gear.message.ActivityOptionMsg;
import cn.evvinix.run.heartrate.service.BluetoothLeService;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.UserPreferenceUpdateRequest;
import cn.evvinix.run.message.UserPreferencesBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.BluetoothUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.ViewUtil;

import java.text.DecimalFormat;
import java.util.Locale;

public class SummaryFragment extends BaseFragment implements SummaryView {

  /**
   * Used as the log tag, and also passed as the tag for the presenter and the request listeners.
   */
  private static final String TAG = "SummaryFragment";

  private TextView totalHourView;
  private TextView paceView;
  private TextView countView;
  private TextView distanceView;
  private ImageView warmupButton;
  /**
   * The go button's tag holds the run mode: 0 starts a free run and 1 starts a training run, read
   * both by onClick and by startRunFlow.
   */
  private ImageView goButton;
  private TextView switchRunTypeButton;
  private SpanTextView trainingInfoView;
  private ImageView settingsButton;
  private GpsStatusBarIndicatorView gpsIndicator;
  private View lowGpsTipsView;
  /**
   * Created in onCreate, before any view or data callback, so initData and getPresenter can rely
   * on it being set.
   */
  private SummaryPresenterImpl presenter;
  /**
   * Last summary shown, kept so it can be sent to the watch again when it reconnects.
   */
  private ActivitySummery summaryData;
  private View warmupTipView;

  public static BaseFragment newInstance() {
    SummaryFragment fragment = new SummaryFragment();
    return fragment;
  }

  //0-自由跑；1-训练跑
  private void createActivity(final Activity context, final int type) {
    LogUtil2.debug(TAG, "createActivity() called with: context = [" + context + "], type = [" + type + "]");
    CreateActivityRequest req;
    // A training run asks for the current program id and the id of the exercise still to do; any
    // other type sends an empty program id and exercise 0.
    if (type == 1) {
      req = new CreateActivityRequest((byte) 0, TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseInfo().exerciseId);
    } else {
      req = new CreateActivityRequest((byte) 0, "", 0);
    }
    req.setListener(new CreateActivityCallback(context, type, TAG));
    // Shows the progress dialog before sending; CreateActivityCallback dismisses it through
    // refreshData on both timeout and response.
    onRetry();
    sendRequest(req);
  }

  private void animateNumber(final TextView counterView, float start, float end) {
    // Counts linearly from start to end over one second, and each frame is formatted by
    // FormatUtils.formatDistance, so the distance text ticks up from 0 to the total.
    ValueAnimator animator = ValueAnimator.ofFloat(start, end);
    final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(1000);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        counterView.setText(FormatUtils.formatDistance(value));

      }
    });

    animator.start();
  }

  @Override
  protected void initViews(View view, Bundle savedInstanceState) {
    LogUtil2.debug(TAG, "initView");
    totalHourView = (TextView) view.findViewById(R.id.tv_total_hour);
    paceView = (TextView) view.findViewById(R.id.tv_average_pace);
    countView = (TextView) view.findViewById(R.id.tv_total_count);
    distanceView = (TextView) view.findViewById(R.id.tv_total_distance);
    warmupButton = (ImageView) view.findViewById(R.id.btn_warmup);
    goButton = (ImageView) view.findViewById(R.id.btn_go);
    switchRunTypeButton = (TextView) view.findViewById(R.id.btn_switch_run_type);
    trainingInfoView = (SpanTextView) view.findViewById(R.id.tv_training_info);

    final View distancePanel = view.findViewById(R.id.fl_distance_panel);
    final View runArcView = view.findViewById(R.id.run_arc_view);

    warmupTipView = view.findViewById(R.id.iv_first_warmup_tip);
    // From KitKat on, the GPS bar is pushed down by the status bar height so it sits below the
    // status bar instead of under it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View gpsView = view.findViewById(R.id.rl_gps);
      gpsView.setPadding(0, ViewUtil.getStatusBarHeight(getResources()), 0, 0);
    }
    gpsIndicator = (GpsStatusBarIndicatorView) view.findViewById(R.id.gps_status_indicator);
    lowGpsTipsView = view.findViewById(R.id.tv_low_gps_tips);
    switchRunTypeButton.setOnClickListener(this);
    warmupButton.setOnClickListener(this);
    settingsButton = (ImageView) view.findViewById(R.id.btn_run_settings);
    settingsButton.setOnClickListener(this);
    // Starts in free-run mode until the presenter reports a pending exercise through showExercise.
    goButton.setTag(0);
    goButton.setOnClickListener(this);
    FontUtils.applyTypeface(totalHourView, paceView, countView, distanceView);
    // Distance panel coordinates are only valid after layout, so this waits for the first layout
    // pass and removes itself at once so it runs one time only.
    distancePanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        distancePanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Point point = ViewUtil.getViewLocation(distancePanel);
        // The arc view is sized to reach the bottom of the distance panel: for a panel at y 200 px
        // with height 300 px the arc height becomes 500 px.
        int bottom = point.y + distancePanel.getHeight();
        runArcView.getLayoutParams().height = bottom;
      }
    });
    // The settings guide is shown at most once: the flag is cleared right away, while the guide
    // itself appears 500 ms later, once the settings button is on screen.
    if (PreferenceUtil.getBoolean("is_show_pre_run_setting_guide", true)) {
      settingsButton.postDelayed(new Runnable() {
        @Override
        public void run() {
          GuideDialogFragment.showGuide(getFragmentManager(), settingsButton);
        }
      }, 500);
      PreferenceUtil.putBoolean("is_show_pre_run_setting_guide", false);
    }
  }

  private void startActivityRequest(final String sessionTitle, final String sessionDesc, final String timelineTitle,
                                    final String timelineDesc, final int runType) {
    LogUtil2.debug(TAG, "sendStartActivityReq");
    // Uses the live id that CreateActivityCallback stored just before calling this, so this
    // request must follow a successful create response.
    StartActivityRequest req = new StartActivityRequest(MyApplication.getLivingId(), "", "", PreferenceUtil.getBoolean(PreferenceUtil.KEY_RECEIVE_LIVE_EMOTIONS, true), false);

    req.setListener(new TimeoutListener<StartActivityResponse>(TAG) {

      @Override
      public void onTimeout() {
        DialogUtil.dismissProgress();
        showToast(R.string.toast_operation_fail_try_again);
      }

      @Override
      public void onResponse(StartActivityResponse response) {
        DialogUtil.dismissProgress();
        LogUtil2.debug(TAG, "[StartActivityResponse] = " + response.toJson());
        if (response.getErrCode() == 0) {
          // On success the server decides whether accelerometer data is saved and sets the longest
          // recording time in RunConfig before the run screen opens.
          PreferenceUtil.putBoolean("KEY_IS_NEED_SAVE_ACCE_DATA", response.getSaveAccelerometerDatum() == 1);
          RunConfig.timeoutMillis = response.getRecordTimeMax();
          // The four share titles and descriptions come from the create response and are handed to
          // PrepareRunActivity together with the run type.
          Intent intent = new Intent(getActivity(), PrepareRunActivity.class);
          intent.putExtra("create_activity_title_session", sessionTitle);
          intent.putExtra("create_activity_desc_session", sessionDesc);
          intent.putExtra("create_activity_title_timeline", timelineTitle);
          intent.putExtra("create_activity_desc_timeline", timelineDesc);
          intent.putExtra("run_type", runType);
          startActivity(intent);
        } else {
          showToast(R.string.toast_operation_fail_try_again);
        }

      }
    });
    sendRequest(req);
  }

  private void showPreRunSettings() {
    final ActionSheetDialog actionSheet = new ActionSheetDialog(getContext());
    actionSheet.setContentLayout(R.layout.dialog_pre_run_settings);
    actionSheet.setShowInterpolator(new OvershootInterpolator(0.8f));
    actionSheet.setDismissInterpolator(new AnticipateOvershootInterpolator(0.8f));
    final TextView hideTrackButton = (TextView) actionSheet.findViewById(R.id.btn_hide_run_track);
    final TextView liveEmotionsButton = (TextView) actionSheet.findViewById(R.id.btn_received_live_emotions);
    final TextView autoPauseButton = (TextView) actionSheet.findViewById(R.id.btn_auto_pause);
    View heartRateButton = actionSheet.findViewById(R.id.btn_heartrate_device_connectivity);
    final TextView heartRateDeviceText = (TextView) actionSheet.findViewById(R.id.tv_heartrate_device);
    View voiceBroadcastButton = actionSheet.findViewById(R.id.btn_voice_broadcast_settings);
    final TextView voiceTypeText = (TextView) actionSheet.findViewById(R.id.tv_voice_type);

    // Each toggle below shows its state twice, as drawable level 1 or 0 on the top compound
    // drawable and as the selected state, and both must be updated together on each click.
    hideTrackButton.getCompoundDrawables()[1].setLevel(PreferenceUtil.getBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, false) ? 1 : 0);
    hideTrackButton.setSelected(PreferenceUtil.getBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, false));
    hideTrackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The explanation dialog for hiding the track appears only on the first tap, then its flag
        // is turned off; the toggle itself still flips on that same tap.
        if (PreferenceUtil.getBoolean(PreferenceUtil.KEY_SHOW_HIDE_TRACK_TIP, true)) {
          CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
          builder.setIcon(R.drawable.img_tips_hide_running_map);
          builder.setMessage(getString(R.string.msg_set_map_visibility_before_running));
          builder.setPositiveButton(R.string.i_see, null).create().show();
          PreferenceUtil.putBoolean(PreferenceUtil.KEY_SHOW_HIDE_TRACK_TIP, false);
        }
        boolean checked = !PreferenceUtil.getBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, false);
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, checked);
        hideTrackButton.getCompoundDrawables()[1].setLevel(!checked ? 0 : 1);
        hideTrackButton.setSelected(checked);
      }
    });
    liveEmotionsButton.getCompoundDrawables()[1].setLevel(PreferenceUtil.getBoolean(PreferenceUtil.KEY_RECEIVE_LIVE_EMOTIONS, true) ? 1 : 0);
    liveEmotionsButton.setSelected(PreferenceUtil.getBoolean(PreferenceUtil.KEY_RECEIVE_LIVE_EMOTIONS, true));
    liveEmotionsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reads the stored value, inverts it and writes it back, so the preference stays the
        // single source of truth and not the view state.
        boolean checked = !PreferenceUtil.getBoolean(PreferenceUtil.KEY_RECEIVE_LIVE_EMOTIONS, true);
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_RECEIVE_LIVE_EMOTIONS, checked);
        liveEmotionsButton.getCompoundDrawables()[1].setLevel(!checked ? 0 : 1);
        liveEmotionsButton.setSelected(checked);
      }
    });
    // Auto pause is kept in the logged-in user's preferences rather than in PreferenceUtil, so its
    // toggle also updates the server and the rest of the app.
    UserPreferencesBean settings = MyApplication.getLoginInfo().getPreferences();
    autoPauseButton.getCompoundDrawables()[1].setLevel(settings.autoPauseDisabled ? 0 : 1);
    autoPauseButton.setSelected(!settings.autoPauseDisabled);
    autoPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserPreferencesBean settings = MyApplication.getLoginInfo().getPreferences();
        settings.autoPauseDisabled = !settings.autoPauseDisabled;
        autoPauseButton.getCompoundDrawables()[1].setLevel(settings.autoPauseDisabled ? 0 : 1);
        autoPauseButton.setSelected(!settings.autoPauseDisabled);
        // The changed preferences are sent to the server, stored back into the login info, and
        // posted on EventBus so that other subscribers see the new value.
        UserPreferenceUpdateRequest request = new UserPreferenceUpdateRequest(settings);
        sendRequest(request);
        MyApplication.getLoginInfo().setPreferences(settings);
        MyApplication.setLoginInfo(MyApplication.getLoginInfo());
        EventBus.getDefault().post(settings);
      }
    });
    heartRateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without BLE support only a toast is shown and the sheet stays open; otherwise the sheet
        // is closed after either asking to enable Bluetooth (request code 100) or opening the
        // device connection screen.
        if (!BluetoothUtil.isBleSupported(getContext())) {
          LogUtil2.debug(TAG, "不支持蓝牙4.0 ");
          Toast.makeText(getContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        } else {
          if (!BluetoothUtil.isBluetoothEnabled(getContext())) {
            Log.d(TAG, "蓝牙未开启");
            BluetoothUtil.requestEnable(getActivity(), 100);
          } else {
            startActivity(new Intent(getContext(), HeartRateConnectActivity.class));
          }
          actionSheet.dismiss();
        }
      }
    });
    String heartRateDevice = BluetoothLeService.getDeviceName();
    // An empty device name shows a fixed grey label; a connected device shows its name in orange.
    if (TextUtils.isEmpty(heartRateDevice)) {
      heartRateDeviceText.setText("未连接");
      heartRateDeviceText.setTextColor(0xFF999999);
    } else {
      heartRateDeviceText.setText(heartRateDevice);
      heartRateDeviceText.setTextColor(0xFFF88140);
    }
    voiceBroadcastButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getContext(), VoiceTypeSettingActivity.class));
        actionSheet.dismiss();
      }
    });
    // A reportVoice value of 0 shows the first label, and any other value shows the second.
    voiceTypeText.setText(MyApplication.getLoginInfo().getPreferences().reportVoice == 0 ? "女声" : "男声");
    actionSheet.show();
  }

  @Override
  public void showSummary(ActivitySummery summary) {
    // A null summary or missing metrics leaves the previous values on screen and skips the watch
    // update.
    if (summary != null && summary.metrics != null) {
      ActivityMetricsBean metrics = summary.metrics;
      this.summaryData = summary;
      int minutes = metrics.totalDuration % 3600 / 60;
      // Duration is in seconds and shown as hours with a fraction: 5400 s gives 1.5 before
      // formatting.
      String hoursText = FormatUtils.formatSpeed(metrics.totalDuration * 1f / 3600);
      totalHourView.setText(hoursText);
      countView.setText(String.format(Locale.getDefault(), "%d", summary.activityNum));
      paceView.setText(FormatUtils.formatPace(metrics.totalDuration, metrics.totalDistance));
      float distance = metrics.totalDistance / 1000f;
      // Metres are turned into kilometres, and totals above 100 km drop their fraction: 123456 m
      // gives 123.456, then 123.
      distance = distance > 100 ? (int) distance : distance;
      animateNumber(distanceView, 0, distance);
      PreferenceUtil.putInt(PreferenceUtil.KEY_ACTIVITY_COUNT, summary.activityNum);
      if (GearUtil.isServiceConnected() && this.summaryData != null) {
        // The watch receives the raw total distance from the metrics, not the rounded value on
        // screen.
        GearUtil.sendActivitySummaryMsg(this.summaryData.metrics.totalDistance, this.summaryData.activityNum);
      }
    }
  }

  /**
   * True switches the screen to free run (tags 0, training text hidden) and false switches it to
   * training run (tags 1, text shown), each with its own analytics report.
   */
  public void onVisibilityChanged(boolean hidden) {
    if (hidden) {
      goButton.setTag(0);
      switchRunTypeButton.setTag(0);
      switchRunTypeButton.setText(R.string.change_to_training_run_mode);
      trainingInfoView.setVisibility(View.INVISIBLE);
      AnalyticsReporter.reportStringOp609(TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseId());
    } else {
      goButton.setTag(1);
      switchRunTypeButton.setTag(1);
      switchRunTypeButton.setText(R.string.change_to_normal_run_mode);
      trainingInfoView.setVisibility(View.VISIBLE);
      AnalyticsReporter.reportStringIntOp615(TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseId());
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_summary_2;
  }

  @Override
  public void setAccuracyLevel(int level) {
    LogUtil2.debug(TAG, "setGpsStatus() called with: level = [" + level + "]");
    // Both views may still be null if the presenter reports accuracy before initViews has run.
    if (gpsIndicator != null) {
      gpsIndicator.setLevel(level);
    }
    if (lowGpsTipsView != null) {
      // Levels below 3 count as weak GPS and show the low-signal tip.
      lowGpsTipsView.setVisibility(level < 3 ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void showExercise(String trainingInfo) {
    trainingInfoView.setVisibility(View.VISIBLE);
    // The training text gets a prefix in the theme red, followed by the plain exercise text.
    trainingInfoView.spanBuilder().append("#训练内容# ", new ForegroundColorSpan(getResources().getColor(R.color.red_theme)))
      .append(trainingInfo).commit();
    switchRunTypeButton.setVisibility(View.VISIBLE);
    switchRunTypeButton.setText(R.string.change_to_normal_run_mode);
    // Both tags become 1, so the go button and the switch button now act in training-run mode.
    switchRunTypeButton.setTag(1);
    goButton.setTag(1);
  }

  @Override
  protected void initTitleBar() {
    titleBar.setBackgroundColor(Color.TRANSPARENT);
    titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.START);
      }
    });
  }

  @Override
  protected void initData() {
    LogUtil2.debug(TAG, "initData");
    // Loads the summary and the training program; the presenter answers through the SummaryView
    // callbacks here.
    presenter.initHomeData();
    presenter.refreshTrainingProgram();
    // Registered here and unregistered in onDestroy, which lets the onEvent methods below receive
    // events.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onRetry() {
    DialogUtil.showProgress(getActivity());
  }

  @Override
  public void showMakeUpExercise() {

  }

  @Override
  public void showNewMsgDot() {
    if (titleBar != null) {
      titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
    }
  }

  @Override
  public void hideNewMsgDot() {
    if (titleBar != null) {
      titleBar.setNavigationIcon(R.drawable.img_menu_white);
    }
  }

  @Override
  protected LifecycleListener getPresenter() {
    return presenter;
  }

  @Override
  public void refreshData() {
    DialogUtil.dismissProgress();
  }

  @Override
  public void showRunningUi() {
    // The tip is placed from the button's width, so it is positioned now only if the button has
    // been laid out; otherwise it waits for the next frame.
    if (warmupButton.getWidth() > 0) {
      positionWarmupTip();
    } else {
      // wait until the warmup button has been laid out
      warmupButton.post(new Runnable() {
        @Override
        public void run() {
          positionWarmupTip();
        }
      });
    }

  }

  private void positionWarmupTip() {
    View view = warmupTipView;
    Point warmupButtonLocation = ViewUtil.getViewLocation(warmupButton);
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    // Places the tip 10 dp in from the button's right edge and 15 dp above its top: with density
    // 2, a button at x 40 px and 120 px wide gives a left margin of 140 px.
    params.leftMargin = warmupButtonLocation.x + warmupButton.getWidth() - ViewUtil.dipToPxInt(getContext(), 10);
    params.topMargin = warmupButtonLocation.y - ViewUtil.dipToPxInt(getContext(), 15);
    view.requestLayout();
    view.setVisibility(View.VISIBLE);
  }

  @Override
  public void showIdleUi() {
    warmupTipView.setVisibility(View.GONE);
  }

  @Override
  public void showNotStarted() {
    // Not started, expired, plan completed, exercise done, rest day and no plan all end the same
    // way: training controls hidden and the go button back in free-run mode.
    switchRunTypeButton.setVisibility(View.INVISIBLE);
    trainingInfoView.setVisibility(View.INVISIBLE);
    goButton.setTag(0);
  }

  @Override
  public void showExpired() {
    switchRunTypeButton.setVisibility(View.INVISIBLE);
    trainingInfoView.setVisibility(View.INVISIBLE);
    goButton.setTag(0);
  }

  @Override
  public void onClick(View v) {
    // The tag is read from whichever view was clicked; it is unboxed only in the go and switch
    // cases, whose tags are set in initViews and the mode callbacks.
    Integer isFree = (Integer) v.getTag();
    switch (v.getId()) {
      case R.id.btn_go:
        if (isFree == 0) {
          presenter.startFreeRun(getActivity());
        } else if (isFree == 1) {
          presenter.startRun(getActivity());
        }
        break;
      case R.id.btn_warmup:
        WarmupActivity.start(getContext());
        presenter.onNoTrainingPlan();
        break;
      case R.id.btn_run_settings:
        showPreRunSettings();
        break;
      case R.id.btn_switch_run_type:
        // A tag of 1 (training) switches to free run and a tag of 0 switches to training, so each
        // tap flips the mode.
        onVisibilityChanged(isFree == 1);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new SummaryPresenterImpl(this, TAG);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the register call in initData; the GPS indicator's pulse is stopped too.
    EventBus.getDefault().unregister(this);
    if (gpsIndicator != null) {
      gpsIndicator.stopPulse();
    }
  }


  public void onEvent(GearConnectEvent gearConnectEvent) {
    LogUtil2.debug(TAG, "onEvent() called with: gearConnectEvent = [" + gearConnectEvent.isConnected + "]");
    // On reconnect the watch is sent the stored summary again, but only once a summary has been
    // shown.
    if (gearConnectEvent.isConnected && summaryData != null) { //重连上时send summary
      GearUtil.sendActivitySummaryMsg(summaryData.metrics.totalDistance, this.summaryData.activityNum);
    }

  }

  public void onEvent(ActivityOptionMsg activityOptionMsg) {
    LogUtil2.debug(TAG, "onEvent() called with: activityOptionMsg = [" + activityOptionMsg.option + "]");
    // Option 0 from the watch starts a run in whatever mode the go button currently holds.
    if (activityOptionMsg.option == 0) {
      startRunFlow();
    }
  }

  private void startRunFlow() {
    Integer isTrainingVisible = (Integer) goButton.getTag();
    // A go button tag of 1 means training run; any other value means free run.
    final int runTypeIndex = isTrainingVisible == 1 ? 1 : 0;
    if (NetworkUtils.isNetworkAvailable()) {
      createActivity(getActivity(), runTypeIndex);
    } else {
      LogUtil2.debug(TAG, "没有网络");
      // Offline runs get a negative id made from the current time, and no create or start request
      // is sent.
      MyApplication.setActivityId(-System.currentTimeMillis());
      Intent intent = new Intent(getActivity(), PrepareRunActivity.class);
      intent.putExtra("run_type", runTypeIndex);
      getActivity().startActivity(intent);
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshNewMsgDot();
    // Runs on each resume so that the shown state is handled, before the presenter checks whether
    // the process was killed.
    onHiddenChanged(true);
    presenter.checkKilledBySystem(getActivity());
  }

  @Override
  public void showPlanCompleted() {
    goButton.setTag(0);
    switchRunTypeButton.setVisibility(View.INVISIBLE);
    trainingInfoView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void showExerciseDone() {
    goButton.setTag(0);
    switchRunTypeButton.setVisibility(View.INVISIBLE);
    trainingInfoView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void showRestDay() {
    switchRunTypeButton.setVisibility(View.INVISIBLE);
    trainingInfoView.setVisibility(View.INVISIBLE);
    goButton.setTag(0);
  }

  /**
   * With no training plan the drawer marks its training item, and the controls are reset to free run.
   */
  @Override
  public void showCreatePlanPrompt() {
    refreshNewMsgDot();
    // The drawer flag is only set when the fragment is hosted by MainActivity.
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).setTrainingNewFlag(true);
    }
    switchRunTypeButton.setVisibility(View.INVISIBLE);
    trainingInfoView.setVisibility(View.INVISIBLE);
    goButton.setTag(0);
  }

  private final class CreateActivityCallback extends TimeoutListener<CreateActivityResponse> {

    private Context context;
    /**
     * The run type from createActivity, passed on unchanged as run_type to startActivityRequest.
     */
    private int requestType;

    private CreateActivityCallback(Context context, int requestType, Object tag) {
      super(tag);
      this.context = context;
      this.requestType = requestType;
    }

    @Override
    public void onTimeout() {
      refreshData();
      showToast(R.string.toast_operation_fail_try_again);
    }

    @Override
    public void onResponse(CreateActivityResponse response) {
      refreshData();
      if (LogUtil2.isDebugEnabled()) {
        LogUtil2.debug(TAG, "[CreateActivityResponse] = " + response.toString());
      }

      // Any non-zero error code stops the flow with a toast, so no ids are stored and no start
      // request is sent.
      if (response == null || response.getErrCode() != 0) {
        showToast(R.string.toast_operation_fail_try_again);
        return;
      }

      // The activity id, live id and encrypted live id are stored globally before the start
      // request, which reads the live id back from MyApplication.
      MyApplication.setActivityId(response.getActivityID());
      MyApplication.setLivingId(response.getLiveID());
      MyApplication.setStoredLivingId(response.getEncryptedLiveID());
      startActivityRequest(response.getFriendTitle(), response.getFriendDesc(), response.getTimelineTitle(), response.getTimelineDesc(), requestType);
    }
  }
}
