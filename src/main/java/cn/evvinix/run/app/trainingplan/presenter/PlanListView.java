/*
 * Actions a friend-selection screen asks of its presenter: load from the server or contacts, and
 * add or remove chosen friends.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.model.Friend;

import java.util.List;

public interface PlanListView  extends LifecycleListener {

    void loadFromServer();
    void addFriends(List<Friend> item);
    void loadContacts();
    void removeFriends(List<Friend> items);
}
