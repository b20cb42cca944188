/*
 * Gathers what the client reports about itself. It supplies a fixed app version, the ANDROID_ID
 * secure setting, a brand/model/build/release string, a constant platform code, the push SDK
 * client id and the distribution channel. buildDeviceInfo combines these into one
 * GeneralLoginInfo.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.GeneralLoginInfo;

import com.igexin.sdk.PushManager;

public class DeviceInfoUtil {
    /**
     * 获取应用版本号
     */
    public static String getAppVersion() {
        // The version is a fixed string, not read from the package.
        return "3.0.6";
    }

    /**
     * 获取设备 ID
     */
    public static String getDeviceId2() {
        TelephonyManager tm = (TelephonyManager) MyApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony id, the ANDROID_ID and the serial are only logged. The value returned is
        // the ANDROID_ID read at the end.
        String deviceId = tm.getDeviceId();// 设备ID
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("DeviceInfoUtil", "[deviceId TelephonyManager]=" + deviceId);
        }
        if (LogUtil2.isDebugEnabled()) {
            String androidsecureId = Settings.Secure.getString(MyApplication
                    .getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);// 设备ID
            LogUtil2.debug("DeviceInfoUtil", "[deviceId android_id] =" + androidsecureId);
        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("DeviceInfoUtil", "[deviceId Serial Number] =" + Build.SERIAL);
        }
        deviceId = Settings.Secure.getString(MyApplication.getInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    /**
     * 获取操作系统编号
     */
    public static byte getPlatformCode() {
        return 1;
    }

    /**
     * 用来获取手机厂商型号和Android平台版本等信息
     */
    public static String getDeviceModelInfo() {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("DeviceInfoUtil", "[phone info board]=" + Build.BOARD);
            LogUtil2.debug("DeviceInfoUtil", "[phone info BRAND]=" + Build.BRAND);
            LogUtil2.debug("DeviceInfoUtil", "[phone info MANUFACTURER]="
                    + Build.MANUFACTURER);
            LogUtil2.debug("DeviceInfoUtil", "[phone info MODEL]=" + Build.MODEL);
            LogUtil2.debug("DeviceInfoUtil", "[phone info PRODUCT]=" + Build.PRODUCT);
            LogUtil2.debug("DeviceInfoUtil", "[phone info SDK_INT]="
                    + Build.VERSION.SDK_INT);
            LogUtil2.debug("DeviceInfoUtil", "[phone info RELEASE]="
                    + Build.VERSION.RELEASE);
            LogUtil2.debug("DeviceInfoUtil", "[phone info DISPLAY]=" + Build.DISPLAY);
        }
        // Joins the four values with single spaces, in this order: brand, model, display, release.
        String phoneInfo = String.format("%s %s %s %s", android.os.Build.BRAND, // 手机厂商
                android.os.Build.MODEL, // 手机型号
                android.os.Build.DISPLAY, // 系统软件包名
                android.os.Build.VERSION.RELEASE // Android系统版本号
        );
        return phoneInfo;
    }

    /**
     * 获取个推id
     */
    public static String getClientId() {
        // Prefixes the push client id with "android.release|" and returns empty when the SDK has
        // no id yet. The id is fetched twice, once to test and once to format.
        return !TextUtils.isEmpty(PushManager.getInstance().getClientid(MyApplication.getInstance())) ? String.format("android.release|%s", PushManager.getInstance().getClientid(MyApplication.getInstance())) : "";
    }

    /**
     * 构造用户环境信息
     */
    public static GeneralLoginInfo buildDeviceInfo() {
        // The constructor arguments follow this order, and the channel is empty when ChannelUtil
        // finds none.
        GeneralLoginInfo deviceInfo = new GeneralLoginInfo(
                getAppVersion(),
                getDeviceId2(),
                getDeviceModelInfo(),
                getPlatformCode(),
                getClientId(),
                ChannelUtil.getChannel(MyApplication.getInstance()));
        return deviceInfo;
    }

}
