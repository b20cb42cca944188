package cn.evvinix.run.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvinix.run.utils.PreferenceUtil;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the start and login tests: finds views by text and the next screen started. */
final class Screens {
    private Screens() {
    }

    static void registerSocketService() {
        cn.evvinix.run.StandIn.host();
    }

    /** Puts the saved start state back to a fresh install (the preferences outlive one test). */
    static void freshInstall() {
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, true);
        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, false);
        PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, false);
        PreferenceUtil.removeKey("KEY_LOGIN_TYPE_IS_SNS");
    }

    /** The next started activity intent that names a component, or null. */
    static Intent next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The first visible view under root whose text is exactly text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
