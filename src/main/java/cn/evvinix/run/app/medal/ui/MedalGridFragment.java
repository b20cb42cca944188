/*
 * Shows one group of medals in a grid and clears a medal's new highlight when an event asks for
 * it. newInstance2 stores the medal list and group id in the arguments; initViews reads them back
 * and hands the list to MedalGridAdapter, which also receives item clicks. The fragment stays
 * registered on EventBus from its first resume until onDestroy. For events of its own group,
 * onEvent clears the matching medal's highlight on a computation thread, then refreshes the grid
 * and MedalCache on the main thread.
 */
package cn.evvinix.run.app.medal.ui;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import de.greenrobot.event.EventBus;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.medal.adapter.MedalGridAdapter;
import cn.evvinix.run.app.medal.cache.MedalCache;
import cn.evvinix.run.app.medal.callback.MedalGridView;
import cn.evvinix.run.app.medal.event.MedalTimestamp;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.utils.LogUtil2;


import java.io.Serializable;
import java.util.List;

public class MedalGridFragment extends BaseFragment implements MedalGridView {
    private MedalGridAdapter adapter;
    /**
     * The group this grid shows; onEvent drops events whose count field differs from it.
     */
    private int groupId;

    public static MedalGridFragment newInstance2(List<MedalItem> medals, int groupId) {
        LogUtil2.debug("MedalGridFragment", "newInstance() called with: ");
        Bundle args = new Bundle();
        args.putSerializable("medal", (Serializable) medals);
        args.putInt("group", groupId);
        MedalGridFragment fragment = new MedalGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        List<MedalItem> medals = (List<MedalItem>) getArguments().getSerializable("medal");
        groupId = getArguments().getInt("group");
        LogUtil2.debug("MedalGridFragment", "initView() called with:");

        GridView mMedalGrid = (GridView) rootView.findViewById(R.id.medal_grid);
        adapter = new MedalGridAdapter(getActivity(), medals);
        mMedalGrid.setAdapter(adapter);
        mMedalGrid.setOnItemClickListener(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_medal_grid;
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        // onResume2 runs on every resume, so this check keeps the fragment from registering twice.
        // Unregistering only in onDestroy means events keep arriving while the fragment is paused
        // or stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void refreshData() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEvent(final MedalTimestamp timestamp) {
        LogUtil2.debug("MedalGridFragment", "onEvent() called with: group = " + timestamp.count + "mGroupId = " + groupId);
        // adapter is null until initViews has run, so events that arrive before the view exists
        // are dropped.
        if (timestamp.count != groupId || adapter == null) {
            return;
        }

        // Clear the "new" flag of the matching medal off the main thread, then refresh the grid
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                List<MedalItem> medals = adapter.getMedals();
                if (medals != null && medals.size() > 0) {
                    for (MedalItem item : medals) {
                        // Compares the event's timestamp field with each medal id and accepts only
                        // a highlighted item; break stops at the first match, so of several items
                        // with the same id only one is cleared.
                        if (item.getMedalId() == timestamp.timestamp && item.isHighlighted()) {
                            LogUtil2.debug("MedalGridFragment", "change medal new state name = " + item.getTime());
                            item.setHighlighted(false);
                            break;
                        }
                    }

                    // onNext is emitted only for a non-null, non-empty list, so an empty grid
                    // never reaches the refresh or the cache update below.
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                }
            }
        })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    LogUtil2.debug("MedalGridFragment", "notifyDataSetChanged");
                    // observeOn puts this on the main thread, where adapter views must be
                    // refreshed; the cache is updated only after the grid is notified.
                    adapter.notifyDataSetChanged();
                    MedalCache.updateMedalNewState2(timestamp.timestamp);
                }
            });
    }
}
