/*
 * Drives the live running screen. It reads the run type from its arguments, hands run control to a
 * RunningPresenterImpl, and gets figures back through the RunControlView callbacks, which route
 * each text to the free-run or training-run widgets. A three-page ViewPager (chat, data, map)
 * opens on the middle data page, and paging between them animates the header, the button row and
 * the RunArcView height between sizes measured once after the first layout. initData sets up the
 * recovery countdown, the pager, the run-service binding, location, a screen on/off receiver and
 * EventBus; onDestroy releases the binding, the receiver and EventBus. Pause, resume and stop
 * requests from the recovery panel and from ActivityOptionMsg events go through pauseRun2,
 * resumeRun2 and onVisibilityChanged.
 */
package cn.evvinix.run.app.run.ui;

import android.support.v7.app.AlertDialog;
import de.greenrobot.event.EventBus;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.app.run.presenter.RunningPresenterImpl;
import cn.evvinix.run.app.run.view.RunControlView;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.customviews.GpsStatusBarIndicatorView;
import cn.evvinix.run.customviews.RunArcView;
import cn.evvinix.run.customviews.TimerTextView;
import cn.evvinix.run.customviews.TrainingSectionProgressView;
import cn.evvinix.run.gear.message.ActivityOptionMsg;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.ViewUtil;

/**
 * Serves as the pager's page listener, so the header and button row follow each swipe. It is also
 * the view the presenter pushes live run figures into.
 */
public class RunningFragment extends BaseFragment implements ViewPager.OnPageChangeListener, RunControlView {

    private static final String TAG = "RunningFragment";

    private RunningHomeFragment dataFragment;
    private RunningMsgFragment chatFragment;
    private RunningMapFragment mapFragment;
    /**
     * Holds chat, data and map at indexes 0, 1 and 2; onClick, isNotOnRunningPage and the
     * page-scroll callbacks depend on this order.
     */
    private Fragment[] pages;

    private RunningPresenterImpl presenter;

    /**
     * Set by lockScreen and cleared by unlock; callers outside read it through isLocked.
     */
    private boolean locked;

    /**
     * Both heights stay 0 until the first global layout measures them; applyPageOffset
     * interpolates the arc height between them.
     */
    private int containerHeight;
    private int dataPanelHeight;

    private View bigDistancePanel;
    private TextView liveChatLabel;
    private TextView liveMapLabel;
    private TextView lockLabel;
    private TextView distanceOrDurationText;
    private TextView durationOrDistanceText;
    private TextView calorieText;

    private ViewPager pager;
    private ImageView liveChatButton;
    private ImageView lockButton;
    private ImageView liveMapButton;
    private View runningDataView;
    private View runningLabelsView;

    private TextView calorieLabel;

    private TextView durationOrDistanceLabel;
    private View bigKmLabel;

    private GpsStatusBarIndicatorView gpsIndicator;
    private TextView paceText;
    private View lowGpsTips;

    private TrainingSectionProgressView trainingProgressView;
    private TextView trainingSectionText;

    private int runType; // 0: free run; 1: training run
    private TextView smallDurationText;
    private TextView smallDurationLabel;
    private View smallDistancePanel;
    private View smallDistanceLabel;
    private TextView smallDistanceText;

    private RunArcView runArcView;
    private ViewGroup container;

    /**
     * Created in registerScreenReceiver during initData and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private RunningFragment.ScreenOffAndOnReceiver screenReceiver;

    /**
     * No arguments are attached, so unless the caller sets some, runType stays 0 and no recovery
     * panel is shown.
     */
    public static RunningFragment newInstance() {
        LogUtil2.debug(TAG, "newInstance");
        return new RunningFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            runType = getArguments().getInt("run_type", 0);
        }
        // Training mode needs both a training program and exercise info; if either is null the
        // screen falls back to free run, even when the arguments asked for type 1.
        if (TrainingBiz.getTrainingProgram() == null || TrainingBiz.getExerciseInfo2() == null) {
            runType = 0;
        }
        // The presenter receives runType only once, so runType must be final before this line.
        presenter = new RunningPresenterImpl(this, TAG, runType);
    }

    @Override
    protected void initViews(final View root, Bundle savedInstanceState) {
        container = (ViewGroup) root;
        pager = (ViewPager) root.findViewById(R.id.pager);
        paceText = (TextView) root.findViewById(R.id.tv_pace);
        calorieText = (TextView) root.findViewById(R.id.tv_calorie);
        durationOrDistanceText = (TextView) root.findViewById(R.id.tv_duration_or_distance);
        distanceOrDurationText = (TextView) root.findViewById(R.id.tv_distance_or_duration);
        bigDistancePanel = root.findViewById(R.id.fl_distance_panel_big);
        calorieLabel = (TextView) root.findViewById(R.id.tv_calorie_label);

        runningDataView = root.findViewById(R.id.ll_running_data);
        runningLabelsView = root.findViewById(R.id.ll_running_labels);

        smallDistanceText = (TextView) root.findViewById(R.id.tv_distance_small);
        smallDistanceLabel = root.findViewById(R.id.tv_distance_label_small);
        smallDistancePanel = root.findViewById(R.id.rl_distance_panel_small);
        smallDurationText = (TextView) root.findViewById(R.id.tv_duration_small);
        smallDurationLabel = (TextView) root.findViewById(R.id.tv_duration_label_small);

        bigKmLabel = root.findViewById(R.id.tv_big_km_label);
        durationOrDistanceLabel = (TextView) root.findViewById(R.id.tv_duration_or_distance_label);

        liveChatButton = (ImageView) root.findViewById(R.id.btn_livechat);
        lockButton = (ImageView) root.findViewById(R.id.btn_lock);
        liveMapButton = (ImageView) root.findViewById(R.id.btn_livemap);
        liveChatLabel = (TextView) root.findViewById(R.id.tv_livechat);
        lockLabel = (TextView) root.findViewById(R.id.tv_lock);
        liveMapLabel = (TextView) root.findViewById(R.id.tv_livemap);

        // From KitKat on, the GPS row gets top padding equal to the status bar height, which
        // pushes its content below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            root.findViewById(R.id.rl_gps).setPadding(0, ViewUtil.getStatusBarHeight(getResources()), 0, 0);
        }
        gpsIndicator = (GpsStatusBarIndicatorView) root.findViewById(R.id.gps_status_indicator);
        lowGpsTips = root.findViewById(R.id.tv_low_gps_tips);
        // These clicks all land in onClick below, which dispatches on the view id.
        lockButton.setOnClickListener(this);
        liveChatButton.setOnClickListener(this);
        liveMapButton.setOnClickListener(this);
        distanceOrDurationText.setOnClickListener(this);
        trainingSectionText = (TextView) root.findViewById(R.id.tv_training_section);
        trainingProgressView = (TrainingSectionProgressView) root.findViewById(R.id.trainingProgress);

        FontUtils.applyTypeface(paceText, calorieText, distanceOrDurationText, durationOrDistanceText,
                smallDistanceText, smallDurationText);

        runArcView = (RunArcView) root.findViewById(R.id.run_arc_view);
        // Places the three buttons and their labels on the arc at 20%, 50% and 80% of its width
        runArcView.setOnArcChangeListener(new RunArcView.OnArcChangeListener() {
            @Override
            public void onArcChanged(RunArcView arcView) {
                LogUtil2.debug(TAG, "onArcChanged");
                // Example: with an arc width of 1000 px the buttons centre at x = 200, 500 and
                // 800. A 100 px wide button at 200 gets leftMargin 150, and each label's top sits
                // 18 px below its button's bottom edge on the arc.
                float offsetChatX = arcView.getWidth() * 0.2f;
                float chatY = arcView.getArcY(offsetChatX);
                ViewGroup.MarginLayoutParams chatMP = (ViewGroup.MarginLayoutParams) liveChatButton.getLayoutParams();
                chatMP.leftMargin = (int) ((float) offsetChatX - chatMP.width / 2.0f);
                chatMP.topMargin = (int) ((float) chatY - chatMP.height / 2.0f);

                ViewGroup.MarginLayoutParams chatLM = (ViewGroup.MarginLayoutParams) liveChatLabel.getLayoutParams();
                chatLM.leftMargin = (int) (offsetChatX - chatLM.width / 2.0f);
                chatLM.topMargin = (int) (chatY + liveChatButton.getHeight() / 2 + 18.0f);

                float offsetLockX = arcView.getWidth() * 0.5f;
                float lockY = arcView.getArcY(offsetLockX);
                ViewGroup.MarginLayoutParams lockMP = (ViewGroup.MarginLayoutParams) lockButton.getLayoutParams();
                lockMP.leftMargin = (int) ((float) offsetLockX - lockMP.width / 2.0f);
                lockMP.topMargin = (int) ((float) lockY - lockMP.height / 2.0f);

                ViewGroup.MarginLayoutParams lockLM = (ViewGroup.MarginLayoutParams) lockLabel.getLayoutParams();
                lockLM.leftMargin = (int) (offsetLockX - lockLM.width / 2.0f);
                lockLM.topMargin = (int) (lockY + lockButton.getHeight() / 2 + 18.0f);

                float offsetMapX = arcView.getWidth() * 0.8f;
                float mapY = arcView.getArcY(offsetMapX);
                ViewGroup.MarginLayoutParams mapMP = (ViewGroup.MarginLayoutParams) liveMapButton.getLayoutParams();
                mapMP.leftMargin = (int) ((float) offsetMapX - mapMP.width / 2.0f);
                mapMP.topMargin = (int) ((float) mapY - mapMP.height / 2.0f);

                ViewGroup.MarginLayoutParams mapLM = (ViewGroup.MarginLayoutParams) liveMapLabel.getLayoutParams();
                mapLM.leftMargin = (int) (offsetMapX - mapLM.width / 2.0f);
                mapLM.topMargin = (int) (mapY + liveMapButton.getHeight() / 2 + 18.0f);
            }
        });
        runArcView.setOnClickListener(this);

        final View contentView = root.findViewById(R.id.ll_all_data_container);
        // Runs only once because it removes itself on the first call. It then sizes the arc to the
        // full content height and hands the data panel height to the chat header and the map top
        // padding, so their content starts below the panel. chatFragment and mapFragment must
        // already exist here, so setupPager has to run before the first layout pass.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int minHeight = contentView.getHeight();
                runArcView.getLayoutParams().height = minHeight;
                runArcView.requestLayout();

                View dataPanel = root.findViewById(R.id.ll_data_panel);
                dataPanelHeight = dataPanel.getHeight();
                containerHeight = minHeight;

                chatFragment.setHeaderHeight(dataPanelHeight);
                mapFragment.setTopPadding(dataPanelHeight);
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_running;
    }

    @Override
    public void onClick(View view) {
        // Chat is page 0 and map is page 2. Taps on the arc or on the main figure are passed to
        // the presenter.
        switch (view.getId()) {
            case R.id.btn_livechat:
                pager.setCurrentItem(0, true);
                break;
            case R.id.btn_lock:
                lockScreen();
                break;
            case R.id.btn_livemap:
                pager.setCurrentItem(2, true);
                break;
            case R.id.tv_distance_or_duration:
            case R.id.run_arc_view:
                onRunAreaClicked();
                break;
        }
    }

    /**
     * All three buttons are disabled at once, so nothing can be tapped while the 300 ms
     * spin-and-shrink plays. The lock button then becomes GONE, while its label is only made
     * INVISIBLE and keeps its space. unlock reverses every step.
     */
    private void lockScreen() {
        locked = true;
        liveChatButton.setEnabled(false);
        liveMapButton.setEnabled(false);
        lockButton.setEnabled(false);
        lockButton.animate()
                .rotation(360.0F)
                .alpha(0.0F)
                .scaleX(0.0F)
                .scaleY(0.0F)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setDuration(300L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lockButton.setVisibility(8);
                    }
                }).start();
        lockLabel.setVisibility(4);
        dataFragment.lock();
    }

    private void onRunAreaClicked() {
        presenter.onRunAreaClicked();
    }

    /**
     * Resumes through the presenter, then reports analytics op code 5 and the runStart event;
     * pauseRun2 mirrors this with code 4.
     */
    public void resumeRun2() {
        presenter.resumeRun();
        AnalyticsReporter.reportShortOp201((short) 5);
        AnalyticsReporter.logEventId(hostActivity, "runStart");
    }

    /**
     * The lock button is made VISIBLE before it animates so it can be seen growing back. It is
     * re-enabled, and its label shown, only when the 300 ms animation ends.
     */
    public void unlock() {
        locked = false;
        liveChatButton.setEnabled(true);
        liveMapButton.setEnabled(true);
        lockButton.setVisibility(0);
        lockButton.animate()
                .rotation(0.0F)
                .alpha(1.0F)
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setInterpolator(null)
                .setDuration(300L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lockButton.setEnabled(true);
                        lockLabel.setVisibility(0);
                    }
                }).start();
    }

    /**
     * Passes the visibility flag to presenter.finishRun. It gets true when the run is ended from
     * the recovery panel and false on a stop event.
     */
    public void onVisibilityChanged(boolean visibleToUser) {
        presenter.finishRun(getActivity(), visibleToUser);
    }

    /**
     * The drawer opens only when the host is the current MainActivity instance; the analytics
     * event is logged in every case.
     */
    private void openDrawer2() {
        if (hostActivity == MainActivity.instance) {
            MainActivity.instance.getDrawerLayout().openDrawer(Gravity.START);
        }
        AnalyticsReporter.logEventId(MyApplication.getInstance(), "openDrawerWhenRunning");
    }

    /**
     * Only the chat page receives the INTENT_RECOVER flag, copied from this fragment's own
     * arguments.
     */
    private void setupPager() {
        dataFragment = new RunningHomeFragment();
        chatFragment = new RunningMsgFragment();
        Bundle data = new Bundle();
        data.putBoolean("INTENT_RECOVER", getArguments() != null && getArguments().getBoolean("INTENT_RECOVER", false));
        chatFragment.setArguments(data);
        mapFragment = new RunningMapFragment();

        pages = new Fragment[]{chatFragment, dataFragment, mapFragment};

        pager.setAdapter(new RunPagerAdapter());
        // With three pages, a limit of 2 keeps every page alive whichever one is shown, so the
        // chat and map fragments keep their state.
        pager.setOffscreenPageLimit(2);
        pager.setCurrentItem(0, false);
        // Both jumps happen before this fragment is added as a page listener, so they trigger no
        // offset animation; the pager ends on the data page.
        pager.setCurrentItem(1, false);
        pager.addOnPageChangeListener(this);
    }

    private void registerScreenReceiver() {
        // Listens for both screen-on and screen-off so a pending relaunch can be cancelled when
        // the screen comes back on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new ScreenOffAndOnReceiver();
        hostActivity.registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        hostActivity.unregisterReceiver(screenReceiver);
    }

    /**
     * Shown only when the arguments carry INTENT_RECOVER. The panel is laid over the root
     * container with a countdown, and the single-element array lets the anonymous listeners share
     * the end choice.
     */
    private void recoverRunPanel() {
        if (getArguments() != null && getArguments().getBoolean("INTENT_RECOVER", false)) {
            final View recoverView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_recovery, container, false);
            container.addView(recoverView);
            final TimerTextView timerTextView = (TimerTextView) recoverView.findViewById(R.id.ttv_continue_running);
            final boolean[] endFlag = new boolean[1];
            recoverView.findViewById(R.id.stv_end_running).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marking the end first means that if the timer still reports its end,
                    // onTimerEnd sees the flag and does not trigger a second removal.
                    endFlag[0] = true;
                    timerTextView.stop();
                    removeRecoveryPanel(recoverView, endFlag);
                }
            });

            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeRecoveryPanel(recoverView, endFlag);
                }
            };

            // Tapping the countdown and letting it run out lead to the same path: the panel is
            // removed with the end flag still false, which continues the run.
            timerTextView.setOnClickListener(listener);
            timerTextView.setOnTimerEndListener(new TimerTextView.OnTimerEndListener() {
                @Override
                public void onTimerEnd(TimerTextView timerTextView) {
                    if (!endFlag[0]) {
                        listener.onClick(timerTextView);
                    }
                }
            });
            timerTextView.start();
        }
    }

    /**
     * After a 200 ms fade the panel is acted on only if it is still a child. Example: tapping the
     * countdown and the timer then ending both call this, but the first removal makes indexOfChild
     * return -1, so pause or resume runs only once.
     */
    private void removeRecoveryPanel(final View recoverView, final boolean[] endFlag) {
        YoYo.with(Techniques.FadeOutUp).duration(200L).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                if (container.indexOfChild(recoverView) != -1) {
                    container.removeView(recoverView);
                    // End chosen: pause, then finish via onVisibilityChanged(true). Otherwise, if
                    // the run was paused when the app was killed, stay paused and refresh the data
                    // page; if not, resume.
                    if (endFlag[0]) {
                        pauseRun2();
                        onVisibilityChanged(true);
                    } else {
                        if (isPausedWhenKilled()) {
                            pauseRun2();
                            dataFragment.onRetry();
                        } else {
                            resumeRun2();
                        }
                    }
                    LogUtil2.debug(TAG, "recovery panel has been removed!");
                    showBackgroundTip();
                }
            }
        }).playOn(recoverView);
    }

    private boolean isPausedWhenKilled() {
        // Returns false when the preference was never written, so by default a recovered run
        // resumes.
        return PreferenceUtil.getBoolean("KEY_IS_PAUSED_WHEN_KILLED", false);
    }

    /**
     * Shows one of two non-cancelable dialogs, so the user must pick a button. Both negative
     * buttons set KEY_KILLED_BY_SYSTEM to true and both positive buttons set it to false. The
     * first dialog additionally opens a help page, and it is used only when the network is
     * available and the lowercased manufacturer contains one of two listed substrings.
     */
    private void showBackgroundTip() {
        LogUtil2.debug(TAG, "showSetAppCanRunAtBackgroundTip()");
        String brand = android.os.Build.MANUFACTURER.toLowerCase();
        LogUtil2.debug(TAG, "brand = " + brand);
        boolean isHuaweiOrOppoOrXiao = false;
        if (brand.contains("oppo") || brand.contains("xiaomi")) {
            isHuaweiOrOppoOrXiao = true;
        }
        LogUtil2.debug(TAG, "isHuaweiOrOppoOrXiao = " + isHuaweiOrOppoOrXiao);
        // This value is only logged; it does not affect which dialog is shown.
        boolean isRecoverManully = PreferenceUtil.getBoolean("KEY_IS_RECOVER_MANULLY", false);
        LogUtil2.debug(TAG, "isRecoverManully = " + isRecoverManully);
        // Cleared on every call, before either dialog appears.
        PreferenceUtil.putBoolean("KEY_IS_RECOVER_BY_SYSTEM", false);
        if (NetworkUtils.isNetworkAvailable() && isHuaweiOrOppoOrXiao) {
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.msg_killed_tips1)).setPositiveButton("我想永久解决", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreferenceUtil.putBoolean("KEY_KILLED_BY_SYSTEM", false);
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", getCloseUrl());
                    startActivity(intent);
                }
            }).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreferenceUtil.putBoolean("KEY_KILLED_BY_SYSTEM", true);
                }
            }).setCancelable(false).create().show();

        } else {
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.msg_killed_tips2)).setPositiveButton(R.string.i_see, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreferenceUtil.putBoolean("KEY_KILLED_BY_SYSTEM", false);
                }
            }).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreferenceUtil.putBoolean("KEY_KILLED_BY_SYSTEM", true);
                }
            }).setCancelable(false).create().show();

        }

    }

    /**
     * Checks the lowercased manufacturer against three substrings in order, and the first match
     * picks the query value. A manufacturer that matches none gets the same page as the last
     * branch.
     */
    private String getCloseUrl() {
        String brand = android.os.Build.MANUFACTURER.toLowerCase();
        String url = "http://www.sports-app.example/h5/close/index.html?device=hua";
        if (brand.contains("xiaomi")) {
            url = "http://www.sports-app.example/h5/close/index.html?device=mi";
        } else if (brand.contains("oppo")) {
            url = "http://www.sports-app.example/h5/close/index.html?device=oppo";
        } else if (brand.contains("huawei")) {
            url = "http://www.sports-app.example/h5/close/index.html?device=hua";
        }
        return url;
    }

    @Override
    protected void initData() {
        // In training mode the big km label is replaced by training section text and a progress
        // bar, and the small duration figure replaces the small distance panel. Free run shows
        // only the small distance panel.
        if (runType == 1) {
            trainingSectionText.setVisibility(View.VISIBLE);
            trainingProgressView.setVisibility(View.VISIBLE);

            bigKmLabel.setVisibility(View.GONE);

            durationOrDistanceLabel.setText(R.string.distance);

            smallDurationText.setVisibility(View.VISIBLE);
            smallDurationLabel.setVisibility(View.VISIBLE);
            smallDistancePanel.setVisibility(View.GONE);
            smallDistanceLabel.setVisibility(View.GONE);
            presenter.initTrainingMode();
        } else {
            smallDurationText.setVisibility(View.GONE);
            smallDurationLabel.setVisibility(View.GONE);
            smallDistancePanel.setVisibility(View.VISIBLE);
            smallDistanceLabel.setVisibility(View.VISIBLE);
        }

        // Order matters: setupPager creates the fragments that the global layout listener and the
        // recovery callbacks use. EventBus registration comes last, once everything
        // onEventMainThread touches exists.
        recoverRunPanel();
        setupPager();
        bindRunService();
        startLocating();
        registerScreenReceiver();
        EventBus.getDefault().register(this);
    }

    private void startLocating() {
        presenter.startLocating(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the GPS indicator pulse when the fragment is no longer visible.
        gpsIndicator.stopPulse();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases what initData registered: EventBus, the run-service binding and the screen
        // receiver.
        EventBus.getDefault().unregister(this);
        unbindRunService();
        unregisterScreenReceiver();
        LogUtil2.debug(TAG, "onDestroy");
    }

    private void bindRunService() {
        presenter.bindRunService(getActivity());
    }

    private void unbindRunService() {
        presenter.unbindRunService(getActivity());
    }

    @Override
    protected void initTitleBar() {
        // The menu icon opens the navigation drawer through openDrawer2.
        titleBar.setNavigationIcon(R.drawable.img_menu_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer2();
            }
        });
    }

    @Override
    public void onPause2() {
        // Under MainActivity, onPause2 swaps in the menu icon with a dot and onStop2 restores the
        // plain one; both skip when the title bar is null.
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    @Override
    public void onStop2() {
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    @Override
    protected LifecycleListener getPresenter() {
        // Hands the presenter to BaseFragment as its LifecycleListener.
        return presenter;
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // The buttons work only while the pager rests on the data page. Any drag or settling, or
        // resting on chat or map, disables all three.
        if (state == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == 1) {
            liveChatButton.setEnabled(true);
            lockButton.setEnabled(true);
            liveMapButton.setEnabled(true);
        } else {
            liveChatButton.setEnabled(false);
            lockButton.setEnabled(false);
            liveMapButton.setEnabled(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left of the viewport. Between chat (0) and data (1) the
        // offset rises from 0 to 1; between data (1) and map (2) it is reversed, so it falls from
        // 1 to 0. The offset is therefore 1 on the data page and 0 on either side page.
        float offset = positionOffset;
        if (position == 1) {
            offset = 1.0f - positionOffset;
        }
        applyPageOffset(offset);
    }

    /**
     * At offset 1 nothing is shifted, the header and buttons are opaque and the arc fills
     * containerHeight. At offset 0 the header is 100 px up and transparent, the data rows are 10
     * px up, the small figure is opaque and the arc shrinks to dataPanelHeight. Example offset 0.5
     * with panel 300 and container 900: topY -50, bottomY -5, arc height 600, centerY -4000.
     */
    private void applyPageOffset(float offset) {
        float reverseOffset = 1.0f - offset;
        float topY = -100.0f * reverseOffset;
        float bottomY = -10.0f * reverseOffset;

        runningDataView.setTranslationY(bottomY);
        runningLabelsView.setTranslationY(bottomY);

        bigDistancePanel.setTranslationY(topY);
        bigDistancePanel.setAlpha(offset);
        calorieText.setAlpha(offset);
        // Labels are capped at 0.73 alpha, so they stay dimmer than the figures at every offset.
        calorieLabel.setAlpha(0.73f * offset);

        liveChatButton.setAlpha(offset);
        lockButton.setAlpha(offset);
        liveMapButton.setAlpha(offset);
        liveChatLabel.setAlpha(offset);
        liveMapLabel.setAlpha(offset);
        lockLabel.setAlpha(offset);

        if (runType == 1) {
            smallDurationText.setAlpha(reverseOffset);
            smallDurationLabel.setAlpha(0.73f * reverseOffset);
        } else {
            smallDistancePanel.setAlpha(reverseOffset);
            smallDistanceLabel.setAlpha(0.73f * reverseOffset);
        }

        // Training widgets move only when they are visible, which happens only in training mode.
        if (trainingSectionText.getVisibility() == View.VISIBLE) {
            trainingSectionText.setTranslationY(topY);
            trainingSectionText.setAlpha(0.73f * offset);
            trainingProgressView.setTranslationY(topY);
            trainingProgressView.setAlpha(offset);
        }
        // Exactly at offset 0 the arc centre jumps to -20000 instead of the -8000 the sliding
        // formula would give.
        if (offset == 0) {
            runArcView.setCenterY((int) (reverseOffset * -20000.0f));
        } else {
            runArcView.setCenterY((int) (reverseOffset * -8000.0f));
        }
        runArcView.getLayoutParams().height =
                (int) (dataPanelHeight + (containerHeight - dataPanelHeight) * offset);
        runArcView.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * EventBus delivers this on the main thread. Option 1 pauses, 2 resumes and 3 finishes the run
     * as not visible; any other value is only logged.
     */
    public void onEventMainThread(ActivityOptionMsg msg) {
        LogUtil2.debug(TAG, "onEventMainThread ActivityOptions = " + msg.option);
        if (msg.option == 1) {
            LogUtil2.debug(TAG, "pause action");
            pauseRun2();
        } else if (msg.option == 2) {
            LogUtil2.debug(TAG, "resume action");
            resumeRun2();
        } else if (msg.option == 3) {
            LogUtil2.debug(TAG, "stop action");
            onVisibilityChanged(false);
        } else {
            LogUtil2.debug(TAG, "not define action");
        }
    }

    public boolean isNotOnRunningPage() {
        // Page 1 is the data page.
        return pager.getCurrentItem() != 1;
    }

    public void showRunningPage() {
        pager.setCurrentItem(1, true);
    }

    public boolean isLocked() {
        return locked;
    }

    public void pauseRun2() {
        presenter.pauseRun();
        AnalyticsReporter.reportShortOp201((short) 4);
        AnalyticsReporter.logEventId(hostActivity, "runStop");
    }


    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    /**
     * In training mode the text goes to the main figure and the small duration; in free run it
     * goes to the secondary figure.
     */
    @Override
    public void showCaloriesText(String text) {
        if (runType == 1) {
            distanceOrDurationText.setText(text);
            smallDurationText.setText(text);
        } else {
            durationOrDistanceText.setText(text);
        }
    }

    @Override
    public void showHeartRateText(String text) {

    }

    @Override
    public void showDistanceText(String text) {
        // Sets the total duration shown by the training progress view.
        trainingProgressView.setTotalDuration(text);
    }

    @Override
    public void showDurationText(String text) {
        // Sets the finished duration shown by the training progress view.
        trainingProgressView.setFinishedDuration(text);
    }

    @Override
    public void setToggleState(String toggleState, boolean isPlaying) {
        // Writes only the state text into paceText; isPlaying is not used.
        paceText.setText(toggleState);
    }

    @Override
    public void showPaceText(String text) {
        // In training mode the text goes to the secondary figure; in free run it goes to the main
        // figure and the small distance.
        if (runType == 1) {
            durationOrDistanceText.setText(text);
        } else {
            distanceOrDurationText.setText(text);
            smallDistanceText.setText(text);
        }
    }

    @Override
    public void setHeartRate(int level) {
        // Feeds the level to the GPS indicator, and shows the low-signal tip for any level below
        // 3.
        gpsIndicator.setLevel(level);
        if (lowGpsTips != null) {
            lowGpsTips.setVisibility(level < 3 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setPace(String pace) {
        // Writes to the main figure and the small duration in both run modes.
        distanceOrDurationText.setText(pace);
        smallDurationText.setText(pace);
    }

    @Override
    public void setDistance(String text) {
        // Sets the training section caption.
        trainingSectionText.setText(text);
    }

    @Override
    public void setCalories(int calories) {
        calorieText.setText(String.valueOf(calories));
    }


    @Override
    public void setSplits(long[] splits) {
        // Passes the split array to the progress view as its sections.
        trainingProgressView.setSection(splits);
    }

    @Override
    public void setRunTime(int finishedDuration, int totalDuration) {
        // Updates the current section's progress on the progress view.
        trainingProgressView.setSectionFinishedProgress2(finishedDuration, totalDuration);
    }

    @Override
    public void pauseRun() {
        // Explains why no GPS data can be obtained
        Log.d(TAG, "showNoGpsTips() called with: ");
        // The dialog is non-cancelable, and its OK button does nothing beyond dismissing it.
        new AlertDialog.Builder(getActivity())
                .setTitle("无法获取手机GPS数据")
                .setMessage("1.确保手机GPS已打开，并处于室外\n" +
                        "2.确保允许飞羽运动访问GPS数据(在应用权限管理中可设置)\n" +
                        "3.可能是手机GPS模块故障（打开其他定位软件看是否可以成功定位），可尝试在系统设置中关闭再重新打开GPS")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void resumeRun() {
        // Delegates to the data page: resumeRun calls onRetry and stopRun calls refreshData.
        dataFragment.onRetry();
    }

    @Override
    public void stopRun() {
        dataFragment.refreshData();
    }

    /**
     * Uses the child fragment manager because the pages are nested in this fragment. getItem
     * returns the prebuilt instances from pages, and the fixed count of 3 matches that array.
     */
    private class RunPagerAdapter extends FragmentPagerAdapter {
        RunPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    // Brings the app back to the front 10 seconds after the screen turns off
    private class ScreenOffAndOnReceiver extends BroadcastReceiver {
        /**
         * Updated on every broadcast and read only inside onReceive.
         */
        private boolean screenOn = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.info(TAG, "ScreenOffAndOnReceiver action = " + intent.getAction());
            // Screen-off queues message 0 for 10 s later, and screen-on cancels it. Example: off
            // at 0 s and on at 4 s, nothing happens; off and left off, the app is brought forward
            // at 10 s.
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            if (screenOn) {
                delayHandler.removeMessages(0);
            } else {
                delayHandler.sendEmptyMessageDelayed(0, 10000L);
            }
        }

        /**
         * The no-argument Handler binds to the Looper of the thread that constructs this receiver.
         */
        Handler delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // Clears any further queued 0 messages, for example from a second screen-off
                    // broadcast, so one relaunch is not followed by another.
                    ScreenOffAndOnReceiver.this.delayHandler.removeMessages(0);
                    resumeToFront2();
                }
            }
        };

        private void resumeToFront2() {
            LogUtil2.debug(TAG, "resumeToFront()");
            // Skips the launch once the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                Intent it = new Intent("android.intent.action.MAIN");
                it.addCategory("android.intent.category.LAUNCHER");
                it.putExtra("test", "test");
                // Targets SplashActivity explicitly as a launcher MAIN intent.
                it.setComponent(new ComponentName(getActivity(), SplashActivity.class));
                startActivity(it);
            }
        }
    }
}
