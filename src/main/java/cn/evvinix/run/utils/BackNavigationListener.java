package cn.evvinix.run.utils;

import android.app.Activity;
import android.view.View;

/**
 * Title bar back button: finishes the activity it was made for (nothing when that is null).
 */
public class BackNavigationListener implements View.OnClickListener {
    private final Activity activity;

    public BackNavigationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity != null) {
            activity.finish();
        }
    }
}
