/*
 * Marker interface for the run summary presenter, adding nothing to LifecycleListener.
 */
package cn.evvinix.run.app.run.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface RunSummaryPresenter extends LifecycleListener {
}
