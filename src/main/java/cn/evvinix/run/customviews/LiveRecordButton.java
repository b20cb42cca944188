/*
 * A hold-to-talk button that drives the shared AudioRecorder instance and a centered popup dialog
 * that shows the recording state. Touch events move recordState between states. A press from the
 * default state marks the button pressed and schedules a DelayedRecordStart runnable. Moves and
 * the release compare raw coordinates with the view's global visible rect to choose between
 * recording and cancelling. Release then stops or cancels the recorder. setRecordState is the
 * single place that changes the dialog's icon and hint, and it dismisses the dialog when the state
 * returns to default.
 */
package cn.evvinix.run.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.AudioRecorder;
import cn.evvinix.run.utils.FileNameUtils;
import cn.evvinix.run.utils.TimeFormatter;

import java.util.Date;

/**
 * "按住说话"按钮
 */
public class LiveRecordButton extends TextView {

    // 记录状态
    static final int STATE_DEFAULT = 0;

    static final int STATE_PRESSED = 1;

    static final int STATE_RECORDING = 2;

    static final int STATE_WANT_CANCEL = 3;

    static final int STATE_CANCELED = 4;

    static final int STATE_TOO_SHORT = 5;

    /**
     * Current gesture state, changed through setRecordState, which ignores a repeated value.
     */
    int recordState = STATE_DEFAULT;

    /**
     * Seven mic frames, indices 0 to 6; entering STATE_RECORDING resets the mic image to frame 0.
     */
    static int[] micIcons = {R.drawable.ic_recording_1, R.drawable.ic_recording_2,
            R.drawable.ic_recording_3, R.drawable.ic_recording_4,
            R.drawable.ic_recording_5, R.drawable.ic_recording_6,
            R.drawable.ic_recording_7};

    /**
     * May be null; here only onRecordCanceled is called, after a release outside the button or an
     * ACTION_CANCEL.
     */
    RecordListener recordListener;

    public LiveRecordButton(Context context) {
        super(context);
    }


    public LiveRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //******************************************************************************************************************
    // 录音

    private Handler handler;

    /**
     * The handler is created once and reused for every later recording. The file path is the audio
     * directory plus the formatted current time plus ".mp3". The recorder is started before the
     * dialog is shown.
     */
    final void startRecording() {
        if (handler == null) {
            handler = new RecordHandler(this);
        }
        String audioPath = FileNameUtils.getAudioDir().getAbsolutePath() + "/" + TimeFormatter.format(new Date()) + ".mp3";
        final AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder.start(audioPath, handler);
        showDialog();
    }

    /**
     * Stops the shared recorder instance; the dialog is not touched here.
     */
    private void finishRecording() {
        final AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder.stop();
    }

    /**
     * Discards the shared recorder's current recording; state and listener handling stay with the
     * caller.
     */
    private void cancelRecording() {
        final AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder.cancel();
    }


    /**
     * The dialog and its three views are created together in showDialog, so a non-null dialog
     * means the views are set too.
     */
    Dialog dialog;
    ImageView micView;
    private TextView hintView;
    private ImageView frameIcons;

    /**
     * Builds the dialog and looks up its views on the first call only; later calls just show it
     * again.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new Dialog(getContext(), R.style.RecordProgressDialogStyle);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_mic, null);
            dialog.setContentView(view);
            dialog.setOnDismissListener(new DismissListener(this));
            final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;

            frameIcons = (ImageView) view.findViewById(R.id.icon_frame);
            micView = (ImageView) view.findViewById(R.id.icon_mic);
            hintView = (TextView) view.findViewById(R.id.txt_hint);
        }
        dialog.show();
    }


    /**
     * Buzzes for 50 ms through the system vibrator service.
     */
    final void vibrate2() {
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50L);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Reused across events to avoid allocating, and refreshed from getGlobalVisibleRect on every
     * event.
     */
    private Rect mBoundingBox;

    /**
     * Returns true whenever the visible rect is non-empty. The exception is ACTION_DOWN outside
     * the default state, which returns false so the rest of that gesture is not delivered. A
     * button with no on-screen area ignores all touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBoundingBox == null) {
            mBoundingBox = new Rect();
        }
        boolean handled = false;
        getGlobalVisibleRect(mBoundingBox);
        LogUtil2.d("LiveRecordButton", "mBoundingBox = " + mBoundingBox);
        if (!mBoundingBox.isEmpty()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil2.d("LiveRecordButton", "ACTION_DOWN, Record_State = " + recordState);
                    if (recordState == STATE_DEFAULT) {
                        setRecordState(STATE_PRESSED);
                        getBackground().setAlpha(200);
                        // A 500 ms hold threshold: if the finger lifts at 300 ms, the state is
                        // still PRESSED and ACTION_UP just resets it to default.
                        postDelayed(new DelayedRecordStart(this), 500);
                        // Stops a scrolling parent from taking over the gesture while the button
                        // is held.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    LogUtil2.d("LiveRecordButton", "ACTION_MOVE, Record_State = " + recordState);
                    LogUtil2.d("LiveRecordButton", "mBoundingBox = " + mBoundingBox + ",getRawX=" + event.getRawX() +",getRawY=" + event.getRawY());
                    LogUtil2.d("LiveRecordButton", "rect contains rawxy = " + mBoundingBox.contains((int) event.getRawX(), (int) event.getRawY()));
                    LogUtil2.d("LiveRecordButton", "rect contains xy    = " + mBoundingBox.contains((int) event.getX(), (int) event.getY()));

                    // Dragging only toggles between recording and want-cancel after the state has
                    // moved past PRESSED.
                    if ((recordState != STATE_PRESSED) && (recordState != STATE_DEFAULT)) {
                        // For example, with a rect of (0,1700)-(1080,1900), a finger at rawY 1500
                        // gives WANT_CANCEL, and moving back inside gives RECORDING.
                        if (!mBoundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
                            setRecordState(STATE_WANT_CANCEL);
                        } else {
                            setRecordState(STATE_RECORDING);
                        }
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    LogUtil2.d("LiveRecordButton", "ACTION_UP, Record_State = " + recordState);
                    // Restores full opacity and the idle label on every release, whatever the
                    // state.
                    getBackground().setAlpha(255);
                    setText(getResources().getString(R.string.btn_start_record));

                    // A release before recording started goes back to default, which dismisses the
                    // dialog if it is showing.
                    if (recordState == STATE_PRESSED) {
                        setRecordState(STATE_DEFAULT);
                    } else if (recordState != STATE_DEFAULT) {
                        LogUtil2.d("LiveRecordButton", "mBoundingBox = " + mBoundingBox + ",getRawX=" + event.getRawX() +",getRawY=" + event.getRawY());
                        LogUtil2.d("LiveRecordButton", "rect contains rawxy = " + mBoundingBox.contains((int) event.getRawX(), (int) event.getRawY()));
                        LogUtil2.d("LiveRecordButton", "rect contains xy    = " + mBoundingBox.contains((int) event.getX(), (int) event.getY()));
                        // The release point decides the outcome: outside cancels and notifies the
                        // listener, inside stops the recorder and keeps the file.
                        if (!mBoundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
                            setRecordState(STATE_CANCELED);
                            cancelRecording();
                            if (recordListener != null) {
                                recordListener.onRecordCanceled();
                            }
                        } else {
                            setRecordState(STATE_RECORDING);
                            finishRecording();
                        }
                    }
                    // Gives the parent back its right to intercept once the gesture ends.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    LogUtil2.d("LiveRecordButton", "ACTION_OUTSIDE");
                    break;

                // The system took the gesture, so the recording is cancelled from any state, and a
                // DelayedReset is posted 200 ms later.
                case MotionEvent.ACTION_CANCEL:
                    LogUtil2.d("LiveRecordButton", "ACTION_CANCEL, Record_State = " + recordState);
                    getBackground().setAlpha(255);
                    setText(getResources().getString(R.string.btn_start_record));
                    setRecordState(STATE_CANCELED);
                    cancelRecording();
                    if (recordListener != null) {
                        recordListener.onRecordCanceled();
                    }
                    postDelayed(new DelayedReset(this), 200);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    LogUtil2.d("LiveRecordButton", "ACTION = " + event.getAction());
            }
            // Reached only by actions that did not return early.
            handled = true;
        }
        return handled;
    }


    public void setOnRecordListener(RecordListener listener) {
        this.recordListener = listener;
    }

    /**
     * Does nothing when the state is unchanged. The dialog is updated only if it exists, and
     * STATE_PRESSED has no display case.
     */
    void setRecordState(int state) {
        LogUtil2.d("LiveRecordButton", "setRecordState = " + state);
        if (recordState != state) {
            recordState = state;
            if (dialog != null) {
                switch (recordState) {
                    case STATE_WANT_CANCEL:
                    case STATE_CANCELED:
                        frameIcons.setVisibility(View.GONE);
                        micView.setImageResource(R.drawable.ic_live_startvoice_alert);
                        hintView.setText(getResources().getString(R.string.voice_cancel_hint));
                        hintView.setBackgroundResource(R.drawable.bg_reduce_recording);
                        break;

                    case STATE_RECORDING:
                        frameIcons.setVisibility(View.VISIBLE);
                        micView.setImageResource(micIcons[0]);
                        hintView.setText(getResources().getString(R.string.voice_recording_hint));
                        // Resource 0 clears the hint background set by the cancel states.
                        hintView.setBackgroundResource(0);
                        break;

                    case STATE_TOO_SHORT:
                        frameIcons.setVisibility(View.GONE);
                        micView.setImageResource(R.drawable.ic_live_startvoice_error);
                        hintView.setText(getResources().getString(R.string.voice_shorttime_hint));
                        hintView.setBackgroundResource(0);
                        break;

                    // Returning to default closes the dialog instead of restyling it.
                    case STATE_DEFAULT:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;
                }
            }
        }
    }

}
