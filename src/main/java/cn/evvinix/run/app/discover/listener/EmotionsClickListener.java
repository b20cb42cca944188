/*
 * Opens the full emotions grid for a post, passing the list from the clicked view's tag as the
 * "emotions" extra that AllEmotionsActivity reads back.
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Intent;
import android.view.View;

import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.ui.AllEmotionsActivity;
import cn.evvinix.run.message.LiveMessageBean;

import java.util.ArrayList;

public class EmotionsClickListener implements View.OnClickListener{

    private BaseActivity activity;

    public EmotionsClickListener(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an ArrayList, which can travel in the intent because it is Serializable.
        // Any other tag type throws ClassCastException here.
        ArrayList<LiveMessageBean> emotions = (ArrayList<LiveMessageBean>) v.getTag();
        Intent intent = new Intent(activity, AllEmotionsActivity.class);
        intent.putExtra("emotions",emotions);
        activity.startActivity(intent);
    }
}
