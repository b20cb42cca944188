/*
 * Contract for the moment center screen: refresh the list and open a moment's detail, a user's
 * moments or a user's profile, with LifecycleListener callbacks.
 */
package cn.evvinix.run.app.moments.presenter;

import android.app.Activity;
import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;

public interface MomentCenterNavigator extends LifecycleListener {

    void refreshList();

    void openMomentDetail(Activity context, long timeLineID);

    void openUserMoments(Context context, long userid);

    void openUserProfile(Context context, long authUserID);

}
