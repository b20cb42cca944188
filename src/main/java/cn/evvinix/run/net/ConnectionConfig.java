/*
 * Holds the socket server IP and the live share link base in static fields shared by the whole
 * process. FeatureFlags.enabled picks the test or the production value on every call. setIps keeps
 * an IP both in memory and in preferences, and getSocketIp prefers the in-memory copy.
 * setLiveShareUrlInfo2 picks its entry by the current socket IP, so it depends on setIps having
 * run first; getLiveShareUrl2 falls back to a fixed link when no entry was stored.
 */
package cn.evvinix.run.net;

import android.os.Build;
import android.text.TextUtils;

import cn.evvinix.run.app.main.data.ServerInfo;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

public class ConnectionConfig {
    private static String testIp;
    private static String distIp;
    private static String liveShareUrl;

    /**
     * After a restart the static fields are empty, so the IP comes from preferences; only the
     * production branch passes a built-in default.
     */
    public static String getSocketIp() {
        return FeatureFlags.enabled ? (TextUtils.isEmpty(testIp) ? PreferenceUtil.getString("KEY_SOCKET_IP_TEST") : testIp) : (TextUtils.isEmpty(distIp) ? PreferenceUtil.getString("KEY_SOCKET_IP_DIST","203.0.113.10") : distIp);
    }

    public static void setLiveShareUrlInfo2(ServerInfo serverInfo) {
        if (serverInfo == null || serverInfo.getLiveEntryConfig() == null) {
            return;
        }
        LogUtil2.debug("ConnectionConfig", "setLiveShareUrlInfo() called with: serverInfo = [" + serverInfo.getLiveEntryConfig().toString() + "]");
        // The entry is looked up by whatever IP getSocketIp returns at this moment.
        liveShareUrl = serverInfo.getLiveEntryConfig().optString(getSocketIp());
    }

    public static void setIps(String ip, boolean isTest) {
        LogUtil2.debug("ConnectionConfig", "setIPs() called with: ip = [" + ip + "], isTest = [" + isTest + "]");
        if (isTest) {
            testIp = ip;
            PreferenceUtil.putString("KEY_SOCKET_IP_TEST", testIp);
        } else {
            distIp = ip;
            PreferenceUtil.putString("KEY_SOCKET_IP_DIST", distIp);
        }
    }

    /**
     * 优先使用服务端下发的直播分享地址，否则按测试/正式环境返回默认地址
     */
    public static String getLiveShareUrl2() {
        String url;
        if (TextUtils.isEmpty(liveShareUrl)) {
            if (FeatureFlags.enabled) {
                url = "http://www.app.example/html/liveEntry.jsp?dist=0&liveID=";
            } else {
                url = "http://dist.app.example/html/liveEntry.jsp?dist=1&liveID=";
            }
        } else {
            url = liveShareUrl;
        }
        LogUtil2.debug("ConnectionConfig", "getLiveShareUrl() returned: " + url);
        return url;
    }

    /**
     * Built once, when the class is first loaded, so the device id, resource version and app
     * version are the values of that moment.
     */
    public final static String versionUrl = String.format("http://dist.app.example/html/version.jsp?deviceID=%s&resVersion=%.2f&osVersion=%d&version=%s&bundleIdentifier=%s&deviceInfo=%s",
            DeviceInfoUtil.getDeviceId2(), LiveResourceManager.getInstance().getCurrentVersion(), Build.VERSION.SDK_INT, DeviceInfoUtil.getAppVersion(), "cn.evvinix.run", Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
}
