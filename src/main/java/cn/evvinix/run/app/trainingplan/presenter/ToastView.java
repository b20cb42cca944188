/*
 * View callbacks for hiding a progress indicator and showing a message.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface ToastView  extends LifecycleListener {

    void hideProgress();
    void showToast(String msg);

}
