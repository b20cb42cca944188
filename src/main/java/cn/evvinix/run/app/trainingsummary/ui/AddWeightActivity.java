/*
 * Screen for recording a new weight; it supplies only its layout, and its view, title-bar, data
 * and click hooks do nothing.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

/**
 * 记录新体重的页面
 */
public class AddWeightActivity extends BaseActivity  {

  @Override protected int getLayoutId() {
    return R.layout.activity_add_weight;
  }

  @Override protected void initViews(Bundle savedInstanceState) {

  }

  @Override protected void initTitleBar() {

  }

  @Override protected void initData() {

  }

  @Override public void onClick(View v) {

  }


}
