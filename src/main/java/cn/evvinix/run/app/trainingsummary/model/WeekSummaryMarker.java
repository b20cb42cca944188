/*
 * Declares an empty class with no fields or methods of its own.
 */
package cn.evvinix.run.app.trainingsummary.model;

public class WeekSummaryMarker {
}
