/*
 * Presenter contract adding a single segment-loading entry to LifecycleListener.
 */
package cn.evvinix.run.app.record.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public abstract interface RunSegmentsPresenter extends LifecycleListener
{
  public abstract void loadRunSegments();
}
