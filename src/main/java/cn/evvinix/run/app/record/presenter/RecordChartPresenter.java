/*
 * Presenter contract for the record chart screen: the lifecycle callbacks plus loadCharts, which
 * starts building the charts.
 */
package cn.evvinix.run.app.record.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface RecordChartPresenter extends LifecycleListener {
    void loadCharts();
}
