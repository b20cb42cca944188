package cn.evvinix.run.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.app.login.listener.LoginStateListener;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.SNSLoginMessage;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.service.SocketStatusService;

/**
 * Network state and the automatic login with the login message saved at the last successful
 * login (PreferenceUtil.saveMessageWithLoginType).
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(MyApplication.getInstance());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when a login succeeded before and its message was saved (the splash screen's test). */
    public static boolean hasSavedLogin() {
        return PreferenceUtil.hasKey("KEY_LOGIN_TYPE_IS_SNS")
                && PreferenceUtil.getBoolean(PreferenceUtil.isLoginStateValidKey, false);
    }

    /**
     * Logs in again with the saved message. The listener hears the outcome: at once when already
     * logged in, else with the next login result.
     */
    public static void autoLogin(Activity activity, LoginStateListener listener) {
        if (MyApplication.getInstance().isLoggedIn()) {
            listener.onValid();
            return;
        }
        boolean sns = PreferenceUtil.getBoolean("KEY_LOGIN_TYPE_IS_SNS", false);
        Message2 saved = PreferenceUtil.getMessage(sns ? SNSLoginMessage.class : SelfLoginMessage.class);
        if (saved == null) {
            listener.onInvalid(-1, "no saved login");
            return;
        }
        SocketStatusService.addLoginStatusListener(listener);
        LoginResponseListener responseListener = new LoginResponseListener(TAG, new ResultCallback() {
            @Override
            public void onError(int errorInfo, String message) {
                LogUtil2.debug(TAG, "auto login failed: " + errorInfo + " " + message);
            }

            @Override
            public void onEvent2(Message2 msg) {
                LogUtil2.debug(TAG, "auto login done");
            }
        });
        if (saved instanceof SNSLoginMessage) {
            ((SNSLoginMessage) saved).setListener(responseListener);
        } else {
            ((SelfLoginMessage) saved).setListener(responseListener);
        }
        MyApplication.getInstance().attachHandler(saved);
    }

    /** As autoLogin(activity, listener); firstTry marks a screen's first try and runs the same login. */
    public static void autoLogin(Activity activity, LoginStateListener listener, boolean firstTry) {
        autoLogin(activity, listener);
    }

    /** Tells the listener when the login is valid: at once, or after the next login outcome. */
    public static void checkLoginState(Context context, LoginStateListener listener) {
        if (MyApplication.getInstance().isLoggedIn()) {
            listener.onValid();
        } else {
            SocketStatusService.addLoginStatusListener(listener);
        }
    }
}
