/*
 * Contract for the simple training summary: start a run from a Context and refresh on record
 * start, plus LifecycleListener hooks.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;

public interface TrainingSimpleSummaryPresenter extends LifecycleListener{

    void startRun(Context context);

    void onRecordStart();
}
