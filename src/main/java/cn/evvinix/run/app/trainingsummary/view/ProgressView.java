/*
 * Progress screen contract adding a record-start callback, messages, an error code, empty and
 * retry states, and getClassName.
 */
package cn.evvinix.run.app.trainingsummary.view;

import cn.evvinix.run.app.base.ViewActions;

public interface ProgressView extends ViewActions {

  public void onRecordStart();

  public void showMessage(String message);

  public void showError(int error);

  public void getClassName();

  public void showEmpty();

  public void showRetry();
}
