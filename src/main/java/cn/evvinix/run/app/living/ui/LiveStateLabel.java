/*
 * Text label that appears for signal-warning, run-pause and run-end states, blinking by looping
 * its alpha, and hides while the run is running or not yet started. setLiveState picks the
 * visibility, blink and text from the state. stopAnimation drops the animator for good; afterwards
 * the label still shows and hides but no longer blinks.
 */
package cn.evvinix.run.app.living.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.evvinix.run.utils.LogUtil2;

public class LiveStateLabel extends TextView {
    private ValueAnimator alphaAnimator;

    public LiveStateLabel(Context context) {
        super(context);
        initAnimator();
    }

    public LiveStateLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    private void initAnimator() {
        this.alphaAnimator = new ValueAnimator();
        // One cycle fades in and then out over 3000 ms, so the label peaks at full opacity 1.5 s
        // in and restarts from invisible.
        this.alphaAnimator.setFloatValues(0.0f, 1.0f, 0.0f);
        this.alphaAnimator.setDuration(3000);
        this.alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        this.alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float floatValue = (Float) animator.getAnimatedValue();
                LiveStateLabel.this.setAlpha(floatValue);
            }
        });
    }

    public void stopAnimation() {
        if (this.alphaAnimator != null) {
            this.alphaAnimator.cancel();
            // Nulling the field makes every later setLiveState skip the blink, since each use
            // checks for null.
            this.alphaAnimator = null;
        }
    }

    public void setLiveState(LivingActivity.SignalState state) {
        LogUtil2.debug("LiveStateLabel", "setLiveState = "+state.name()) ;
        if (state == LivingActivity.SignalState.RUNNING || state == LivingActivity.SignalState.UN_START) {
            // This acts only while the label is showing, so repeated running states do no work.
            if(getVisibility()!=GONE){
                this.setVisibility(GONE);
                if (this.alphaAnimator != null)
                    if (alphaAnimator.isRunning()) {
                        this.alphaAnimator.cancel();
                    }
            }
        } else {
            LogUtil2.debug("LiveStateLabel","setLiveState.1");
            this.setVisibility(VISIBLE);
            if (this.alphaAnimator != null)
                if (!alphaAnimator.isRunning() || !alphaAnimator.isStarted()) {
                    alphaAnimator.start();
                }

            // Each warning state gets its own fixed text; a state not matched here keeps whatever
            // text was shown before.
            if (state == LivingActivity.SignalState.WEAK_SIGNAL) {
                this.setText("前方信号差");
            } else if (state == LivingActivity.SignalState.NO_SIGNAL) {
                this.setText("前方无信号");
            }else if(state==LivingActivity.SignalState.RUN_PAUSE){
                this.setText("跑步暂停");
            }else if(state==LivingActivity.SignalState.RUN_END){
                this.setText("跑步结束");
                LogUtil2.debug("LiveStateLabel","setLiveState.跑步结束");
            }
        }
    }
}
