/*
 * Hold-to-record button. Holding it for 500 ms starts recording to an mp3 file in the temp
 * directory through AudioUtil and shows a dialog. Releasing inside the button ends the recording
 * through stopRecording; releasing outside cancels it. recordState drives both the touch logic and
 * the dialog contents, and setRecordState moves it between the IRecordState values. AudioUtil
 * reports back with messages to RecordHandler, which runs a countdown late in a recording, maps
 * volume levels to icons, and on end or cancel notifies RecordListener and returns the state to
 * FINISH, which closes the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.io.File;
import java.util.Date;

public class RecordButton extends TextView {

    /**
     * Seven volume levels, indexed by the value RecordHandler computes from each volume message.
     */
    private static int[] VOLUME_ICONS = {R.drawable.rcd_amp1, R.drawable.rcd_amp2, R.drawable.rcd_amp3,
            R.drawable.rcd_amp4, R.drawable.rcd_amp5, R.drawable.rcd_amp6, R.drawable.rcd_amp7};

    /**
     * Reused rectangle in screen coordinates from getGlobalVisibleRect, so it is compared against
     * the raw event coordinates.
     */
    private Rect boundingBox;

    private Handler handler;

    private Dialog recordDialog;
    private ImageView voiceIcon;
    private ImageView volumeIcon;
    private TextView hintText;
    private TextView timeHintText;

    /**
     * Starts at FINISH, the only state in which a new press is accepted.
     */
    private int recordState = IRecordState.RECORD_STATE_FINISH;

    private RecordListener recordListener;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The handler is created once and reused, so AudioUtil's messages for every recording reach
     * the same RecordHandler. The file name comes from the current time.
     */
    private void startRecording() {
        if (this.handler == null) {
            this.handler = new RecordHandler();
        }
        final File tempDir = LocalFileUtil.getTempDir();
        String outputPath = tempDir.getAbsolutePath() + '/' + TimeHelper.formatTimestampKey(new Date()) + ".mp3";
        AudioUtil.getInstance().startRecording(outputPath, this.handler);
        this.showRecordDialog();
    }

    private void stopRecording() {
        AudioUtil.getInstance().pauseRecording();
    }

    /**
     * 取消录音
     */
    private void cancelRecording() {
        AudioUtil.getInstance().cancelRecording();
    }

    /**
     * The dialog is built once and reused. Its dismiss listener sets state 0 (FINISH), so closing
     * it any way lets the next press start.
     */
    private void showRecordDialog() {
        if (this.recordDialog == null) {
            this.recordDialog = new Dialog(getContext(), R.style.like_toast_dialog_style);
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.record_dialog, null);
            this.recordDialog.setContentView(dialogView);
            this.recordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setRecordState(0);
                }
            });
            this.recordDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            this.voiceIcon = (ImageView) dialogView.findViewById(R.id.record_dialog_iv_voice);
            this.volumeIcon = (ImageView) dialogView.findViewById(R.id.record_dialog_iv_volume);
            this.hintText = (TextView) dialogView.findViewById(R.id.record_dialog_tv_hint);
            this.timeHintText = (TextView) dialogView.findViewById(R.id.tv_time_hint);
        }
        this.recordDialog.show();
    }

    private void vibrate2() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Visibility is checked again on every event, and a button with no visible area refuses
        // the touch.
        if (boundingBox == null) boundingBox = new Rect();
        //检测一下大小先
        getGlobalVisibleRect(boundingBox);
        LogUtil2.debug("LiveRecordButton", "mBoundingBox = " + boundingBox);
        if (boundingBox.isEmpty()) {
            return false;
        }

        // Only a press made while a recording is already in progress returns false.
        boolean isTouched = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil2.debug("LiveRecordButton", "ACTION_DOWN, Record_State = " + recordState);
                // RECORD_STATE_FILE_WAITTING - 1 equals RECORD_STATE_FINISH (0), so a press is
                // accepted only when idle.
                if (this.recordState == IRecordState.RECORD_STATE_FILE_WAITTING - 1) {
                    this.setRecordState(IRecordState.RECORD_STATE_FILE_WAITTING);
                    this.getBackground().setAlpha(200);
                    // The 500 ms delay makes this a long press. If the finger lifts first,
                    // ACTION_UP sets FINISH and the check in run() skips the recording.
                    this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recordState == IRecordState.RECORD_STATE_FILE_WAITTING) {
                                startRecording();
                                setRecordState(IRecordState.RECORD_STATE_FILE_RECORDING);
                                vibrate2();
                                setText(getResources().getString(R.string.release));
                                if (recordListener != null) {
                                    recordListener.onRecordStart();
                                }
                            }
                        }
                    }, 500);
                    // Keeps parent scroll containers from taking over the gesture while the button
                    // is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    isTouched = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                LogUtil2.debug("LiveRecordButton", "ACTION_UP, Record_State = " + recordState);
                this.getBackground().setAlpha(255);
                setText(getResources().getString(R.string.touch));
                // Lifted during the 500 ms wait: nothing was recorded yet, so the state simply
                // returns to FINISH.
                if (this.recordState == IRecordState.RECORD_STATE_FILE_WAITTING) {
                    this.setRecordState(IRecordState.RECORD_STATE_FINISH);
                } else if (recordState != IRecordState.RECORD_STATE_FINISH) {
                    LogUtil2.debug("LiveRecordButton", "mBoundingBox = " + boundingBox +
                            ",getRawX=" + event.getRawX() + ",getRawY=" + event.getRawY());
                    LogUtil2.debug("LiveRecordButton", "rect contains rawxy = " + boundingBox.contains((int) event.getRawX(), (int) event.getRawY()));
                    LogUtil2.debug("LiveRecordButton", "rect contains xy    = " + boundingBox.contains((int) event.getX(), (int) event.getY()));
                    // Raw coordinates are screen based like boundingBox. Lifting outside the
                    // button cancels the recording; lifting inside ends it normally.
                    if (!boundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
                        this.setRecordState(IRecordState.RECORD_STATE_FILE_CANCEL);
                        this.cancelRecording();
                        if (recordListener != null) {
                            recordListener.onRecordCancel();
                        }
                    } else {
                        // The dialog goes back to the recording look, and the final state comes
                        // later from RecordHandler's messages.
                        this.setRecordState(IRecordState.RECORD_STATE_FILE_RECORDING);
                        this.stopRecording();
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtil2.debug("LiveRecordButton", "ACTION_CANCEL, Record_State = " + recordState);
                this.getBackground().setAlpha(255);
                setText(getResources().getString(R.string.touch));
                // The cancel look shows first. Then FINISH closes the dialog 200 ms later.
                this.setRecordState(IRecordState.RECORD_STATE_FILE_CANCEL);
                cancelRecording();
                if (recordListener != null) {
                    recordListener.onRecordCancel();
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRecordState(IRecordState.RECORD_STATE_FINISH);
                    }
                }, 200);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtil2.debug("LiveRecordButton", "ACTION_MOVE, Record_State = " + recordState);
                LogUtil2.debug("LiveRecordButton", "mBoundingBox = " + boundingBox +
                        ",getRawX=" + event.getRawX() + ",getRawY=" + event.getRawY());
                LogUtil2.debug("LiveRecordButton", "rect contains rawxy = " + boundingBox.contains((int) event.getRawX(), (int) event.getRawY()));
                LogUtil2.debug("LiveRecordButton", "rect contains xy    = " + boundingBox.contains((int) event.getX(), (int) event.getY()));
                // Moves are ignored before recording starts and after it has finished.
                if (this.recordState == IRecordState.RECORD_STATE_FILE_WAITTING ||
                        recordState == IRecordState.RECORD_STATE_FINISH) {
                    break;
                }
                // Dragging outside only shows the cancel hint; whether to cancel is decided at
                // ACTION_UP.
                if (!boundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
                    this.setRecordState(IRecordState.RECORD_STATE_FILE_CANCEL_MOVING);
                } else {
                    this.setRecordState(IRecordState.RECORD_STATE_FILE_RECORDING);
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
                LogUtil2.debug("LiveRecordButton", "ACTION_OUTSIDE");
                break;
            default:
                LogUtil2.debug("LiveRecordButton", "ACTION = " + event.getAction());
        }
        return isTouched;
    }

    /**
     * 设置录音回调
     */
    public void setOnRecordListener(RecordListener listener) {
        this.recordListener = listener;
    }

    /**
     * Setting the current state again does nothing. The field is updated before the dialog check,
     * so the state changes even before the dialog exists, but views are touched only once the
     * dialog is built. WAITTING and TOOSHORT_RECORDING change no views.
     */
    void setRecordState(int state) {
        LogUtil2.debug("LiveRecordButton", "setRecordState = " + state);
        if (this.recordState == state) {
            return;
        }
        this.recordState = state;
        if (this.recordDialog == null) {
            return;
        }
        switch (state) {
            case IRecordState.RECORD_STATE_FINISH:
                if (this.recordDialog.isShowing()) {
                    this.recordDialog.dismiss();
                }
                break;
            case IRecordState.RECORD_STATE_FILE_RECORDING:
                this.voiceIcon.setVisibility(View.VISIBLE);
                this.volumeIcon.setImageResource(VOLUME_ICONS[0]);
                this.hintText.setText(getResources().getString(R.string.slideToCancel));
                // Clearing the background removes the red shape left by the cancel states.
                this.hintText.setBackgroundResource(0);
                break;
            case IRecordState.RECORD_STATE_FILE_TOOSHORT:
                this.voiceIcon.setVisibility(View.GONE);
                this.volumeIcon.setImageResource(R.drawable.rcd_voice_too_short);
                this.hintText.setText(getResources().getString(R.string.recordTimeTooShort));
                this.hintText.setBackgroundResource(0);
                break;
            case IRecordState.RECORD_STATE_FILE_CANCEL_MOVING: //fall through
            case IRecordState.RECORD_STATE_FILE_CANCEL:
                this.voiceIcon.setVisibility(View.GONE);
                this.volumeIcon.setImageResource(R.drawable.rcd_cancel_icon);
                this.hintText.setText(getResources().getString(R.string.loosenToCancel));
                this.hintText.setBackgroundResource(R.drawable.shape_cornerect_rcd_red_bg);
                break;
            default:
                break;
        }
    }

    /**
     * A positive time shows the number in place of both icons. Zero or less ends the recording as
     * if the finger were lifted inside the button.
     */
    public void setRemainTime(int time) {
        LogUtil2.debug("LiveRecordButton", "remain time = " + time);
        if (time > 0) {
            timeHintText.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.INVISIBLE);
            volumeIcon.setVisibility(View.INVISIBLE);
            timeHintText.setText("" + time);
        } else {//录音倒计时时间到,录音自动结束一次
            this.setRecordState(IRecordState.RECORD_STATE_FILE_RECORDING);
            this.stopRecording();
        }
    }

    interface IRecordState {
        int RECORD_STATE_FINISH = 0;                  //< 录音结束
        int RECORD_STATE_FILE_WAITTING = 1;           //< 文件等待录音
        int RECORD_STATE_FILE_RECORDING = 2;          //< 录音中
        int RECORD_STATE_FILE_CANCEL_MOVING = 3;      //< 文件取消途中
        int RECORD_STATE_FILE_CANCEL = 4;             //< 文件取消录音
        int RECORD_STATE_FILE_TOOSHORT = 5;           //< 文件录音过短
        int RECORD_STATE_FILE_TOOSHORT_RECORDING = 6; //< 录音成功
    }

    public interface RecordListener {
        void onRecordStart();

        void onRecordFinish(String path, int duration);

        void onRecordCancel();
    }

    @SuppressLint("HandlerLeak")
    private class RecordHandler extends Handler {
        /**
         * Reset to 10 by each start message and shown then decremented by countdownTask.
         */
        private int countdown = 10;//< 倒计时时间

        /**
         * Each run shows countdown, decrements it and reposts itself one second later, so it shows
         * 10, 9, … 1 and then 0, which ends the recording. It keeps reposting until
         * removeCallbacksAndMessages clears the handler.
         */
        private Runnable countdownTask = new Runnable() {
            @Override
            public void run() {
                LogUtil2.debug("LiveRecordButton", "录音倒计时");
                setRemainTime(countdown--);
                postDelayed(this, 1000);//< 剩余10秒开始倒计时
            }
        };

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: { //< 录音开始
                    LogUtil2.debug("LiveRecordButton", "录音开始");
                    // The countdown task is posted 1 s after a 50 s delay, so 10 appears 51 s into
                    // the recording and 0 at 61 s.
                    countdown = 10;
                    //录音50秒后开始倒计时
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecordHandler.this.postDelayed(countdownTask, 1000);
                        }
                    }, 50000);
                    break;
                }
                case 1: { //< 录音结束
                    LogUtil2.debug("LiveRecordButton", "录音结束");
                    // Durations under 1000 ms are reported as onRecordFinish(null, 0). Longer ones
                    // pass the output path with the duration capped, so 61500 is reported as
                    // 60000.
                    int durationValue = (int) AudioUtil.getInstance().getRecordedDuration();
                    LogUtil2.debug("LiveRecordButton", "[recording duration] = " + durationValue);
                    if (durationValue >= 1000) { //< 时间小于1秒录音无效
                        RecordButton.this.setRecordState(IRecordState.RECORD_STATE_FILE_TOOSHORT_RECORDING);
                        if (recordListener != null) {
                            recordListener.onRecordFinish(AudioUtil.getInstance().getOutputPath(),
                                    Math.min(durationValue, 60000));
                        }
                    } else {
                        RecordButton.this.setRecordState(IRecordState.RECORD_STATE_FILE_TOOSHORT);
                        if (recordListener != null) {
                            recordListener.onRecordFinish(null, 0);
                        }
                    }
                    // Clearing every callback also drops the pending 50 s starter and the
                    // countdown task.
                    removeCallbacksAndMessages(null);//< 录音结束后stop倒计时计数
                    break;
                }
                case 9: //< 录音被取消
                    LogUtil2.debug("LiveRecordButton", "录音取消");
                    removeCallbacksAndMessages(null);//< 录音取消后stop倒计时
                    break;
                case 10: { //< 音量对象
                    if (recordDialog != null && recordDialog.isShowing() &&
                            recordState != IRecordState.RECORD_STATE_FILE_CANCEL_MOVING &&
                            recordState != IRecordState.RECORD_STATE_FILE_CANCEL &&
                            recordState != IRecordState.RECORD_STATE_FINISH) {
                        // The Double level in msg.obj becomes an index (level - 45) / 7, clamped
                        // to 0..6: 66.0 gives 3, 30.0 gives -2 and is clamped to 0, and 100.0
                        // gives 7 and is clamped to 6.
                        int value = (int) (((Double) msg.obj - 45) / 7);
                        if (value < 0) value = 0;
                        if (value > VOLUME_ICONS.length - 1) {
                            value = VOLUME_ICONS.length - 1;
                        }
                        volumeIcon.setImageResource(VOLUME_ICONS[value]);
                    }
                    break;
                }
                default: {
                    // Any other message code is reported as a finish with no file.
                    RecordButton.this.recordListener.onRecordFinish(null, 0);
                    break;
                }
            }
            //除录音开始和音量回调外，其余消息处理后状态改为finish
            if (msg.what != 0
                    && msg.what != 10) {
                //录音过短过短提示显示时间，再关闭弹窗并结束本次录音
                if (recordState == IRecordState.RECORD_STATE_FILE_TOOSHORT) {
                    // Applies to end, cancel and unknown messages, never to start or volume
                    // messages.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRecordState(IRecordState.RECORD_STATE_FINISH);
                        }
                    }, 300);
                } else {
                    // Otherwise the dialog closes at once, so a TOOSHORT_RECORDING state also
                    // becomes FINISH here.
                    setRecordState(IRecordState.RECORD_STATE_FINISH);
                }
            }
        }
    }
}
