/*
 * Declares a lifecycle-aware presenter that loads a list of friend groups and stores one back.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;

import java.util.List;

public interface HistoryPresenter extends LifecycleListener {
    void saveHistory(List<FriendGroup> historyItems);

    void loadHistory();
}
