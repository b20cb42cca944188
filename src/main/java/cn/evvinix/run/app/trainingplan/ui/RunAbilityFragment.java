/*
 * Lets the user rate running ability by picking one option in each group from the presenter.
 * showPlanItems builds a titled RadioGroup for each FriendGroup, and onCheckedChanged stores the
 * checked member under the group's id. Once every group has an answer, the next button enables,
 * and clicking it sends the choices to presenter.savePlanItems. onRecordStart is true only when
 * the base ready flag is set and next is enabled.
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
import cn.evvinix.run.app.trainingplan.presenter.PlanItemPresenter;
import cn.evvinix.run.app.trainingplan.presenter.PlanItemPresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingPlanItemView;
import cn.evvinix.run.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class RunAbilityFragment extends BaseStepFragment implements
        RadioGroup.OnCheckedChangeListener, TrainingPlanItemView {

    private static final String TAG = RunAbilityFragment.class.getSimpleName();
    private final PlanItemPresenter presenter = new PlanItemPresenterImpl(this,
            TAG);
    private View nextButton;
    private LinearLayout panel;
    /**
     * Assigned in showPlanItems; position i here corresponds to position i in the groups list.
     */
    private List<FriendGroup> abilityTypes;
    //selected target;
    private SparseArray<FriendGroup> selectedAbilities = new SparseArray<>();
    /**
     * Appended in showPlanItems in the same order as abilityTypes, so indexOf on a RadioGroup
     * recovers its ability group.
     */
    private List<RadioGroup> groups = new ArrayList<>();

    public static BaseStepFragment newInstance(PlanNavigation callback) {
        RunAbilityFragment fragment = new RunAbilityFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    private void enableNext() {
        nextButton.setEnabled(true);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        nextButton = rootView.findViewById(R.id.tv_next);
        panel = (LinearLayout) rootView.findViewById(R.id.ll_run_ability_panel);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_run_ability;
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        nextButton.setOnClickListener(this);
        presenter.loadPlanItems();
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
        // Children are added in member order, so the child index of the checked button equals the
        // member index; checking the first button of group 0 picks
        // abilityTypes.get(0).getMembers().get(0).
        int radioGroupIndex = groups.indexOf(group);
        View radioButton = group.findViewById(checkedId);
        int checkedIndex = group.indexOfChild(radioButton);

        FriendGroup targetGroup = abilityTypes.get(radioGroupIndex);

        // A group seen for the first time gets a copy with a new single-member list; a repeat
        // choice overwrites element 0 of that list.
        if(selectedAbilities.indexOfKey(targetGroup.getGroupId()) < 0) {
            FriendGroup selectedGroup = targetGroup.copy();
            selectedAbilities.put(targetGroup.getGroupId(), selectedGroup);

            List<FriendGroup.Member> team =
                    new ArrayList<FriendGroup.Member>(1);
            team.add(targetGroup.getMembers().get(checkedIndex));
            selectedGroup.setMembers(team);
        }
        else {
            FriendGroup selectedGroup = selectedAbilities.get(targetGroup.getGroupId());
            selectedGroup.getMembers().set(0, targetGroup.getMembers().get(checkedIndex));
        }

        // The map holds at most one entry per group id, so matching sizes means all groups are
        // answered and next can be enabled.
        if(selectedAbilities.size() == abilityTypes.size()) {
            enableNext();
        }
    }

    @Override
    public boolean onRecordStart() {
        // Combines the ready flag with the next button state; nextButton is null until initViews
        // runs.
        return super.onRecordStart()
                 && nextButton != null && nextButton.isEnabled();
    }

    @Override
    public void onClick(View v) {
        // Matches by view id rather than by reference.
        if(v.getId() == R.id.tv_next) {
            presenter.savePlanItems(collectSelected());
        }
    }

    /**
     * Values come out in ascending group-id order because SparseArray keeps its keys sorted.
     */
    public List<FriendGroup> collectSelected() {
        List<FriendGroup> newList = new ArrayList<>();

        for(int i = 0; i< selectedAbilities.size(); i++) {
            newList.add(selectedAbilities.valueAt(i));
        }

        return newList;
    }

    @Override
    public void showPlanItems(List<FriendGroup> items) {
        // Rebuilds the panel from scratch for the supplied groups, with a title view followed by
        // that group's radio items.
        this.abilityTypes = items;
        panel.removeAllViews();

        for(FriendGroup specialty: abilityTypes) {
            panel.addView(TrainingPlanViewFactory.createTitleView(panel, specialty.getTitle()));
            RadioGroup itemGroup = TrainingPlanViewFactory.createRadioGroup(panel);
            itemGroup.setOnCheckedChangeListener(this);

            for(FriendGroup.Member item: specialty.getMembers()) {
                itemGroup.addView(TrainingPlanViewFactory.createRadioItem(itemGroup, item));
            }

            groups.add(itemGroup);

            panel.addView(itemGroup);
        }
    }
}
