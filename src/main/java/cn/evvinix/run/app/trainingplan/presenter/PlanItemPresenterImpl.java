/*
 * Turns the first two selected items held in PlanState into friend groups and shows them through
 * the model. loadPlanItems builds the groups on a new thread and delivers them on the Android main
 * thread. savePlanItems writes an edited list back to PlanState as contact items and hides
 * loading. HistoryPresenterImpl builds the same shape from the next two items.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;
import cn.evvinix.run.app.trainingplan.view.TrainingPlanItemView;
import cn.evvinix.run.message.ChoiceBean;


import java.util.ArrayList;
import java.util.List;

public class PlanItemPresenterImpl extends BasePresenter<TrainingPlanItemView> implements PlanItemPresenter {

    private String requestTag;

    public PlanItemPresenterImpl(TrainingPlanItemView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
    }


    @Override
    public void loadPlanItems() {
        // The Subscription is not kept, so onDestroy2 has nothing to cancel and the result reaches
        // the model whenever the build finishes.
        Observable.create(new Observable.OnSubscribe<List<FriendGroup>>() {
            @Override
            public void call(Subscriber<? super List<FriendGroup>> subscriber) {
                subscriber.onNext(buildPlanItems());
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Action1<List<FriendGroup>>() {
            @Override
            public void call(List<FriendGroup> historyItems) {
                getModel().showPlanItems(historyItems);
            }
        });
    }

    private List<FriendGroup> buildPlanItems() {
        List<ChoiceBean> selected = PlanState.getSelectedItems();
        // Uses indexes 0 and 1 only; with fewer than two selected items, subList throws
        // IndexOutOfBoundsException.
        List<ChoiceBean> history = selected.subList(0, 2);
        List<FriendGroup> result = new ArrayList<FriendGroup>();
        for (int i = 0; i < history.size(); ++i) {
            ChoiceBean item = history.get(i);
            FriendGroup group = new FriendGroup();
            // Group ids are the sublist positions 0 and 1.
            group.setGroupId(i);
            group.setTitle(item.topic);
            List<FriendGroup.Member> members = new ArrayList<FriendGroup.Member>();
            for (int j = 0; j < item.options.length; ++j) {
                // Member ids are option positions: options [a, b] give (0, a) and (1, b).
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
    public void savePlanItems(List<FriendGroup> historyItems) {
        PlanState.setContactItems(historyItems);
        getModel().hideLoading();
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

    }

    @Override
    public String getClassName() {
        return null;
    }
}
