/*
 * Callbacks a view implements to show the loading, dialog, result and error states of moment
 * actions, plus all MomentListView callbacks.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;

public interface MomentActionView extends ViewActions, MomentListView {

    void refreshActions();

    void showActionResult(String info, int status);

    void showActionDialog(String progress, String bean, String info);

    void showActionLoading();

    void hideActionLoading();

    void showActionError();

    void showActionSuccess();
}
