/*
 * Shows every training class in a list and opens a class's detail screen when it is tapped.
 * initData asks the presenter for the plans, which come back through showTrainingClasses into the
 * adapter.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.adapter.ClassFullAdapter;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;
import cn.evvinix.run.app.trainingplan.presenter.TrainingClassListPresenterImpl;
import cn.evvinix.run.app.trainingplan.presenter.TrainingClassPresenter;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassDetailActivity;
import cn.evvinix.run.app.trainingplan.view.TrainingClassListView;
import cn.evvinix.run.utils.DialogUtil;

import java.util.List;

/**
 * Displays all training classes to the user.
 */

public class TrainingClassListActivity extends BaseActivity implements
    AdapterView.OnItemClickListener, TrainingClassListView {

  private static final String TAG = TrainingClassListActivity.class.getSimpleName();
  /**
   * Built as a field with this activity and its tag, so it is ready before initData calls
   * fetchPlans.
   */
  private TrainingClassPresenter presenter =
      new TrainingClassListPresenterImpl(this, TAG);
  private ClassFullAdapter adapter;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_training_class_list;
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {
    ListView listView = (ListView) findViewById(R.id.lv_all_class_list);
    // showTrainingClasses writes into this adapter, so the adapter must exist before data arrives.
    adapter = new ClassFullAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  @Override public void showTrainingClasses(List<PlanSettings> list) {
    adapter.setClasses(list);
  }

  @Override protected void initTitleBar() {

    titleBar.setLeftViewAsBack(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titleBar.setTitle(R.string.all_trainings);
  }

  /**
   * No-op; group selection is ignored here.
   */
  @Override public void setSelectedGroup(int code) {
  }

  @Override public void showMessage(String message) {
  }

  @Override protected void initData() {
    presenter.fetchPlans();
  }

  @Override
  public void onRetry() {
    // onRetry shows a progress dialog, which refreshData later dismisses.
    DialogUtil.showProgress(this);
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
  public void onClick(View v) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent(this, TrainingClassDetailActivity.class);
    // The list position indexes straight into the adapter; the class id goes under
    // "intent_training_class_id".
    intent.putExtra("intent_training_class_id", adapter.getItemAt(position).getId());
    startActivity(intent);
  }
}
