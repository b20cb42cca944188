/*
 * Add-weight screen contract; AddWeightFragment answers onRecordStart by finishing its host
 * activity.
 */
package cn.evvinix.run.app.trainingsummary.view;

import cn.evvinix.run.app.base.ViewActions;

public interface AddWeightView extends ViewActions {

  public void onRecordStart();
}
