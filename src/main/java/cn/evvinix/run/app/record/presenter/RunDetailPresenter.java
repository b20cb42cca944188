/*
 * Presenter contract for the run detail screen: it loads the record and exposes its current
 * activity id and start time.
 */
package cn.evvinix.run.app.record.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface RunDetailPresenter extends LifecycleListener {
    void loadDetail();
    long getActivityId();

    long getRecordTime();
}
