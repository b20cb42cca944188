/*
 * Declares no members of its own; implementers only take on LifecycleListener.
 */
package cn.evvinix.run.app.run.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface RunningPresenter extends LifecycleListener {
}
