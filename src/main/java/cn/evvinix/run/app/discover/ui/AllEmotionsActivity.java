/*
 * Shows a grid of the emotions passed in the "emotions" intent extra, as sent by
 * EmotionsClickListener. initViews reads the list and finds the GridView, and initData then binds
 * the two through AvatarListAdapter. The title bar's back view finishes the screen.
 */
package cn.evvinix.run.app.discover.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.adapter.AvatarListAdapter;
import cn.evvinix.run.message.LiveMessageBean;

import java.util.List;

public class AllEmotionsActivity extends BaseActivity {

    private List<LiveMessageBean> emotions;
    private GridView gridView;
    private AvatarListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_all_emotions;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        if (getIntent() != null){
            try {
                // Any failure while reading or casting the extra is swallowed, which leaves
                // emotions null.
                emotions = (List<LiveMessageBean>) getIntent().getSerializableExtra("emotions");
            }catch (Exception ignore){}
        }

        gridView = (GridView) findViewById(R.id.grid_emotions);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("鼓励");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // With no list, no adapter is attached, so the grid stays empty rather than failing.
        if (emotions !=null){
            adapter = new AvatarListAdapter(this, emotions);
            gridView.setAdapter(adapter);
            // The adapter also handles item clicks, so one object supplies both the cells and
            // their tap behavior.
            gridView.setOnItemClickListener(adapter);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
