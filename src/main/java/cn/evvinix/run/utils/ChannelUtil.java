/*
 * Resolves the app's distribution channel from three places in order: a static in-memory copy,
 * then default SharedPreferences, then an entry name inside the installed APK. A value found in
 * the APK is saved to the preferences together with the current version code. A different version
 * code later makes the preference read miss, so the APK is scanned again. If nothing is found, the
 * caller's default is returned, and the empty cache means the next call searches again.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取渠道信息的工具类
 */
public class ChannelUtil {

    /**
     * In-memory result; an empty value counts as unknown, so the lookup is retried.
     */
    private static String cachedChannel;

    /**
     * 获取渠道信息
     *
     * @return 如果没有渠道信息返回空字符串
     */
    public static String getChannel(Context context) {
        return getChannelOrDefault(context, "");
    }

    /**
     * 获取渠道信息
     *
     * @param defaultValue 获取不到渠道信息的时候返回的默认值
     */
    public static String getChannelOrDefault(Context context, String defaultValue) {
        //先读memory再读prefence最后再读取apk包里的内容
        if (!TextUtils.isEmpty(cachedChannel)) return cachedChannel;

        cachedChannel = readChannelFromPrefs(context);
        if (!TextUtils.isEmpty(cachedChannel)) return cachedChannel;

        cachedChannel = readChannelFromApk(context, "cztchannel");
        if (!TextUtils.isEmpty(cachedChannel)) {
            saveChannel(context, cachedChannel);
            return cachedChannel;
        }

        return defaultValue;
    }

    private static String readChannelFromPrefs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int curCode = getVersionCode(context);
        // Returns empty when the version code can't be read, no version was ever stored, or the
        // stored version differs from the installed one.
        if (curCode == -1) return "";
        int lastCode = preferences.getInt("cztchannel_version", -1);
        if (lastCode == -1) return "";
        if (curCode != lastCode) return "";
        return preferences.getString("cztchannel", "");
    }

    private static String readChannelFromApk(Context context, String channelKey) {
        //从apk包中获取
        String sourceDir = context.getApplicationInfo().sourceDir;
        String prefix = "META-INF/" + channelKey;
        String channelName = "";
        ZipFile apkZip = null;

        try {
            apkZip = new ZipFile(sourceDir);
            Enumeration<?> entries = apkZip.entries();
            while (entries.hasMoreElements()) {
                String entryName = ((ZipEntry) entries.nextElement()).getName();
                // Takes the first entry whose name starts with META-INF/ plus the key, and stops
                // scanning there.
                if (entryName.startsWith(prefix)) {
                    channelName = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != apkZip) {
                try {
                    apkZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String[] split = channelName.split("_");
        if (split == null || split.length < 2) {
            return "";
        }
        // Keeps everything after the first underscore. For "META-INF/cztchannel_abc", split[0] is
        // 19 characters, so substring(20) gives "abc", and "..._a_b" gives "a_b". A name with no
        // underscore, or no match at all, yields empty.
        return channelName.substring(split[0].length() + 1);
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private static void saveChannel(Context context, String channel) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cztchannel", channel);
        editor.putInt("cztchannel_version", getVersionCode(context));
        // commit writes synchronously, so the value is stored before getChannelOrDefault returns.
        editor.commit();
    }
}
