/*
 * Holds one chart's samples and whether the extra count series is drawn.
 */
package cn.evvinix.run.app.record.chart;

public class ChartData {
	public DataPoint[] points;
	public boolean hasExtra;
}
