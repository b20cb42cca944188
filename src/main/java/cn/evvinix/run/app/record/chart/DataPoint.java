/*
 * One chart sample with a count and two float values, each plottable as its own curve.
 */
package cn.evvinix.run.app.record.chart;

public class DataPoint {
	public int count;
	public float primaryValue;
	public float secondaryValue;
}
