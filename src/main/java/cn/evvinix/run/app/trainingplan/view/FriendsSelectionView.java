/*
 * Callbacks for the friend picker: the friend list with preselected uids, and a map from index
 * letter to list position.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingplan.model.Friend;

import java.util.List;
import java.util.Map;

public interface FriendsSelectionView extends ViewActions {

  void showFriends(List<Friend> friends, List<Integer> initiallySelectedUidList);

  void setLetterIndex(Map<String, Integer> letterPositionsMap);
}
