/*
 * Lets the user pick a weight on a ruler, shows the current time, and on the complete button
 * passes the weight and time to the presenter. When told onRecordStart, it closes its host
 * activity.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.presenter.AddWeightPresenter;
import cn.evvinix.run.app.trainingsummary.presenter.AddWeightPresenterImpl;
import cn.evvinix.run.app.trainingsummary.view.AddWeightView;
import cn.evvinix.run.customviews.RulerView;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.DialogUtil;

import java.util.Date;

/**
 * 记录体重的页面
 */
public class AddWeightFragment extends BaseFragment implements AddWeightView {

  private RulerView rulerView;
  private TextView weightText;
  private Date currentTime;
  private TextView timeText;
  /**
   * Set only from the ruler's scale callback.
   */
  private float selectedWeight;

  /**
   * Created as a field, so the presenter exists before any lifecycle hook reaches it through
   * getPresenter.
   */
  private AddWeightPresenter presenter = new AddWeightPresenterImpl(this);

  @Override
  public void onRecordStart() {
    getActivity().finish();
  }

  @Override
  protected void initViews(View rootView, Bundle savedInstanceState) {
    timeText = (TextView) rootView.findViewById(R.id.tv_time_now);
    rootView.findViewById(R.id.btn_complete).setOnClickListener(this);
    weightText = (TextView) rootView.findViewById(R.id.tv_selected_weight);
    rulerView = (RulerView) rootView.findViewById(R.id.rv_ruler);
    rulerView.setOnScaleListener(new RulerView.OnScaleListener() {
      @Override public void onScale(float scale) {
        selectedWeight = scale;
        weightText.setText(String.valueOf(scale));
      }
    });
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_add_weight;
  }

  @Override
  protected void onStart2() {
    titleBar.setLeftViewAsBack(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });
    titleBar.setTitle(R.string.set_weight);
    // The menu opens the weight history screen and reports the tap to analytics.
    titleBar.setMenuAction(R.menu.menu_history_weight, new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        Intent intent = new Intent(getActivity(), WeightRecordHistoryActivity.class);
        startActivity(intent);
        AnalyticsReporter.reportStringOp611(TrainingBiz.getProgramId());
        return true;
      }
    });
  }

  @Override protected void onResume2() {
    // Refreshed on every resume, so the recorded time is when the screen was last resumed, not
    // when the button was pressed.
    currentTime = new Date();
    timeText.setText(DateFormat.format("yyyy-MM-dd hh:mm", currentTime));
    if (getActivity().getIntent() != null) {
      // Falls back to 60.0F when the extra is missing; the int cast truncates, e.g. 65.8 becomes
      // 65 on the ruler.
      float lastWeight = getActivity().getIntent().getFloatExtra("current_weight", 60.0F);
      rulerView.setSelectedValue((int)lastWeight);
    }
  }

  @Override public void onRetry() {
    DialogUtil.showProgress(getActivity());
  }

  @Override protected LifecycleListener getPresenter() {
    return presenter;
  }

  @Override public void refreshData() {
    DialogUtil.dismissProgress();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_complete:
        // Relies on onResume2 having set currentTime.
        presenter.addWeight(selectedWeight, currentTime.getTime());
    }
  }
}
