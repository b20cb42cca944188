/*
 * Actions a profile screen can ask of its presenter, in addition to the LifecycleListener
 * callbacks it inherits.
 */
package cn.evvinix.run.app.contact.f;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;

public interface ProfileView extends LifecycleListener {
    void openMedals(Context context);

    void loadActivityBest();

    void loadActivitySummary();
}
