/*
 * Turns the third and fourth selected items held in PlanState into friend groups and hands them to
 * the view. loadHistory builds the groups on a new thread and delivers them on the Android main
 * thread. It keeps the subscription so onDestroy2 can cancel a pending delivery. saveHistory
 * writes an edited list back to PlanState as server items and hides the view's loading state.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;
import cn.evvinix.run.app.trainingplan.view.TrainingHistoryView;
import cn.evvinix.run.message.ChoiceBean;


import java.util.ArrayList;
import java.util.List;

public class HistoryPresenterImpl extends BasePresenter<TrainingHistoryView> implements HistoryPresenter {

    private String requestTag;

    private CompositeSubscription subscriptions;

    public HistoryPresenterImpl(TrainingHistoryView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
        this.subscriptions = new CompositeSubscription();
    }


    @Override
    public void loadHistory() {
        // subscribeOn runs buildGroups on a freshly created thread, and observeOn brings the
        // showHistory call back to the main thread; where subscribeOn sits in the chain does not
        // change this.
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<FriendGroup>>() {
            @Override
            public void call(Subscriber<? super List<FriendGroup>> subscriber) {
                subscriber.onNext(buildGroups());
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                Schedulers.newThread()
        ).subscribe(new Action1<List<FriendGroup>>() {
            @Override
            public void call(List<FriendGroup> historyItems) {
                view.showHistory(historyItems);
            }
        });

        // Kept so onDestroy2 can unsubscribe it; once the composite has been unsubscribed, RxJava
        // unsubscribes anything added later straight away.
        subscriptions.add(subscription);
    }

    private List<FriendGroup> buildGroups() {
        List<ChoiceBean> selected = PlanState.getSelectedItems();
        // Uses indexes 2 and 3 only; with fewer than four selected items, subList throws
        // IndexOutOfBoundsException.
        List<ChoiceBean> history = selected.subList(2, 4);
        List<FriendGroup> result = new ArrayList<FriendGroup>();
        for (int i = 0; i < history.size(); ++i) {
            ChoiceBean item = history.get(i);
            FriendGroup group = new FriendGroup();
            // The id is the position in the sublist, so the groups get ids 0 and 1, not 2 and 3.
            group.setGroupId(i);
            group.setTitle(item.topic);
            List<FriendGroup.Member> members = new ArrayList<FriendGroup.Member>();
            // Each option becomes a member whose id is its array position; options [a, b] give
            // members (0, a) and (1, b).
            for (int j = 0; j < item.options.length; ++j) {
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
        // Skips the call when nothing was ever added or the composite is already unsubscribed.
        if (this.subscriptions.hasSubscriptions() && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    public String getClassName() {
        return null;
    }
}
