/*
 * Named group of friends with an int id and a list of members, each member holding an int id and a
 * name; PlanState turns a group into a choice from its title and first member.
 */
package cn.evvinix.run.app.trainingplan.model;

import java.util.ArrayList;
import java.util.List;

public class FriendGroup {

    /**
     * Member values are fixed at construction; there are no setters.
     */
    public static class Member {
        private int id;
        private String name;

        public Member(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private int groupId;
    private String title;
    /**
     * Starts empty; setMembers replaces the list reference rather than copying entries.
     */
    private List<Member> members = new ArrayList<>();

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    public String getTitle() {
        return title;
    }

    public List<Member> getMembers() {
        return members;
    }

    /**
     * The copy keeps id and title but gets its own empty member list, not the original members.
     */
    public FriendGroup copy() {
        FriendGroup newItem = new FriendGroup();
        newItem.setGroupId(groupId);
        newItem.setTitle(title);
        return newItem;
    }
}
