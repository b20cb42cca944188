/*
 * View callback that receives a list of ActivityBestBean entries to display.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.ActivityBestBean;

import java.util.List;

public interface MomentRecommendView extends ViewActions {

    void showRecommendList(List<ActivityBestBean> list);
}
