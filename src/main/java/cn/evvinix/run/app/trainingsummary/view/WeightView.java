/*
 * Receives chart-ready weight records together with the start-minus-target weight gap and the
 * target weight.
 */
package cn.evvinix.run.app.trainingsummary.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.WeightInfoBean;

import java.util.List;

public interface WeightView extends ViewActions {

  /**
   * Called on the main thread by WeightSummaryPresenter after a merge and directly after an
   * EventBus weight event.
   */
  public void setWeightData(List<WeightInfoBean> weightData, float weightDifference,
      float targetWeight);
}
