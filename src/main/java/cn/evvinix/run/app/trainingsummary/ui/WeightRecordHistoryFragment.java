/*
 * Lists past weight records with an empty-state view. The presenter is made in the constructor
 * around this fragment. Each onResume2 sets a fresh WeightRecordAdapter on the list and asks the
 * presenter to load records, and the presenter answers through setPlans, which either fills the
 * adapter or clears it and shows the empty view.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingsummary.adapter.WeightRecordAdapter;
import cn.evvinix.run.app.trainingsummary.entity.WeightHistoryRecord;
import cn.evvinix.run.app.trainingsummary.presenter.WeightRecordHistoryPresenterImpl;
import cn.evvinix.run.app.trainingsummary.presenter.WeightRecordPresenter;
import cn.evvinix.run.app.trainingsummary.view.TrainingPlanView;
import cn.evvinix.run.utils.FormatUtils;

import java.util.List;

public class WeightRecordHistoryFragment extends BaseFragment implements TrainingPlanView {

    private WeightRecordAdapter adapter;

    private WeightRecordPresenter presenter;

    private ListView listView;

    private View emptyView;

    public WeightRecordHistoryFragment() {
        // Creating the presenter here means getPresenter already has it before any lifecycle
        // callback.
        presenter = new WeightRecordHistoryPresenterImpl(this);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        listView = (ListView) rootView.findViewById(R.id.lv_history_weights);
        emptyView = rootView.findViewById(R.id.tv_empty_info);
    }

    @Override
    public void setPlans(List<WeightHistoryRecord> plans) {
        // A non-empty list replaces the adapter's records and hides the empty view; otherwise the
        // adapter is cleared and the empty view is shown.
        if (FormatUtils.sizeOrDefault(plans, 0) > 0) {
            // The adapter is only assigned in onResume2, so this callback must come after it.
            adapter.setRecords(plans);
            emptyView.setVisibility(View.GONE);
        } else {
            adapter.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_weight_record_history;
    }

    @Override
    protected void onStart2() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        titleBar.setTitle(R.string.history_weight);
    }

    @Override
    protected void onResume2() {
        // A new adapter on every resume drops the rows shown before the reload.
        listView.setAdapter(adapter = new WeightRecordAdapter());
        presenter.loadWeightRecords();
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
