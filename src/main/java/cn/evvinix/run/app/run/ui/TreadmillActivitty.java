/*
 * Counts steps for a treadmill session: initData clears and starts the shared StepDetectUtil
 * detector, and readDetectedSteps polls its step count onto the screen. The pause button toggles
 * between pausing the detector with polling cancelled and restarting both. Finish stops the
 * detector and polling and closes the screen, and onDestroy also cancels any polling still
 * running.
 */
package cn.evvinix.run.app.run.ui;

import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;
import rx.functions.Action1;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.StepDetectUtil;


import java.util.concurrent.TimeUnit;

public class TreadmillActivitty extends BaseActivity {
    private TextView stepsView;
    private Button pauseButton, finishButton;

    private boolean paused;
    private boolean finished;

    private Observable<Long> stepObservable;
    private Subscription stepSubscription;

    @Override
    protected int getLayoutId() {
        // Sets the window to fullscreen as a side effect of supplying the layout id.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.fragment_treadmill;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        stepsView = (TextView) findViewById(R.id.tv_steps);
        pauseButton = (Button) findViewById(R.id.btn_pause);
        finishButton = (Button) findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(TreadmillActivitty.this);
        pauseButton.setOnClickListener(TreadmillActivitty.this);
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        StepDetectUtil.getInstance().clearData();
        StepDetectUtil.getInstance().start();
        readDetectedSteps();
    }

    /**
     * Back does nothing until finished is true, so while a session runs it can only be left
     * through the finish button.
     */
    @Override
    public void onBackPressed() {
        if (finished) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_finish:
                finishRecord2();
                break;
            case R.id.btn_pause:
                if (paused) {
                    continueRecord2();
                } else {
                    pauseRecord2();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops detection, cancels polling if it is still active, then sets finished before closing.
     */
    private void finishRecord2() {
        LogUtil2.debug("TreadmillActivitty", "finishRecord() called with: ");
        StepDetectUtil.getInstance().stop();
        if (stepSubscription != null && !stepSubscription.isUnsubscribed()) {
            LogUtil2.debug("TreadmillActivitty", "isUnsubscribe");
            stepSubscription.unsubscribe();
        }
        finished = true;
        finish();

    }

    /**
     * Pauses the detector instead of stopping it and cancels polling; the button label switches to
     * the continue text.
     */
    private void pauseRecord2() {
        LogUtil2.debug("TreadmillActivitty", "pauseRecord() called with: ");
        paused = true;
        StepDetectUtil.getInstance().pause();
        pauseButton.setText("继续");
        if (stepSubscription != null && !stepSubscription.isUnsubscribed()) {
            LogUtil2.debug("TreadmillActivitty", "isUnsubscribe");
            stepSubscription.unsubscribe();
        }
    }

    /**
     * Restarts the detector and opens a new polling subscription, because pause cancelled the old
     * one.
     */
    private void continueRecord2() {
        LogUtil2.debug("TreadmillActivitty", "continueRecord() called with: ");
        paused = false;
        StepDetectUtil.getInstance().start();
        pauseButton.setText("暂停");
        readDetectedSteps();
    }

    private void readDetectedSteps() {
        LogUtil2.debug("TreadmillActivitty", "readDetectedSteps: ");
        // The first tick comes after 3 seconds, then one every 2 seconds; observeOn moves each
        // tick to the main thread so the TextView can be updated. The tick value is ignored and
        // each tick reads the detector's current total.
        stepObservable = Observable.interval(3L, 2L, TimeUnit.SECONDS);
        stepSubscription = stepObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aVoid) {
                stepsView.setText(StepDetectUtil.getInstance().getSelfSteps() + "");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels polling if finish or pause did not already.
        if (stepSubscription != null && !stepSubscription.isUnsubscribed()) {
            LogUtil2.debug("TreadmillActivitty", "isUnsubscribe");
            stepSubscription.unsubscribe();
        }
        stepObservable = null;
    }
}
