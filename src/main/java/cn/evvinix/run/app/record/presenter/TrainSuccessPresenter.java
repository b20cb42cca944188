/*
 * Presenter contract adding one string-taking info entry to LifecycleListener.
 */
package cn.evvinix.run.app.record.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public abstract interface TrainSuccessPresenter extends LifecycleListener
{
  public abstract void showInfo(String string);
}
