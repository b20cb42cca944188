/*
 * Declares a presenter contract that adds no members of its own beyond LifecycleListener.
 */
package cn.evvinix.run.app.run.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface RunningPresenterApi extends LifecycleListener {
}
