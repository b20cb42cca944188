/*
 * Callback contract for reporting a point at an x position, and for a reset.
 */
package cn.evvinix.run.app.record.chart;

public interface ChartListener {
	void onPoint(float xPos, DataPoint point);
	void onReset();
}
