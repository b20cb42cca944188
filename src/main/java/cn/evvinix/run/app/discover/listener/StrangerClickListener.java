/*
 * Opens either a user's timeline or their profile when a view tagged with a user id is clicked.
 * The id is compared with 0 and with the value from MyApplication.getSyncedAtUnused(). A match
 * opens UserTimelineActivity with the "uid" extra. Any other id opens ProfileActivity with
 * "intent_uid" and logs the "runCycleStranger" analytics event.
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.platform.AnalyticsReporter;

public class StrangerClickListener implements View.OnClickListener{

    private Context context;

    public StrangerClickListener(BaseActivity activity){
        this.context = activity;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a non-null Long, or unboxing throws before any screen opens.
        long uid = (Long) v.getTag();
        if (uid == 0 || uid == MyApplication.getSyncedAtUnused()){
            Intent intent = new Intent(context, UserTimelineActivity.class);
            intent.putExtra("uid",uid);
            context.startActivity(intent);
        }else{
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("intent_uid", uid);
            context.startActivity(intent);
            AnalyticsReporter.logEventId(context,"runCycleStranger");
        }
    }
}
