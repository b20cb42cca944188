/*
 * View contract for registering, removing and notifying RecordChartView.ChartData listeners, on
 * top of ViewActions.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.record.widget.RecordChartView;

public interface RecordChartListener extends ViewActions {

    void addChartListener(RecordChartView.ChartData listener);

    void removeChartListener(RecordChartView.ChartData listener);

    void notifyChartChanged(RecordChartView.ChartData listener);
}
