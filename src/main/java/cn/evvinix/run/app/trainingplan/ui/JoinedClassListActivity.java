/*
 * Host screen that only supplies the activity_joined_class_list layout; its view, title bar, data
 * and click hooks all do nothing.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

public class JoinedClassListActivity extends BaseActivity {

  @Override
  protected int getLayoutId() {
    return R.layout.activity_joined_class_list;
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {

  }

  @Override
  protected void initTitleBar() {

  }

  @Override
  protected void initData() {

  }

  @Override
  public void onClick(View v) {

  }
}
