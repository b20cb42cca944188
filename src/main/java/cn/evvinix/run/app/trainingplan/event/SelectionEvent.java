/*
 * Carries friends to add or remove; FriendsPresenter posts type 0 for additions and 1 for
 * removals.
 */
package cn.evvinix.run.app.trainingplan.event;

import cn.evvinix.run.app.trainingplan.model.Friend;

import java.util.List;

public class SelectionEvent {
    public List<Friend> items;
    public int type;

    public SelectionEvent(int type, List<Friend> items) {
        this.type = type;
        this.items = items;
    }
}
