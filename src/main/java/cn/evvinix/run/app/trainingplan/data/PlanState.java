/*
 * Holds the in-progress training plan and its friend choices in static fields shared by every
 * caller. Screens set distance, pace, target, class count and start time and fill the choice lists
 * from FriendGroups. getAllItems and getAllGroups merge the two sources of each kind into fresh
 * lists. reset empties the lists and clears class count and start time before a new plan.
 */
package cn.evvinix.run.app.trainingplan.data;

import cn.evvinix.run.app.trainingplan.model.FriendGroup;
import cn.evvinix.run.message.ChoiceBean;
import cn.evvinix.run.message.ExerciseFriendInfoBean;

import java.util.ArrayList;
import java.util.List;

public class PlanState {

    /**
     * Choices built from FriendGroups by setContactItems and setServerItems.
     */
    private static List<ChoiceBean> contactItems = new ArrayList<>();
    private static List<ChoiceBean> serverItems = new ArrayList<>();

    private static List<ExerciseFriendInfoBean> localGroups = new ArrayList<>();
    private static List<ExerciseFriendInfoBean> remoteGroups = new ArrayList<>();

    private static List<ChoiceBean> selectedItems = new ArrayList<>();

    private static float distance;
    private static float pace;
    private static int target;
    private static int classCount;
    private static long startTime;

    /**
     * distance, pace and target are not touched here and keep their last values.
     */
    public static void reset() {
        classCount = 0;
        contactItems.clear();
        serverItems.clear();
        // Clears whatever list was last passed to setSelectedItems, including the caller's own
        // list, since that reference is stored as is.
        selectedItems.clear();
        localGroups.clear();
        remoteGroups.clear();
        startTime = 0L;
    }

    public static void setDistance(float distance) {
        PlanState.distance = distance;
    }

    public static void setClassCount(int classCount) {
        PlanState.classCount = classCount;
    }

    public static void setStartTime(long startTime) {
        PlanState.startTime = startTime;
    }

    /**
     * Parses the text as an int; non-numeric text throws NumberFormatException and the old target
     * stays.
     */
    public static void setTarget(String target) {
        PlanState.target = Integer.parseInt(target);
    }

    public static void setSelectedItems(List<ChoiceBean> selectedItems) {
        PlanState.selectedItems = selectedItems;
    }

    public static List<ChoiceBean> getSelectedItems() {
        return selectedItems;
    }

    public static void setPace(float pace) {
        PlanState.pace = pace;
    }

    public static float getDistance() {
        return distance;
    }

    /**
     * Rebuilds serverItems with one ChoiceBean per group carrying only the first member's name and
     * id, so each group needs at least one member or get(0) throws.
     */
    public static void setServerItems(List<FriendGroup> hisItems) {

        serverItems.clear();

        for (FriendGroup item : hisItems) {

            FriendGroup.Member member = item.getMembers().get(0);

            ChoiceBean bean = new ChoiceBean(item.getTitle(),
                    new String[]{member.getName()},
                    1,
                    1,
                    new Integer[]{member.getId()});

            serverItems.add(bean);
        }
    }

    public static float getPace() {
        return pace;
    }

    public static int getTarget() {
        return target;
    }

    /**
     * Same conversion as setServerItems, written into contactItems.
     */
    public static void setContactItems(List<FriendGroup> myItems) {

        contactItems.clear();

        for (FriendGroup item : myItems) {

            FriendGroup.Member member = item.getMembers().get(0);

            ChoiceBean bean = new ChoiceBean(item.getTitle(),
                    new String[]{member.getName()},
                    1,
                    1,
                    new Integer[]{member.getId()});

            contactItems.add(bean);
        }
    }

    /**
     * Contact choices come before server choices; the result is a new list, so adding to or
     * removing from it does not change the stored lists.
     */
    public static List<ChoiceBean> getAllItems() {

        List<ChoiceBean> result = new ArrayList<>();
        result.addAll(contactItems);
        result.addAll(serverItems);

        return result;
    }

    /**
     * Local groups first, then remote ones, in a new list.
     */
    public static List<ExerciseFriendInfoBean> getAllGroups() {
        List<ExerciseFriendInfoBean> result = new ArrayList<>(localGroups);
        result.addAll(remoteGroups);
        return result;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static int getClassCount() {
        return classCount;
    }
}
