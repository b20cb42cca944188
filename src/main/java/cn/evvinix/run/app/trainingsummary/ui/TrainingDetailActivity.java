/*
 * Opens the training detail screen for a given date and hosts TrainingDetailFragment in a
 * container. start passes the date as epoch milliseconds; initViews turns it into a Calendar for
 * the fragment.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

import java.util.Calendar;

public class TrainingDetailActivity extends BaseActivity {

  public static void start(Context context, long date) {
    Intent intent = new Intent(context, TrainingDetailActivity.class);
    intent.putExtra("intent_target_date", date);
    context.startActivity(intent);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_fragment_container;
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Uses the current time when no date extra is present.
    long date = getIntent().getLongExtra("intent_target_date", System.currentTimeMillis());
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(date);
    transaction.add(R.id.fragment_containter, TrainingDetailFragment.newInstance(calendar)).commit();
  }

  @Override protected void initTitleBar() {

  }

  @Override protected void initData() {

  }

  @Override public void onClick(View v) {

  }
}
