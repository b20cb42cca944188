/*
 * Exposes app features to React Native JS as the native module RAAppWrapper. It opens the live
 * room, profile and web screens, finishes the current activity and starts payments. It also
 * returns version, server host and user data through callbacks. Screens are started from the React
 * application context, which is why each intent adds FLAG_ACTIVITY_NEW_TASK. The server host is
 * taken from the bundle URL last recorded by BundleUpdater.
 */
package cn.evvinix.run.reactnative.nativemodules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.payment.AliPayManager;
import cn.evvinix.run.payment.PaymentHelper;
import cn.evvinix.run.reactnative.BundleUpdater;
import cn.evvinix.run.utils.LogUtil2;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class RAAppWrapper extends ReactContextBaseJavaModule {
    private static final String TAG = "AndroidModule";
    /**
     * Reported to JS as apiVersion by getAppVersion.
     */
    private static final int API_VERSION = 3;
    private Context context;

    public RAAppWrapper(ReactApplicationContext reactContext) {
        super(reactContext);  //required by React Native
        this.context = reactContext;
    }

    /**
     * Extracts the host of the last bundle URL, so a URL with host h and path /main.android yields
     * h; an unset or malformed URL gives an empty string.
     */
    private String getResHost() {
        String bundleUrl = BundleUpdater.getBundleUrl();
        String host = "";
        if (!TextUtils.isEmpty(bundleUrl)) {
            try {
                URL url = new URL(bundleUrl);
                host = url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        LogUtil2.debug(TAG, "host = " + host);
        return host;
    }

    @Override
    public String getName() {
        // JS reaches this module under this exact name, so changing it breaks every script call to
        // the module.
        return "RAAppWrapper";
    }

    @ReactMethod
    public void goToTelecast(String telecast) {
        LogUtil2.debug(TAG, "goToTelecast: ");
        Intent intent = new Intent(context, LivingRoomActivity.class);
        intent.putExtra("intent_living_id", telecast);
        // The context is the React application context, not an activity, and starting an activity
        // from a non-activity context needs a new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @ReactMethod
    public void showMenu() {
        LogUtil2.debug(TAG, "showMenu: ");
    }

    @ReactMethod
    public void androidFinishCurrentActivity() {
        LogUtil2.debug(TAG, "androidFinishCurrentActivity: ");
        Activity currentActivity = getCurrentActivity();
        currentActivity.finish();
    }

    @ReactMethod
    public void goToUserProfile(String userId) {
        LogUtil2.debug(TAG, "goToUserProfile userId = " + userId);
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("intent_encrypted_uid", userId);
        context.startActivity(intent);
    }

    @ReactMethod
    public void getAppVersion(Callback callback) {
        LogUtil2.debug(TAG, "getVersionInfo");
        WritableMap map = new WritableNativeMap();
        map.putString("version", "3.0.6");
        map.putInt("build", 75);
        map.putInt("apiVersion", API_VERSION);
        callback.invoke(map);
    }

    @ReactMethod
    public void getServerInfo(Callback callback) {
        LogUtil2.debug(TAG, "getServerInfo: ");
        WritableMap map = new WritableNativeMap();
        map.putString("resServerHost", getResHost());

        callback.invoke(map);
    }

    @ReactMethod
    public void getUserInfo(Callback callback) {
        LogUtil2.debug(TAG, "getUserInfo: ");
        WritableMap map = new WritableNativeMap();
        // Concatenating with an empty string turns the returned id into a string for the map.
        map.putString("userId", MyApplication.getSyncedAtUnused() + "");
        map.putString("encryptedUserid", MyApplication.getEncryptedUserId2());
        callback.invoke(map);
    }

    @ReactMethod
    public void goToPayWithUrl(String url) {
        LogUtil2.debug(TAG, "goToPayWithUrl() called with: url = [" + url + "]");
        try {
            LogUtil2.debug(TAG, "handlePayment() called with:decode url = [" + url + "]");
            Uri urlPayment = Uri.parse(url);
            String type = urlPayment.getQueryParameter("type");
            String orderInfo = urlPayment.getQueryParameter("orderInfo");
            LogUtil2.debug(TAG, "orderInfo = " + orderInfo);
            if("0".equals(type)) {
                new AliPayManager(getCurrentActivity()).pay(orderInfo);
            } else if("1".equals(type)) {
                String decodeInfo = URLDecoder.decode(orderInfo, "utf-8");
                LogUtil2.debug(TAG, "decode orderInfo = " + decodeInfo);
                PaymentHelper.pay(decodeInfo);
            }
        } catch (Exception e) {
            LogUtil2.debug(TAG, "handlePayment: " + e.getMessage());
        }
    }

    @ReactMethod
    public void goToWebWithUrl(String url) {
        LogUtil2.debug(TAG, "goToWebWithUrl() called with: url = [" + url + "]");
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The page address is passed under the extra key url.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
