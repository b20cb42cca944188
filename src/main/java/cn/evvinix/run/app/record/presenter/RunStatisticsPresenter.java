/*
 * Presenter contract adding one statistics-loading entry to LifecycleListener.
 */
package cn.evvinix.run.app.record.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public abstract interface RunStatisticsPresenter extends LifecycleListener
{
  public abstract void getRunStatistics2();
}
