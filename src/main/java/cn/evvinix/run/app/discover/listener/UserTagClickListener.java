/*
 * Same routing as UserClickListener, but the clicked view carries a whole LiveMessageBean. Its
 * senderUserid picks the destination: 0, or the value from MyApplication.getSyncedAtUnused(),
 * opens UserTimelineActivity. Any other sender opens ProfileActivity and logs "runCycleStranger".
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Intent;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.platform.AnalyticsReporter;

public class UserTagClickListener implements View.OnClickListener{

    private BaseActivity activity;

    public UserTagClickListener(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a non-null LiveMessageBean; a null tag throws NullPointerException on
        // the field read below.
        LiveMessageBean messageBean = (LiveMessageBean) v.getTag();
        if (messageBean.senderUserid == 0 || messageBean.senderUserid == MyApplication.getSyncedAtUnused()){
            Intent intent = new Intent(activity, UserTimelineActivity.class);
            intent.putExtra("uid",messageBean.senderUserid);
            activity.startActivity(intent);
        }else{
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("intent_uid", messageBean.senderUserid);
            activity.startActivity(intent);
            AnalyticsReporter.logEventId(activity,"runCycleStranger");
        }
    }
}
