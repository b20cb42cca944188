/*
 * Lets the user pick one option in each target group from the presenter. showHistory builds a
 * title and a RadioGroup for each FriendGroup, and onCheckedChanged records the checked member per
 * group id. The next button turns on once every group has a choice, and clicking it sends the
 * selections to presenter.saveHistory. onRecordStart requires both the base ready flag and an
 * enabled next button.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;
import cn.evvinix.run.app.trainingplan.presenter.HistoryPresenter;
import cn.evvinix.run.app.trainingplan.presenter.HistoryPresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingHistoryView;
import cn.evvinix.run.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class ReduceWeightTargetFragment extends BaseStepFragment implements
        RadioGroup.OnCheckedChangeListener, TrainingHistoryView {

    private static final String TAG = ReduceWeightTargetFragment.class.getSimpleName();
    private final HistoryPresenter presenter = new HistoryPresenterImpl(this,
            TAG);
    private View nextButton;
    private LinearLayout panel;
    /**
     * Set by showHistory; its index order matches the groups list, which is how a RadioGroup maps
     * back to its FriendGroup.
     */
    private List<FriendGroup> targetTypes;
    //selected target;
    private SparseArray<FriendGroup> selectedTargets = new SparseArray<>();
    /**
     * Filled in the same order as targetTypes, so groups.indexOf(group) gives the matching
     * targetTypes index.
     */
    private List<RadioGroup> groups = new ArrayList<>();

    public static BaseStepFragment newInstance(PlanNavigation callback) {
        ReduceWeightTargetFragment fragment = new ReduceWeightTargetFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    private void enableNext() {
        nextButton.setEnabled(true);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        nextButton = rootView.findViewById(R.id.tv_next);
        panel = (LinearLayout) rootView.findViewById(R.id.ll_reduce_weight_panel);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_reduce_weight_target;
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        nextButton.setOnClickListener(this);
        presenter.loadHistory();
    }

    @Override
    public void onRetry() {

        DialogUtil.showProgress(getActivity());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void hideLoading() {
        onVisibilityChanged(true);
        notifyEnabled();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio items are added in member order, so the checked child's index is also the member
        // index. For example, the second button in the third group selects
        // targetTypes.get(2).getMembers().get(1).
        int radioGroupIndex = groups.indexOf(group);
        View radioButton = group.findViewById(checkedId);
        int checkedIndex = group.indexOfChild(radioButton);

        FriendGroup targetGroup = targetTypes.get(radioGroupIndex);

        // The first choice in a group creates its entry; later changes in the same group only
        // replace element 0 of that one-element list.
        if(selectedTargets.indexOfKey(targetGroup.getGroupId()) < 0) {
            FriendGroup selectedTarget = targetGroup.copy();
            selectedTargets.put(targetGroup.getGroupId(), selectedTarget);
            List<FriendGroup.Member> team =
                    new ArrayList<FriendGroup.Member>(1);
            team.add(targetGroup.getMembers().get(checkedIndex));
            selectedTarget.setMembers(team);
        }
        else {
            FriendGroup selected = selectedTargets.get(targetGroup.getGroupId());
            selected.getMembers().set(0, targetGroup.getMembers().get(checkedIndex));
        }

        // One entry per group id, so equal sizes mean every shown group has a choice. With three
        // groups, the button enables on the third distinct group picked.
        if(selectedTargets.size() == targetTypes.size()) {
            enableNext();
        }
    }

    @Override
    public boolean onRecordStart() {
        // Needs the base ready flag and an enabled next button; the null check covers calls made
        // before initViews.
        return super.onRecordStart()
                 && nextButton != null && nextButton.isEnabled();
    }

    @Override
    public void onClick(View v) {
        if(v == nextButton) {
            presenter.saveHistory(collectSelected());
        }
    }

    /**
     * SparseArray.valueAt walks entries in ascending key order, so the list is ordered by group id
     * rather than by display order.
     */
    public List<FriendGroup> collectSelected() {
        List<FriendGroup> newList = new ArrayList<>();

        for(int i=0; i<selectedTargets.size(); i++) {
            newList.add(selectedTargets.valueAt(i));
        }

        return newList;
    }

    /**
     * The panel is cleared before rebuilding; each group's title view is added above its
     * RadioGroup.
     */
    @Override
    public void showHistory(List<FriendGroup> targets) {
        this.targetTypes = targets;
        panel.removeAllViews();


        for(FriendGroup specialty: targetTypes) {
            panel.addView(TrainingPlanViewFactory.createTitleView(panel, specialty.getTitle()));
            RadioGroup itemGroup = TrainingPlanViewFactory.createRadioGroup(panel);
            itemGroup.setOnCheckedChangeListener(this);

            for(FriendGroup.Member item: specialty.getMembers()) {
                itemGroup.addView(TrainingPlanViewFactory.createRadioItem(itemGroup, item));
            }

            panel.addView(itemGroup);

            groups.add(itemGroup);
        }
    }
}
