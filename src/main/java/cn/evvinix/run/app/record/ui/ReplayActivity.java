/*
 * Replays a recorded run from the ActivityDetailBean passed in the intent. The run owner's profile
 * comes either from the local profile or from a QueryUserRequest to the server. Once a profile is
 * known, the header shows the run's summary figures. After the header panel is laid out, a
 * RunLocusFragment is placed below it. While the replay plays, the fragment calls back through
 * RunLocusListener, and the stat labels switch between live values during playback and the summary
 * once it ends. The total altitude rise is computed on a background scheduler and written into the
 * shared altitudeRise field when it arrives.
 */
package cn.evvinix.run.app.record.ui;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.Subscriber;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.app.living.ui.RunLocusFragment;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.QueryUserResponse;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;


public class ReplayActivity extends BaseActivity implements RunLocusFragment.RunLocusListener {
    private ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvDistance;
    private TextView tvAltitude;
    private TextView tvSpeed;
    private TextView tvDuration;
    private TextView tvAltitudeName;
    private TextView tvSpeedName;
    private UserBaseInfoBean userInfo;
    /**
     * Altitude rise shown in the header and restored by onPlayEnd. It starts from the intent extra
     * and is replaced by the background computation in initViews(Bundle).
     */
    private float altitudeRise;

    /**
     * The run being replayed. initViews(Bundle) sets it, and every later method reads it without a
     * null check.
     */
    private ActivityDetailBean detailRecord;

    /**
     * Stores the record under "activitydetailbean", the key initViews(Bundle) reads back.
     */
    public static void start(Context context, ActivityDetailBean record) {
        Intent intent = new Intent(context, ReplayActivity.class);
        intent.putExtra("activitydetailbean", record);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_replay;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        detailRecord = (ActivityDetailBean) getIntent().getSerializableExtra("activitydetailbean");
        // Defaults to 0 when the intent has no "altitude_rise" extra; start() does not add one.
        // Until the asynchronous computation below finishes, this default is what gets displayed.
        altitudeRise = getIntent().getFloatExtra("altitude_rise", 0);

        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        tvDistance = (TextView) findViewById(R.id.tv_distance);
        tvAltitude = (TextView) findViewById(R.id.tv_altitude);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        tvDuration = (TextView) findViewById(R.id.tv_duration);
        tvAltitudeName = (TextView) findViewById(R.id.tv_altitude_name);
        tvSpeedName = (TextView) findViewById(R.id.tv_speed_name);

        // The listener is this activity, so clicks reach onClick below, which closes the screen.
        findViewById(R.id.btn_close).setOnClickListener(this);

        // Compute the total altitude rise off the main thread
        Observable.create(new Observable.OnSubscribe<Float>() {
            @Override
            public void call(Subscriber<? super Float> subscriber) {
                // Runs on the computation scheduler, so the work on the whole detail record stays
                // off the UI thread. The result is delivered on the main thread.
                subscriber.onNext(ActivityBiz.getTotalRiseAltitude(detailRecord));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Float>() {
            @Override
            public void call(Float altitudeRise) {
                // Stores the result so onPlayEnd shows it too. The text truncates toward zero, so
                // 12.8 is displayed as 12.
                ReplayActivity.this.altitudeRise = altitudeRise;
                tvAltitude.setText(String.valueOf(altitudeRise.intValue()));
            }
        });
    }

    @Override
    protected void initTitleBar() {

    }

    private void loadUserInfo() {
        // An ownerID of 0, or one equal to MyApplication.getSyncedAtUnused(), is served from the
        // local profile with no network request.
        if (detailRecord.ownerID == 0
                || detailRecord.ownerID == MyApplication.getSyncedAtUnused()) {
            userInfo = MyApplication.getUserProfile();
            initViews();
        } else {
            QueryUserRequest request = new QueryUserRequest(detailRecord.ownerID, null);
            request.setListener(new TimeoutListener<QueryUserResponse>("ReplayActivity") {
                @Override
                public void onTimeout() {
                    // A timeout only shows a toast. userInfo stays null, so the header and the
                    // locus fragment are never built.
                    showToastMessage("获取用户信息失败");
                }

                @Override
                public void onResponse(QueryUserResponse msg) {
                    LogUtil2.debug("ReplayActivity", "[msg] = " + msg);
                    // Any non-zero error code is ignored silently, which leaves the screen in the
                    // same unbuilt state as a timeout.
                    if (msg.getErrCode() == 0) {
                        userInfo = msg.getUserInfo();
                        initViews();
                    }
                }
            });
            unregisterEvent(request);
        }
    }

    private void initViews() {
        // Does nothing until a profile is known. Both branches of loadUserInfo call this only
        // after setting userInfo.
        if (userInfo != null) {
            ivAvatar.setTag(userInfo.userid);
            ivAvatar.setOnClickListener(new ProfileClickListener(this));

            bindRecordViews();

            final View headerPanel = findViewById(R.id.ll_header_panel);
            headerPanel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so its body runs once. Otherwise a new
                    // fragment would replace the old one on every frame.
                    headerPanel.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The locus fragment is offset by the header panel's height, its margins and a 20dp gap
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerPanel.getLayoutParams();
                    int expectHeight = headerPanel.getHeight() + layoutParams.topMargin;
                    // The offset adds both margins and 20dp converted to pixels. For example, a
                    // 300px panel with 10px top and bottom margins at density 3 gives 300 + 10 +
                    // 10 + 60 = 380.
                    int headerHeight = (int) (expectHeight + layoutParams.bottomMargin + 20 * getResources().getDisplayMetrics().density);
                    Fragment fragment = RunLocusFragment.newInstance(buildRecord(), headerHeight);

                    // replace keeps at most one locus fragment in the container.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_containter, fragment).commit();
                    return true;
                }
            });
        }
    }

    private LiveContentBean buildRecord() {
        // Wraps the detail record in a LiveContentBean for RunLocusFragment. Only the owner's
        // gender and detailRecord come from this screen; every other argument is a fixed value.
        return new LiveContentBean("", (byte) 0x02, (short) 0, (short) userInfo.gender, null, 0, detailRecord, 0, 0, 0, 0, null, 0, -1L, "", "", (short) 0, 0, (byte) 1, 0, 0, "", null, null);
    }

    /**
     * Fills the header from the profile and the record's totals. Pace is derived from total
     * duration and total distance, not read from a stored speed.
     */
    private void bindRecordViews() {
        MyApplication.displayThumbnail(userInfo.iconUrl, ivAvatar);
        tvNickname.setText(ContactUtil.getRemarkOrNameOfUser(userInfo));
        tvDistance.setText(FormatUtils.formatFloat(detailRecord.metrics.totalDistance));
        // Shows altitudeRise as it stands now. If the background computation has not finished, the
        // text is overwritten when it does.
        tvAltitude.setText(String.valueOf((int)altitudeRise));
        tvSpeed.setText(FormatUtils.formatPace(detailRecord.metrics.totalDuration, detailRecord.metrics.totalDistance));
        tvDuration.setText(TimeHelper.formatDurationPadded(detailRecord.metrics.totalDuration));
    }

    @Override
    protected void initData() {
        // Relies on initViews(Bundle) having already set detailRecord and the view fields, because
        // loadUserInfo reads both.
        loadUserInfo();
    }
    @Override
    public void onPlayStart() {
        // During playback the altitude and speed labels describe the current point rather than
        // totals.
        tvAltitudeName.setText(R.string.current_altitude);
        tvSpeedName.setText(R.string.current_speed);
    }

    @Override
    public void onPlayPause() {
        // Only the speed value is blanked while paused. The other figures keep their last live
        // values.
        tvSpeed.setText(R.string.default_placeholder);
    }

    @Override
    public void onPlayEnd() {
        // Restores the summary labels and recomputes the same totals as bindRecordViews. The
        // avatar and nickname are not touched.
        tvAltitudeName.setText(R.string.altitude_rise);
        tvSpeedName.setText(R.string.average_speed);
        tvDistance.setText(FormatUtils.formatFloat(detailRecord.metrics.totalDistance));
        tvAltitude.setText(String.valueOf((int) altitudeRise));
        tvSpeed.setText(FormatUtils.formatPace(detailRecord.metrics.totalDuration, detailRecord.metrics.totalDistance));
        tvDuration.setText(TimeHelper.formatDurationPadded(detailRecord.metrics.totalDuration));
    }

    @Override
    public void onLocusUpdate(float altitude, float speed, float distance, int duration) {
        updateStats(altitude, speed, distance, duration);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            default:
                break;
        }
    }

    public void updateStats(float altitude, float speed, float distance, int duration) {
        // Live values from the fragment. Altitude is truncated to an int, and speed is turned into
        // a pace string by formatPaceFromSpeed.
        tvAltitude.setText(String.valueOf(((int) altitude)));
        tvDuration.setText(TimeHelper.formatDurationPadded(duration));
        tvDistance.setText(FormatUtils.formatFloat(distance));
        tvSpeed.setText(FormatUtils.formatPaceFromSpeed(speed));
    }
}
