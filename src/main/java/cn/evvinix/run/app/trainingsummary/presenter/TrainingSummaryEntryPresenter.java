/*
 * Contract for the training summary entry: start a run from a Context and show the summary, plus
 * lifecycle hooks.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;

public interface TrainingSummaryEntryPresenter extends LifecycleListener {
    void startRun(Context context);

    void showSummary();
}
