/*
 * View contract for a record list screen. Through it the range, summary, page index and selection
 * state are pushed, and laps are either shown or appended.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.record.model.RecordSplits;
import cn.evvinix.run.app.record.model.RecordSummary;

import java.util.List;

public interface RecordListView extends ViewActions {

    void showRecordRange(long from, long to);

    void showRecordSummary(RecordSplits recordSplits);

    /**
     * showLaps is the call that sets the lap list; appendLaps below adds to what is already
     * listed.
     */
    void showLaps(List<RecordSummary> laps);

    void onVisibilityChanged(boolean isVisible);

    void showPageIndex(int page);

    void appendLaps(List<RecordSummary> laps);

    void setEmptyState(boolean isEmpty);

    void setRecordSelected(long timeFrom, boolean isSelected);
}
