// Shared part of the sign-in/share SDK stand-ins (Weibo, QQ, WeChat; the real SDKs and apps are not
// available): a per-install identity kept in preferences, so every sign-in answers for the same
// account on this install, and the hand-over to the other app that a share would open.
package standin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public final class SdkStandIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final SecureRandom RANDOM = new SecureRandom();

    private SdkStandIn() {
    }

    /** A value made once per install and key (digits only, so it also serves as a numeric uid). */
    public static String identity(Context context, String key) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("sdk_standin", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            StringBuilder sb = new StringBuilder().append(1 + RANDOM.nextInt(9));
            for (int i = 0; i < 15; i++) sb.append(RANDOM.nextInt(10));
            value = sb.toString();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    /** Answers later on the main thread, as the SDKs answer once the other app returns. */
    public static void answer(Runnable r) {
        MAIN.post(r);
    }

    /** Opens the other app's page for the request (nothing happens when that app is absent). */
    public static void handOver(Context context, String packageName, String action, Bundle extras) {
        Intent intent = new Intent(action).setPackage(packageName).putExtras(extras);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // the other app is not installed
        }
    }
}
