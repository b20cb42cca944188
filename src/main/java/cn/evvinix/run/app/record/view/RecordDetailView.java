/*
 * Contract through which the loaded ActivityDetailBean reaches the screen; RunDetailActivity
 * implements it.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.ActivityDetailBean;

public interface RecordDetailView extends ViewActions {

    void showRecordDetail(ActivityDetailBean record);
}
