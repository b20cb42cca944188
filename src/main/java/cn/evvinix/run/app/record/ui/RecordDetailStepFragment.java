/*
 * Shows the detail screen for a step-rate run record. readIntent takes the user id, activity id,
 * optional record and flags from the host activity's intent. loadRecord then uses that record, the
 * local RecordCache entry or a network fetch, and showRecord fills the title, distance, step curve
 * and chart. Selecting a chart point rewrites the overview with the values at that point, and
 * clearing the selection restores the totals. Share images are built from captures of the step
 * curve and the overview bar, cached in fields and reused. Tapping the overview opens a reusable
 * shake dialog, fetching activity detail first when no live id is known.
 */
package cn.evvinix.run.app.record.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.analytics.Analytics;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.record.chart.ChartData;
import cn.evvinix.run.app.record.chart.ChartValue;
import cn.evvinix.run.app.record.chart.ChartView;
import cn.evvinix.run.app.record.chart.StepChartValue;
import cn.evvinix.run.app.record.chart.StepCurveView;
import cn.evvinix.run.app.record.chart.ValueSelector;
import cn.evvinix.run.app.record.data.RecordCache;
import cn.evvinix.run.app.record.model.KmSplit;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.protocol.ActivityDetailRequest;
import cn.evvinix.run.protocol.ActivityRecord;
import cn.evvinix.run.protocol.FetchActivityRequest;
import cn.evvinix.run.protocol.RunnerInfo;
import cn.evvinix.run.protocol.ShakeItem;
import cn.evvinix.run.protocol.UserInfoRequest;
import cn.evvinix.run.service.StopRunningService;
import cn.evvinix.run.share.QQShare;
import cn.evvinix.run.share.WechatShare;
import cn.evvinix.run.share.WeiboShare;
import cn.evvinix.run.utils.BitmapUtils;
import cn.evvinix.run.utils.DensityUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ShakeIconUtils;
import cn.evvinix.run.utils.TimeUtils;
import cn.evvinix.run.utils.UserUtils;

import java.util.List;
import java.util.Locale;

public class RecordDetailStepFragment extends BaseFragment implements ValueSelector {
    /**
     * Log tag, also passed to every request listener created here.
     */
    static final String TAG = RecordDetailStepFragment.class.getSimpleName();
    static int chartScale = 50;
    /**
     * Filled from the intent, the cache or the fetch listener; most display methods dereference
     * record.summary or record.detail and so assume it is non-null.
     */
    ActivityRecord record;
    private boolean isNewActivity;
    String livingId;
    private boolean isSelf; // 是否是自己的跑步记录
    /**
     * Max step rate from the chart data, set only when step-rate data exists; 0 or less is shown
     * as "--".
     */
    private int overviewStepRate;
    /**
     * Step-curve capture without step-rate indexes, built at most once by getPublicCapture.
     */
    private Bitmap publicCapture;
    /**
     * Composite share image, built once by getShareBitmap and reused for sharing and saving.
     */
    private Bitmap shareBitmap;
    /**
     * Must be non-null before updateShakeView runs; an empty list shows the text area instead of
     * icons.
     */
    List<ShakeItem> shakeItems;
    RunnerInfo shakeUser;
    private StepCurveView stepCurveView; // 步频比例图
    private View overviewView; // 总览
    ImageView avatarView; // 头像
    TextView nameView; // 昵称
    private TextView distanceView; // 总距离
    private TextView paceView; // 总配速
    private TextView speedView; // 总速度
    private TextView stepRateView; // 总心率/步频
    private TextView durationView; // 总时长
    private TextView firstLabelView; // 第一项指标的标题
    private TextView secondLabelView; // 第二项指标的标题
    private TextView thirdLabelView; // 第三项指标的标题
    private View stepRateItemView; // 步频项
    private View chartLayout; // 图表区域
    private View currentTypeView; // 心率配速速度项
    private View speedCountView; // 速度步频项
    private ChartView chartView; // 折线图
    private LinearLayout splitsLayout; // 每公里配速列表
    private View emptyView; // 无数据视图

    // 摇一摇页面的view
    View shakeView;
    /**
     * Created on first showShakeDialog and reused afterwards.
     */
    Dialog shakeDialog;


    /**
     * Both ids default to 0 when the intent extra is absent.
     */
    private long uid; // 跑步记录的用户id
    private long activityId; // 跑步记录的id

    /**
     * Draws the step curve into a new bitmap of its measured size, so the view must already be
     * laid out; Bitmap.createBitmap throws for a zero width or height.
     */
    private Bitmap captureStepCurve(boolean withBg) {
        LogUtil2.debug(TAG, "截图图片");

        // ARGB_4444 uses half the memory of ARGB_8888; getShareBitmap copies the result to
        // ARGB_8888 before drawing on it.
        Bitmap bitmap = Bitmap.createBitmap(stepCurveView.getMeasuredWidth(), stepCurveView.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        if (withBg) {
            stepCurveView.draw(canvas);
        } else {
            // Indexes are hidden only for this draw and shown again straight after, so the
            // on-screen view keeps its state.
            stepCurveView.setSteprateIndexesVisible(false);
            stepCurveView.draw(canvas);
            stepCurveView.setSteprateIndexesVisible(true);
        }
        LogUtil2.debug(TAG, "截取的图片字节大小= " + bitmap.getByteCount());

        return bitmap;
    }

    /**
     * Inflates against root only to get its layout params without attaching; the caller adds the
     * view with its own params.
     */
    private View createShakeItemView(int resId, int num, ViewGroup root) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.record_detail_lock_item, root, false);

        ((TextView) view.findViewById(R.id.record_detail_lock_item_num)).setText(String.format(Locale.getDefault(), "%d", num));

        ShakeIconUtils.setIcon((ImageView) view.findViewById(R.id.record_detail_lock_item_iv), resId);

        return view;
    }

    /**
     * index is the 1-based kilometre number, so index 3 shows "3km"; inflated with no parent, then
     * added by showSplits.
     */
    private View createSplitView(KmSplit data, int index) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.ten_km_item, null);

        ((TextView) view.findViewById(R.id.km_item_number)).setText(String.format(Locale.getDefault(), "%dkm", index));
        ((TextView) view.findViewById(R.id.km_item_time)).setText(data.getTime());
        ((TextView) view.findViewById(R.id.km_item_pace)).setText(data.getPace());

        return view;
    }

    /**
     * The first argument is clamped against and shown as distance. A negative time zeroes both
     * distance and time; otherwise each is capped at the record totals. For example, with duration
     * 3600 a computed time of 3672 is shown as 3600.
     */
    private void showOverview(float speed, float bemusedPace, float cyclicSpeed, int time, int stepRate) {
        if (time < 0) {
            speed = 0;
        } else if (speed > record.summary.distance) {
            speed = record.summary.distance;
        }
        if (time < 0) {
            time = 0;
        } else if (time > record.summary.duration) {
            time = record.summary.duration;
        }

        distanceView.setText(FormatUtils.formatDistance(speed)); // 距离
        paceView.setText(FormatUtils.formatPace(bemusedPace));
        speedView.setText(FormatUtils.formatSpeed(cyclicSpeed));
        durationView.setText(TimeUtils.formatDuration(time)); // 时长

        // The step-rate view is written only when step-rate data exists, since
        // setStepRateVisibility hides it otherwise.
        if (hasStepRateData()) {
            if (stepRate <= 0) {
                stepRateView.setText("--");
            } else {
                stepRateView.setText(String.format(Locale.getDefault(), "%d", stepRate));
            }
        }
    }

    /**
     * Shows or hides the step-rate value, its item and the third label together so the overview
     * row stays consistent.
     */
    private void setStepRateVisibility(int visibility) {
        stepRateView.setVisibility(visibility);
        stepRateItemView.setVisibility(visibility);
        thirdLabelView.setVisibility(visibility);
    }

    /**
     * The result is handled by RecordListener, which receives this fragment.
     */
    private void fetchRecord(long userId, long activityId) {
        FetchActivityRequest cbr = new FetchActivityRequest(activityId, userId);
        cbr.setListener(new RecordListener(this, TAG));
        sendRequest(cbr);
    }

    /**
     * Channel 0 is Weibo, 1 a WeChat session (scene 1), 2 the WeChat timeline (scene 0) and 3 QQ;
     * any other value does nothing. The analytics share codes differ from the channel index: 0
     * logs 3, 1 logs 1, 2 logs 2 and 3 logs 4.
     */
    private void shareTo(Bitmap bitmap, final int channel) {
        switch (channel) {
            case 0:
                // The title uses the signed-in user's nickname, not the record owner's.
                WeiboShare.share((BaseActivity) getActivity(), bitmap, String.format("%s-跑步打卡", MyApplication.getUser().nickname),
                        String.format(getString(R.string.stringSPWord1), FormatUtils.formatDistance(record.summary.distance), TimeUtils.formatDurationText(record.summary.duration)));
                Analytics.logShare((short) 3, 3);
                Analytics.onEvent(getActivity(), "Weibo");
                break;
            case 1:
                WechatShare.share((BaseActivity) getActivity(), bitmap, 1, String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.logShare((short) 3, 1);
                Analytics.onEvent(getActivity(), "Wechat_session");
                break;
            case 2:
                WechatShare.share((BaseActivity) getActivity(), bitmap, 0, String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.logShare((short) 3, 2);
                Analytics.onEvent(getActivity(), "Wechat_timeline");
                break;
            case 3:
                // QQ gets the start time formatted as month-day-hour-minute instead of a title.
                QQShare.share((BaseActivity) getActivity(), bitmap, TimeUtils.format(record.startTime, "MM-dd-HH-mm"));
                Analytics.logShare((short) 3, 4);
                Analytics.onEvent(getActivity(), "QQ");
                break;
        }
    }

    /**
     * A View can have only one parent, so the reused shake view is detached from any earlier
     * container before it is set as dialog content.
     */
    private void showShakeDialog(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (shakeDialog == null) {
            shakeDialog = new Dialog(getContext());
            // requestFeature has to run before content is set, which is why it happens at
            // creation, ahead of the first setContentView.
            shakeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            shakeDialog.setCancelable(true);
            shakeDialog.setCanceledOnTouchOutside(true);
        }
        shakeDialog.show();
        shakeDialog.setContentView(view);
    }

    /**
     * With null heart-rate data the chart is hidden and the empty view shown; otherwise the chart
     * is shown and this fragment receives its selections. The step curve and splits are set in
     * both cases.
     */
    private void onChartDataLoaded(ChartData heartRateData, float[] speeds, float[] stepRates, int maxStepRate, List<KmSplit> tenKmItemData) {
        if (hasStepRateData()) {
            // Stored before onValueCleared below, which shows it in the totals overview.
            this.overviewStepRate = maxStepRate;
        }

        if (heartRateData == null) {
            chartLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            chartView.setVisibility(View.GONE);
        } else {
            chartLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (hasStepRateData()) {
                currentTypeView.setVisibility(View.VISIBLE);
                speedCountView.setVisibility(View.VISIBLE);
            }
            chartView.setVisibility(View.VISIBLE);
            chartView.setAltitudeVisible(false);
            chartView.setStickResId(R.drawable.bg_common_chart_padding);
            chartView.setData(heartRateData);
            chartView.setValueSelector(this);
        }

        stepCurveView.setData(speeds, stepRates);

        // May show the empty view even when the chart is visible, if there are no splits.
        showSplits(tenKmItemData);

        // Fills the overview with the record totals, the same state as after a cleared selection.
        onValueCleared();

    }

    /**
     * The runnable is handed to ActivityDetailListener along with this fragment.
     */
    private void fetchActivityDetail(final Runnable updateUIRunnable) {
        ActivityDetailRequest activityDetailRequest = new ActivityDetailRequest(activityId);
        activityDetailRequest.setListener(new ActivityDetailListener(this, TAG, updateUIRunnable));
        sendRequest(activityDetailRequest);
    }

    /**
     * Old rows are removed only when new data exists; a null or empty list keeps any existing rows
     * and shows the empty view.
     */
    private void showSplits(List<KmSplit> data) {
        if (data != null && data.size() > 0) {
            splitsLayout.removeAllViews();
            for (int i = 0; i < data.size(); i++) {
                View view = createSplitView(data.get(i), i + 1);
                splitsLayout.addView(view, i);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    final void startStopRunningService(String runId) {
        // Passes an empty string as the second argument together with the current live id.
        StopRunningService.start(MyApplication.getInstance(), runId, "", livingId);
    }

    /**
     * 获取参数
     */
    private void readIntent() {
        // Missing extras give 0 for ids and false for the new-activity flag, so an intent without
        // "uid" compares 0 with the signed-in uid.
        Intent intent = getActivity().getIntent();
        this.uid = intent.getLongExtra("uid", 0L);
        this.activityId = intent.getLongExtra("activity_id", 0L);
        record = (ActivityRecord) intent.getSerializableExtra("record");
        // 是否是新增的跑步记录
        isNewActivity = intent.getBooleanExtra("is_new_activity", false);
        livingId = intent.getStringExtra("living_id");


        // Decides between showing the local profile and requesting another user's profile, and
        // whether a new record is captured.
        isSelf = this.uid == MyApplication.getUid();
    }

    /** 设置头像和昵称 */
    private void loadUserInfo() {
        // 自己的记录直接显示，否则请求用户信息
        if (this.isSelf) {
            // Uses the signed-in user's data directly, with no request.
            MyApplication.displayAvatar(MyApplication.getUser().avatarUrl, this.avatarView);
            String nick = MyApplication.getUser().nickname;
            this.nameView.setText(nick);
        } else {
            // The response is handled by UserInfoListener, which receives this fragment.
            UserInfoRequest ubr = new UserInfoRequest(this.uid, null);
            ubr.setListener(new UserInfoListener(this, TAG));
            sendRequest(ubr);
        }
    }

    /**
     * Sources are tried in order: the intent's record, then RecordCache by activity id, then a
     * network fetch by user and activity id.
     */
    private void loadRecord() {
        // 获取跑步记录
        if (record != null) {
            showRecord();
        } else {
            // 本地缓存的数据
            record = RecordCache.load(activityId);

            if (record != null) {
                showRecord();
            } else {
                fetchRecord(uid, activityId);
            }
        }
    }

    /**
     * 是否显示频率及频率数据
     */
    final boolean hasStepRateData() {
        // Needs record and record.detail to be non-null; calling it before a record is loaded
        // throws NullPointerException.
        return record.detail.stepRates != null && record.detail.stepRates.size() > 0;
    }

    final void showRecord() {
        // Menu taps are handled by MenuActionListener, which receives this fragment.
        titleBar.setMenuAction(2131623947, new MenuActionListener(this));

        titleBar.setTitle(TimeUtils.formatDate(record.startTime));

        distanceView.setText(FormatUtils.formatDistance(record.summary.distance));

        // Visibility is set from the record before chart data arrives, so the step-rate row never
        // flashes for records without step rates.
        setStepRateVisibility(hasStepRateData() ? View.VISIBLE : View.GONE);

        // Chart data is computed by ChartDataTask, which receives this fragment.
        new ChartDataTask(this).execute();

        // 新增的自己的记录：生成截图并异步保存
        if (this.isSelf && isNewActivity) {
            new SaveBitmapTask()
                    .execute(new Bitmap[]{getPublicCapture()}, new String[]{"capture_public.png"},
                            new CaptureSavedCallback(this));
        }
    }

    /**
     * Captures without step-rate indexes on first call only; later calls return the same bitmap.
     */
    private Bitmap getPublicCapture() {
        if (publicCapture == null) {
            publicCapture = captureStepCurve(false);
        }

        return publicCapture;
    }

    /**
     * The composite height is the curve height plus the overview height, e.g. a 1080x600 curve and
     * a 200-pixel overview give 1080x800. A date badge is drawn under a top-right icon, and the
     * overview is drawn below the curve.
     */
    final Bitmap getShareBitmap() {
        if (shareBitmap == null) {
            // copy with mutable true gives an ARGB_8888 bitmap that can be drawn as the
            // background.
            Bitmap bgBitmap = captureStepCurve(true).copy(Bitmap.Config.ARGB_8888, true);
            int bgBitmapWidth = bgBitmap.getWidth();
            int stepRateBarHeight = overviewView.getMeasuredHeight();
            shareBitmap = Bitmap.createBitmap(bgBitmapWidth, bgBitmap.getHeight() + stepRateBarHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shareBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.black));
            paint.setStrokeWidth(DensityUtils.dp2px(getActivity(), 1.5f));
            paint.setTextSize(DensityUtils.dp2px(getActivity(), 14));
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // These later values replace the 1.5dp stroke and 14dp text size set above, so the
            // date is drawn at 10dp.
            paint.setStrokeWidth(DensityUtils.dp2px(getActivity(), 1));
            paint.setTextSize(DensityUtils.dp2px(getActivity(), 10));
            canvas.drawBitmap(bgBitmap, 0, 0, paint);

            int margin = DensityUtils.dp2px(getActivity(), 6);
            Bitmap markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_run_steprate);
            // Right-aligns the icon with a 6dp margin, placed 12dp from the top.
            float markBitmapLeft = bgBitmapWidth - markBitmap.getWidth() - margin;
            float markBitmapTop = DensityUtils.dp2px(getActivity(), 12);
            canvas.drawBitmap(markBitmap, markBitmapLeft, markBitmapTop, paint);

            String dateString = TimeUtils.formatDate(record.startTime);
            // At density 3 with a 60-pixel icon and 30-pixel text, the baseline is 42 + 60 + 30 =
            // 132, so the badge runs from 102 to 136.
            float textBottom = DensityUtils.dp2px(getActivity(), 14) + markBitmap.getHeight() + paint.getTextSize();
            float textLeft = bgBitmapWidth - paint.measureText(dateString) - margin;
            float textPadding = 3.0f;
            RectF rectF = new RectF();
            rectF.left = textLeft - textPadding * 2;
            rectF.top = textBottom - paint.getTextSize();
            rectF.right = bgBitmapWidth - margin;
            rectF.bottom = textBottom + 4.0f;
            // The black rounded badge is drawn first, so the white text drawn next lies on top of
            // it.
            canvas.drawRoundRect(rectF, 4, 4, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawText(dateString, textLeft - textPadding, textBottom - textPadding + 1, paint);

            // A zero overview height is skipped because createBitmap throws for zero height; the
            // extra band is then left unpainted.
            if (stepRateBarHeight > 0) {
                Bitmap stepRateBarBitmap = Bitmap.createBitmap(bgBitmapWidth, stepRateBarHeight, Bitmap.Config.ARGB_8888);
                Canvas stepRateBarCanvas = new Canvas(stepRateBarBitmap);
                overviewView.draw(stepRateBarCanvas);
                canvas.drawBitmap(stepRateBarBitmap, 0, bgBitmap.getHeight(), paint);
            }
        }
        return shareBitmap;
    }

    /** 显示分享对话框 */
    final void showShareDialog() {
        ShareDialog dialog = new ShareDialog(getContext());
        // The chosen channel is handled by ShareChannelListener, which receives this fragment.
        dialog.setOnShareListener(new ShareChannelListener(this));
        dialog.show();
    }

    /**
     * 创建摇一摇界面并显示，没有直播id时先请求数据
     */
    private void showShake() {
        // Inflated once and reused across dialog openings.
        if (shakeView == null) {
            shakeView = LayoutInflater.from(getContext()).inflate(R.layout.shake_fragment, null);
        }

        if (TextUtils.isEmpty(livingId)) {
            // Without a live id, activity detail is fetched first and ShakeRunnable is given to
            // that request's listener.
            fetchActivityDetail(new ShakeRunnable(this));
        } else {
            showShakeDialog(shakeView);
        }
    }

    /**
     * Icons are rebuilt from scratch on each call so repeated calls do not duplicate them.
     */
    final void updateShakeView() {
        TextView receivedTextArea = (TextView) shakeView.findViewById(R.id.shake_received_textView);
        LinearLayout receivedImageArea = (LinearLayout) shakeView.findViewById(R.id.shake_received_image_layout);
        RoundedImageView userAvatarImageView = (RoundedImageView) shakeView.findViewById(R.id.shake_user_icon);
        ImageView levelImageView = (ImageView) shakeView.findViewById(R.id.shake_user_level);
        TextView userNameTextView = (TextView) shakeView.findViewById(R.id.shake_username_textView);

        // An empty list hides the icon row and level icon and leaves the text area as it is.
        if (shakeItems.isEmpty()) {
            receivedImageArea.setVisibility(View.GONE);
            levelImageView.setVisibility(View.GONE);
        } else {
            receivedTextArea.setVisibility(View.GONE);
            receivedImageArea.removeAllViews();

            for (ShakeItem data : shakeItems) {
                View item = createShakeItemView(data.type, data.count, receivedImageArea);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weight splits the row's spare width evenly among the icons.
                params.weight = 1;
                receivedImageArea.addView(item, params);
            }

            // Avatar, name and avatar click are set only when a shake user is known.
            if (shakeUser != null) {
                MyApplication.displayImage(shakeUser.avatarUrl, userAvatarImageView);
                userNameTextView.setText(UserUtils.getDisplayName(shakeUser));

                userAvatarImageView.setOnClickListener(new AvatarClickListener(this));
            }
        }
    }

    final void saveShareBitmap() {
        // The saved file is named from the record's start time.
        String chartDate = TimeUtils.format(record.startTime, "MM-dd-HH-mm");
        BitmapUtils.save((BaseActivity) getActivity(), getShareBitmap(), chartDate);
    }

    /** 返回按钮，MainActivity不存在时先启动它 */
    public void goBack() {
        // MainActivity is started first when its static instance is null, so finishing this screen
        // does not leave the app with nothing behind it.
        if (MainActivity.instance == null)
            startActivity(new Intent(getContext(), MainActivity.class));
        getActivity().finish();
    }

    @Override
    public void onValueSelected(float index, ChartValue datas) {
        firstLabelView.setText(R.string.runhistory_detailactivity_drawpicture_cardiac);
        secondLabelView.setText(R.string.record_detail_speed);
        if (hasStepRateData()) {
            thirdLabelView.setText(R.string.runhistory_detailactivity_drawpicture_pace);
        }

        // Casting to int truncates, e.g. 3600 × 0.3337 = 1201.3 gives 1201.
        int time = (int) (record.summary.duration * index);

        StepChartValue data = (StepChartValue) datas;
        showOverview(index * record.summary.distance, data.pace, data.speed, time, data.stepRate);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        stepCurveView = (StepCurveView) rootView.findViewById(R.id.record_detail_step_curve_view);

        // A tap on this view reaches onClick and opens the shake dialog.
        rootView.findViewById(R.id.record_detail_modular_overview).setOnClickListener(this);

        overviewView = rootView.findViewById(R.id.record_detail_step_modular_overview);
        avatarView = (ImageView) rootView.findViewById(R.id.record_detail_avatar);
        nameView = (TextView) rootView.findViewById(R.id.record_detail_name);
        distanceView = (TextView) rootView.findViewById(R.id.record_detail_overview_distance);
        paceView = (TextView) rootView.findViewById(R.id.record_detail_overview_pace);
        firstLabelView = (TextView) rootView.findViewById(R.id.record_detail_overview_index);
        speedView = (TextView) rootView.findViewById(R.id.record_detail_overview_speed);
        secondLabelView = (TextView) rootView.findViewById(R.id.record_detail_overview_index_value);
        stepRateView = (TextView) rootView.findViewById(R.id.record_detail_overview_index_value_data);
        thirdLabelView = (TextView) rootView.findViewById(R.id.record_detail_overview_pace_value);
        durationView = (TextView) rootView.findViewById(R.id.record_detail_overview_time);

        stepRateItemView = rootView.findViewById(R.id.record_detail_overview_option);

        chartView = (ChartView) rootView.findViewById(R.id.record_detail_chart);

        chartLayout = rootView.findViewById(R.id.record_detail_overview_current_runrecord_state);
        currentTypeView = rootView.findViewById(R.id.record_detail_overview_current_runrecord_type);
        speedCountView = rootView.findViewById(R.id.record_detail_overview_current_runrecord_speed_count);
        splitsLayout = (LinearLayout) rootView.findViewById(R.id.record_list_lock_container);
        emptyView = rootView.findViewById(R.id.runhistory_detailactivity_nonedata);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.record_detail_step_fragment;
    }

    @Override
    protected void initTitleBar() {
        // 设置返回按钮
        titleBar.setLeftViewAsBack(new BackClickListener(this));
    }

    @Override
    protected void initData() {
        readIntent();
        loadUserInfo();
        loadRecord();
    }

    @Override
    public void onValueCleared() {
        firstLabelView.setText(R.string.record_detail_overview_distance);
        secondLabelView.setText(R.string.record_detail_overview_pace);
        if (hasStepRateData()) {
            thirdLabelView.setText(R.string.record_detail_overview_speed);
        }

        int b = record.summary.duration;
        showOverview(record.summary.distance, record.summary.paceTotal / 1.0f / b, record.summary.distance / b, b, this.overviewStepRate);
    }

    @Override
    public void onClick(View v) {
        // Only the overview view is handled; other clicks are ignored.
        if (v.getId() == R.id.record_detail_modular_overview) {
            showShake();
        }
    }
}
