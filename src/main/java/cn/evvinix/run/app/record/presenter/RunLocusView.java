/*
 * Declares a view contract, extending LifecycleListener, for showing a run's start time, a
 * RecordSummary, loading state and its metrics, map and statistics panels.
 */
package cn.evvinix.run.app.record.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.record.model.RecordSummary;

public abstract interface RunLocusView extends LifecycleListener
{
  public abstract void showDuration(long startTime);

  public abstract void showLocusData(RecordSummary summary);

  public abstract void hideLoading();

  public abstract void showRunMetrics();

  public abstract void showMap();

  public abstract void showStatistics();
}
