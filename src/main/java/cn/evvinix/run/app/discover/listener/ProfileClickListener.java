/*
 * Opens a user's profile when a view tagged with a user id is clicked; both constructors only
 * store the context used to start ProfileActivity.
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;

public class ProfileClickListener implements View.OnClickListener{

    private Context context;

    public ProfileClickListener(Context c){
        this.context = c;
    }

    public ProfileClickListener(BaseActivity activity){
        this.context = activity;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a non-null Long, since unboxing null throws; an id of -1 means no user,
        // and the click then does nothing.
        long uid = (Long) v.getTag();
        if (uid != -1){
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("intent_uid", uid);
            context.startActivity(intent);
        }
    }
}
