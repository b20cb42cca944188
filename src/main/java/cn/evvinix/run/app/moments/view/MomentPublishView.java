/*
 * Publishing-state callbacks layered on the moment list view: in progress, published, or failed,
 * the last two with token and type strings.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;

public interface MomentPublishView extends ViewActions, MomentListView {

    void showPublishing();

    void showPublished(long tid, String token, String result, String type, int status);

    void showPublishError(String info, String type, String token);
}
