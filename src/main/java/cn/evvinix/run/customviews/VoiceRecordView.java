/*
 * Hold-to-talk voice recorder button. On a press, recording starts after 100 ms and a floating
 * dialog shows the volume and hints. Dragging the finger outside the view's on-screen bounds
 * switches to a cancel hint. Lifting inside ends the recording, and lifting outside cancels it.
 * AudioUtil sends its progress to RecordHandler as messages. The handler updates the volume icon,
 * runs a final countdown, and reports the file path and duration to OnRecordListener. The touch
 * handling, the handler and setRecordState all share recordState, which also drives what the
 * dialog shows.
 */
package cn.evvinix.run.customviews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.Date;

/**
 * 录音控件
 */
public class VoiceRecordView extends FrameLayout {
    private OnRecordListener recordListener;
    private Rect boundingBox;
    /**
     * Seven volume levels. The handler picks one by index 0 to 6, and the RECORD state resets the
     * icon to index 0.
     */
    private static int amplitudeIcons[] = {R.drawable.rcd_amp1, R.drawable.rcd_amp2,
            R.drawable.rcd_amp3, R.drawable.rcd_amp4,
            R.drawable.rcd_amp5, R.drawable.rcd_amp6, R.drawable.rcd_amp7};
    private Handler handler;
    private Dialog recordDialog;
    private ImageView voiceIcon, volumeIcon;
    private TextView hintText, remainTimeText;
    /**
     * Must hold one of the IDLE to FINISH constants below. The raw 0 written elsewhere means IDLE.
     */
    private int recordState = 0; // 0 - 空闲状态; 1 - 录音准备状态（已按下）; 2 - 正在录音状态; 3 - cancel提示状态, 4 - 取消录音, 5 - 录音时间太短, 6 - 录音完成
    // 录音消息类型
    private static final int REC_NOTIFY_STARTED = 0;
    /**
     * These values are matched against msg.what in RecordHandler. Any other value falls into its
     * default branch and is reported as a failed recording.
     */
    private static final int REC_NOTIFY_FINISHED = 1;
    private static final int REC_NOTIFY_CANCELLED = 9;
    private static final int REC_NOTIFY_AMPLITUDE_CHANGED = 10;
    private static final int IDLE   = 0;
    private static final int READY  = 1; // 已按下
    private static final int RECORD = 2;
    private static final int CANCEL_TIP = 3;
    private static final int FORCE_CANCEL = 4;
    private static final int TOO_SHORT = 5;
    private static final int FINISH = 6;

    public VoiceRecordView(Context context) {
        super(context);
    }

    public VoiceRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The handler is created once and reused until the view is detached, and it is passed to
     * AudioUtil so that recording events come back on it. Each recording gets a new timestamped
     * .mp3 file in the temp directory.
     */
    private void startRecording() {
        if (handler == null) {
            handler = new RecordHandler();
        }
        String tmpFileName = LocalFileUtil.getTempDir().getAbsolutePath() + '/'
            + TimeHelper.formatTimestampKey(new Date()) + ".mp3";
        AudioUtil.getInstance().startRecording(tmpFileName, handler);
        showRecordDialog();
    }

    /**
     * Used both when the finger is lifted inside the view and when the countdown reaches zero. The
     * result is reported from the handler's REC_NOTIFY_FINISHED branch, not from here.
     */
    private void stopRecording() {
        AudioUtil.getInstance().pauseRecording();
    }

    private void cancelRecording() {
        AudioUtil.getInstance().cancelRecording();
    }

    /**
     * The dialog and its views are built once and then reused. Until this first runs,
     * setRecordState changes no UI and setRemainTime has no views to use.
     */
    private void showRecordDialog()
    {
        if (recordDialog == null) {
            recordDialog = new Dialog(getContext(), R.style.like_toast_dialog_style);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.record_dialog, null);
            recordDialog.setContentView(view);

            // Sending every dismissal, whatever its cause, back to IDLE means the next press can
            // start a recording.
            recordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setRecordState(IDLE);
                }
            });

            // 获取对话框的窗体
            Window dialogWindow = recordDialog.getWindow();
            // 获取窗口的参数
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // 设置窗口的参数

            lp.gravity = Gravity.CENTER;
            voiceIcon = (ImageView)view.findViewById(R.id.record_dialog_iv_voice);
            volumeIcon = (ImageView)view.findViewById(R.id.record_dialog_iv_volume);
            hintText = (TextView)view.findViewById(R.id.record_dialog_tv_hint);
            remainTimeText = (TextView)view.findViewById(R.id.tv_time_hint);
        }
        recordDialog.show();
    }

    /**
     * A 50 ms vibration that tells the user recording has started.
     */
    private void vibrate3() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the handler's pending messages and countdown stops them from running after the
        // view leaves the window. Clearing the field makes the next recording create a new
        // handler, whose countdown starts again at 10.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private class RecordHandler extends Handler {
        /**
         * Number shown at the next countdown tick. It lives on this handler instance and is not
         * reset between recordings.
         */
        private int countdown = 10;

        /**
         * Shows the current number, decrements it, and posts itself again every second. Timing: 50
         * s after the start, the first tick is posted 1 s later, so the display shows 10 at 51 s
         * and 1 at 60 s. At 61 s, setRemainTime(0) stops the recording. The task keeps reposting
         * until removeCallbacksAndMessages clears it.
         */
        private Runnable countdownTask = new Runnable() {
            @Override
            public void run() {
                LogUtil2.debug("VoiceRecordView", "录音倒计时");
                setRemainTime(countdown--);
                postDelayed(countdownTask, 1000);
            }
        };

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REC_NOTIFY_STARTED:
                    LogUtil2.debug("VoiceRecordView", "录音开始");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postDelayed(countdownTask, 1000);
                        }
                    }, 50 * 1000);
                    break;
                case REC_NOTIFY_AMPLITUDE_CHANGED:
                    if ((recordDialog != null) && recordDialog.isShowing()
                            && (recordState != CANCEL_TIP) && (recordState != FORCE_CANCEL) && recordState != 0) {  // 空闲状态下防止弹框，也不显示音频图标
                        // msg.obj must be a Double. The value is mapped in steps of 7 above 45 and
                        // clamped to 0 to 6. For example, 66 gives 21 / 7 = 3, which shows
                        // rcd_amp4. Anything at or below 51 gives 0.
                        int value = (int) ((((Double) msg.obj) - 45) / 7);
                        if (value < 0) value = 0;
                        if (value > 6) value = 6;
                        volumeIcon.setImageResource(amplitudeIcons[value]);
                    }
                    break;
                case REC_NOTIFY_FINISHED:
                    LogUtil2.debug("VoiceRecordView", "录音结束");
                    int duration = (int) AudioUtil.getInstance().getRecordedDuration();
                    LogUtil2.debug("VoiceRecordView", "[recording duration] = " + duration);
                    // Recordings under one second count as too short and are reported as (null,
                    // 0). Longer ones report their path, with the duration capped at 60000 ms to
                    // match the countdown limit.
                    if (duration >= 1000) {
                        setRecordState(FINISH);
                        if (recordListener != null) {
                            recordListener.onRecordFinish(AudioUtil.getInstance().getOutputPath(), Math.min(duration, 60000));
                        }
                    } else {
                        setRecordState(TOO_SHORT);
                        if (recordListener != null) {
                            recordListener.onRecordFinish(null, 0);
                        }
                    }
                    // Clears the pending 50-second starter and the countdown, so neither fires
                    // after the recording has ended.
                    removeCallbacksAndMessages(null);
                    break;
                case REC_NOTIFY_CANCELLED:
                    LogUtil2.debug("VoiceRecordView", "录音取消");
                    removeCallbacksAndMessages(null);
                    break;
                default:
                    if (recordListener != null) {
                        recordListener.onRecordFinish(null, 0);
                    }
                    break;
            }
            // Any end-of-recording message returns the view to IDLE, which dismisses the dialog.
            // TOO_SHORT waits 300 ms first so its hint can be seen. That delayed post is made
            // after the removal in the FINISHED branch, so it survives.
            if ((msg.what != REC_NOTIFY_STARTED)
                    && (msg.what != REC_NOTIFY_AMPLITUDE_CHANGED)) {
                if (recordState == TOO_SHORT) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRecordState(0);
                        }
                    }, 300);
                } else {
                    setRecordState(0);
                }
            }
        }
    }

    /**
     * 判断手指位置（检测有效区域）
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (boundingBox == null) { // 检测有效区域
            boundingBox = new Rect();
        }
        // The global visible rect is in screen coordinates, which is why it is compared below with
        // getRawX/getRawY rather than getX/getY. It is read again on every event because the view
        // may have moved. An empty rect means the view is not visible, so the touch is ignored.
        getGlobalVisibleRect(boundingBox);
        LogUtil2.debug("VoiceRecordView", "mBoundingBox = " + boundingBox);
        if (boundingBox.isEmpty()) {
            return false;
        }

        // getX(int pointerIndex) - 返回的是当前控件坐标系的横坐标;
        // getRawX(int pointerIndex) - 返回的是屏幕坐标系的横坐标

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil2.debug("VoiceRecordView", "ACTION_DOWN, Record_State = " + recordState);
                // A press is accepted only from IDLE. Recording begins 100 ms later, and only if
                // the state is still READY, so a tap lifted within 100 ms never starts a
                // recording.
                if (recordState == IDLE) {
                    setRecordState(READY);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recordState == READY) {
                                startRecording();
                                setRecordState(RECORD);
                                vibrate3();
                                if (recordListener != null) {
                                    recordListener.onRecordStart();
                                }
                            }
                        }
                    }, 100);
                    // Stops a scrolling parent from taking the drag that slides outside to cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    // Returning false turns down this gesture, so its later events are not
                    // delivered here.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtil2.debug("VoiceRecordView", "ACTION_MOVE, Record_State = " + recordState);
                LogUtil2.debug("VoiceRecordView", "mBoundingBox = " + boundingBox + ",getRawX="+event.getRawX() + ",getRawY="+event.getRawY());
                LogUtil2.debug("VoiceRecordView", "rect contains rawxy = " + boundingBox.contains((int)event.getRawX(), (int)event.getRawY()));
                LogUtil2.debug("VoiceRecordView", "rect contains xy    = " + boundingBox.contains((int)event.getX(), (int)event.getY()));
                // Movement is ignored until recording has actually started. After that, leaving
                // the bounds shows the cancel hint and coming back restores it.
                if ((recordState == IDLE) || (recordState == READY)) // 空闲状态下防止弹框
                    break;
                // 检测 有效区域
                if (!boundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
                    setRecordState(CANCEL_TIP);
                } else {
                    setRecordState(RECORD);
                }
                break;
            case MotionEvent.ACTION_UP:
                LogUtil2.debug("VoiceRecordView", "ACTION_UP, Record_State = " + recordState);
                // A READY state on release means the delayed start has not run yet. Going back to
                // IDLE makes that start skip itself.
                if (recordState == READY) {
                    setRecordState(IDLE);
                } else if (recordState != IDLE){
                    LogUtil2.debug("VoiceRecordView", "mBoundingBox = " + boundingBox + ",getRawX="+event.getRawX() + ",getRawY="+event.getRawY());
                    LogUtil2.debug("VoiceRecordView", "rect contains rawxy = " + boundingBox.contains((int)event.getRawX(), (int)event.getRawY()));
                    LogUtil2.debug("VoiceRecordView", "rect contains xy    = " + boundingBox.contains((int)event.getX(), (int)event.getY()));
                    // 检测 有效区域
                    if (!boundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
                        setRecordState(FORCE_CANCEL);
                        cancelRecording();
                        if (recordListener != null) {
                            recordListener.onRecordCancel();
                        }
                    } else {
                        setRecordState(RECORD);
                        stopRecording();
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtil2.debug("VoiceRecordView", "ACTION_CANCEL, Record_State = " + recordState);
                // getBackground must not be null here.
                getBackground().setAlpha(255);
                // A gesture taken away by the system is treated as a cancel. The state returns to
                // idle 200 ms later, through a post on the view rather than on the handler.
                setRecordState(FORCE_CANCEL);
                cancelRecording();
                if (recordListener != null) {
                    recordListener.onRecordCancel();
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRecordState(0);
                    }
                }, 200);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                LogUtil2.debug("VoiceRecordView", "ACTION_OUTSIDE");
                break;
            default:
                LogUtil2.debug("VoiceRecordView", "ACTION = " + event.getAction());
                break;
        }
        return true;
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.recordListener = onRecordListener;
    }

    /**
     * Setting the current state again does nothing. The state is stored even before the dialog
     * exists, but the UI changes only once the dialog has been built. READY and FINISH change no
     * views, and IDLE dismisses the dialog.
     */
    void setRecordState(int state) {
        LogUtil2.debug("VoiceRecordView", "setRecordState = " + state);
        if (recordState == state) {
            return;
        }
        recordState = state;

        if (recordDialog == null) {
            return;
        }
        switch (state) {
            case IDLE:
                // 关闭窗口
                if (recordDialog.isShowing()) {
                    recordDialog.dismiss();
                }
                break;
            case RECORD:
                voiceIcon.setVisibility(VISIBLE);
                volumeIcon.setImageResource(amplitudeIcons[0]);
                hintText.setText(getResources().getString(R.string.slideToCancel));
                hintText.setBackgroundResource(0);
                break;
            case CANCEL_TIP:
            case FORCE_CANCEL:
                voiceIcon.setVisibility(GONE);
                volumeIcon.setImageResource(R.drawable.rcd_cancel_icon);
                hintText.setText(getResources().getString(R.string.loosenToCancel));
                hintText.setBackgroundResource(R.drawable.shape_cornerect_rcd_red_bg);
                break;
            case TOO_SHORT:
                voiceIcon.setVisibility(GONE);
                volumeIcon.setImageResource(R.drawable.rcd_voice_too_short);
                hintText.setText(getResources().getString(R.string.recordTimeTooShort));
                hintText.setBackgroundResource(0);
                break;
        }
    }

    /**
     * A positive value replaces both icons with the number of seconds left. Zero or less ends the
     * recording the same way as releasing inside the view. The dialog must have been built first,
     * because remainTimeText comes from it.
     */
    public void setRemainTime(int time) {
        LogUtil2.debug("VoiceRecordView", "remain time = " + time);
        if (time > 0) {
            remainTimeText.setVisibility(VISIBLE);
            volumeIcon.setVisibility(INVISIBLE);
            voiceIcon.setVisibility(INVISIBLE);
            remainTimeText.setText("" + time);
        } else {
            setRecordState(RECORD);
            stopRecording();
        }
    }

    /**
     * onRecordFinish also receives (null, 0) when a recording is too short or ends with an unknown
     * message. onRecordCancel is called when the finger is released outside the view or the
     * gesture is cancelled.
     */
    public static interface OnRecordListener {
        public void onRecordStart();
        public void onRecordFinish(String filePath, int duration);
        public void onRecordCancel();
    }
}
