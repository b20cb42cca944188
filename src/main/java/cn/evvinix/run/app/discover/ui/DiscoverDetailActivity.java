/*
 * Hosts DiscoverDetailFragment for one timeline entry, built from the "timeline_bean" and
 * "timeline_id" extras and placed into R.id.container.
 */
package cn.evvinix.run.app.discover.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.message.TimelineItem;

public class DiscoverDetailActivity extends BaseActivity{

    @Override
    protected int getLayoutId() {
        return R.layout.layout_activity_discover_detail;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TimelineItem bean = null;
        // Without an intent or the extras, the bean stays null and the id stays -1.
        // DiscoverItemClickListener sends only the bean, so the fragment then gets a bean with id
        // -1 and must cope with either value missing.
        long timeLineID = -1;
        if (getIntent() != null){
            bean = (TimelineItem) getIntent().getSerializableExtra("timeline_bean");
            timeLineID = getIntent().getLongExtra("timeline_id",-1);
        }

        BaseFragment f = DiscoverDetailFragment.newInstance(bean, timeLineID);
        getSupportFragmentManager().beginTransaction().replace(R.id.container,f).commit();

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
