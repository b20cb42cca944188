/*
 * View contract for showing a run's track as a single point by time, as RunSegment points, or as
 * RecordMeta segments with a mode and a selected id.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.app.record.model.RunSegment;

import java.util.List;

public interface RecordTrackView extends ViewActions {

    void showTrackPoint(long time);

    void showTrackPoints(List<RunSegment> segments);

    void showTrackSegments(List<RecordMeta> segments, long mode, long selectedId);

    void setTrackStart(long startTime);

    void setTrackEnd(long endTime);
}
