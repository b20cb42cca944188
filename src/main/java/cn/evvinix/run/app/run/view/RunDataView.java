/*
 * Callbacks for a screen of live run messages: the record starts, one LiveMessageBean is added,
 * the whole list is replaced, or the share title and content change.
 */
package cn.evvinix.run.app.run.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.LiveMessageBean;

import java.util.List;

public interface RunDataView extends ViewActions {

    void onRecordStart();
    void addRecord(LiveMessageBean item);
    void updateShareInfo(String big, String content);
    void setRecords(List<LiveMessageBean> recordList);

    void getClassName();

}
