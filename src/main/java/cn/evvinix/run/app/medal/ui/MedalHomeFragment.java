/*
 * Hosts the tabbed medal home screen for one user id. A factory puts the id, and optionally a
 * medal list, into the arguments, and onCreate reads both back. initViews finds the pager and tabs
 * and creates the MedalHomePresenter, and onResume2 asks that presenter for medals using the
 * stored id and list. The presenter answers through setData, which builds a fresh
 * MedalPagerAdapter from the grouped lists and ties the tabs to the pager. onStart2 chooses the
 * title bar's left action according to the host activity.
 */
package cn.evvinix.run.app.medal.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.medal.adapter.MedalPagerAdapter;
import cn.evvinix.run.app.medal.callback.MedalHomeView;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.medal.presenter.MedalHomePresenter;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.utils.LogUtil2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MedalHomeFragment extends BaseFragment implements MedalHomeView {
    private ViewPager viewPager;
    private long uid;
    private List<MedalInfo> medals;
    private TabLayout tabLayout;
    private MedalPagerAdapter pagerAdapter;
    private MedalHomePresenter presenter;

    /**
     * Leaves out the medals key, so onCreate reads null for the list.
     */
    public static BaseFragment newInstance(long receiverUid) {
        Bundle args = new Bundle();
        args.putLong("uid", receiverUid);
        MedalHomeFragment fragment = new MedalHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static BaseFragment newInstanceWithMedals(long receiverUid, List<MedalInfo> medalList) {
        Bundle args = new Bundle();
        args.putLong("uid", receiverUid);
        args.putSerializable("medals", (Serializable) medalList);
        MedalHomeFragment fragment = new MedalHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getArguments().getLong("uid");
        // The cast is to ArrayList, so any list stored under medals must be an ArrayList or this
        // line throws.
        medals = (ArrayList<MedalInfo>) getArguments().getSerializable("medals");
    }

    @Override
    public void setData(SparseArray<List<MedalItem>> medalList) {
        LogUtil2.debug("MedalHomeFragment", "setData");
        // A new adapter on the child fragment manager is built on every call, so the tabs and
        // their nested grid pages are rebuilt from scratch each time setData runs.
        pagerAdapter = new MedalPagerAdapter(getChildFragmentManager(), medalList);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager takes its tabs from the adapter's pages, so it must follow
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab);
        // Made here, before onActivityCreated hands it onCreate2, so it is on the bus.
        presenter = new MedalHomePresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_medal_home;
    }

    @Override
    protected void onStart2() {
        // Inside MainActivity the navigation icon opens the drawer from the start edge; in any
        // other host, such as MedalActivity, the left view finishes the activity.
        if (getActivity() instanceof MainActivity) {
            titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.START);
                }
            });
        } else {
            titleBar.setLeftViewAsBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        titleBar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume2() {
        // Medals are requested again on every resume.
        presenter.showMedals(uid, medals);
    }

    @Override
    public void onRetry() {

    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void onClick(View v) {

    }
}
