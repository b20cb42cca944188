/*
 * Receives the training history grouped as FriendGroup headers, and a call to hide loading.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;

import java.util.List;

public interface TrainingHistoryView extends ViewActions {

  void showHistory(List<FriendGroup> headers);

  void hideLoading();
}
