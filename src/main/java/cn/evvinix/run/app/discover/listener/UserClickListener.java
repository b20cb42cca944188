/*
 * Does the same user-id branching as StrangerClickListener, but holds a BaseActivity. An id of 0,
 * or one equal to MyApplication.getSyncedAtUnused(), opens UserTimelineActivity. Any other id
 * opens ProfileActivity and records the "runCycleStranger" event.
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Intent;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.platform.AnalyticsReporter;

public class UserClickListener implements View.OnClickListener{

    private BaseActivity activity;

    public UserClickListener(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        long uid= (Long) v.getTag();
        if (uid == 0 || uid == MyApplication.getSyncedAtUnused()){
            Intent intent = new Intent(activity, UserTimelineActivity.class);
            intent.putExtra("uid",uid);
            activity.startActivity(intent);
        }else{
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("intent_uid", uid);
            activity.startActivity(intent);
            // The analytics event is logged only on the profile branch, after the activity has
            // been started.
            AnalyticsReporter.logEventId(activity,"runCycleStranger");
        }
    }

}
