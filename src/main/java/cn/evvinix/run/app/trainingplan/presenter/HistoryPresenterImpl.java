package cn.evvinix.run.app.trainingplan.presenter;

import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;
import cn.evvinix.run.app.trainingplan.view.TrainingHistoryView;
import cn.evvinix.run.message.ChoiceBean;

import d.e_2;
import d.f_2;
import d.h.b_2;

import java.util.ArrayList;
import java.util.List;

public class HistoryPresenterImpl extends BasePresenter<TrainingHistoryView> implements HistoryPresenter {

    private String requestTag;

    /**
     * Each load's subscription is added here, and onDestroy2 acts on this holder.
     */
    private b_2 subscriptions;

    public HistoryPresenterImpl(TrainingHistoryView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
        this.subscriptions = new b_2();
    }


    @Override
    public void loadHistory() {
        // buildGroups runs inside the subscribe body, and its result goes to view.showHistory.
        f_2 subscription = d.a_2.a(new d.a_2.a_3<List<FriendGroup>>() {
            @Override
            public void a(e_2<? super List<FriendGroup>> subscriber) {
                subscriber.a(buildGroups());
                subscriber.b();
            }
        }).a(d.a.b.a_2.a()).b(
                d.g.d_2.a()
        ).a(new d.c.b_2<List<FriendGroup>>() {
            @Override
            public void a(List<FriendGroup> historyItems) {
                view.showHistory(historyItems);
            }
        });

        subscriptions.a(subscription);
    }

    private List<FriendGroup> buildGroups() {
        List<ChoiceBean> selected = PlanState.getSelectedItems();
        // Uses the selected items at indices 2 and 3, so the list needs at least four entries or
        // subList throws IndexOutOfBoundsException.
        List<ChoiceBean> history = selected.subList(2, 4);
        List<FriendGroup> result = new ArrayList<FriendGroup>();
        for (int i = 0; i < history.size(); ++i) {
            ChoiceBean item = history.get(i);
            FriendGroup group = new FriendGroup();
            // Group ids are 0 and 1 and count within this sublist, not the original indices 2 and
            // 3.
            group.setGroupId(i);
            group.setTitle(item.topic);
            List<FriendGroup.Member> members = new ArrayList<FriendGroup.Member>();
            for (int j = 0; j < item.options.length; ++j) {
                // A member's id is the index of its option.
                members.add(new FriendGroup.Member(j, item.options[j]));
            }
            result.add(group);
            group.setMembers(members);
        }
        return result;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {

    }

    @Override
    public void saveHistory(List<FriendGroup> historyItems) {
        // Stored in PlanState as server items.
        PlanState.setServerItems(historyItems);
        view.hideLoading();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onDestroy2() {
        if (this.subscriptions.a() && subscriptions.d()) {
            subscriptions.c();
        }
    }

    @Override
    public String getClassName() {
        return null;
    }
}
