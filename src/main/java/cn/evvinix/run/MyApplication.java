/*
 * Sets up the app's shared services when the main process starts, and keeps an in-memory store of
 * per-user session values. onCreate returns early in any other process. In the main process it
 * builds the image-display presets and a disk cache, and sets up crash handling, social SDK
 * registration, analytics, foreground/background tracking, a socket status service and a React
 * Native host. Most session fields are a lazy cache over PreferenceUtil: a -1, null or empty value
 * makes the getter load from storage, and each setter writes both the field and its preference.
 * clearAllUserData puts every field back to its sentinel and wipes storage, so the next reads load
 * defaults.
 */
package cn.evvinix.run;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.crash.CrashInfoHelper;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.message.CustomServiceContactInfo;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.SystemPreferenceMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.MessageSender;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.reactnative.BundleUpdater;
import cn.evvinix.run.reactnative.nativemodules.NativeModuleAPackage;
import cn.evvinix.run.reactnative.nativemodules.NativeModuleBPackage;
import cn.evvinix.run.reactnative.nativeuicompoments.ChartViewPackage;
import cn.evvinix.run.reactnative.nativeuicompoments.CustomViewPackage;
import cn.evvinix.run.reactnative.nativeuicompoments.NativeUiPackage2;
import cn.evvinix.run.reactnative.nativeuicompoments.ProgressViewPackage;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.BitmapUtil;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing ReactApplication lets React Native views reach the host through getReactNativeHost.
 * That host is built at the end of onCreate and rebuilt by reinitReactNativeHost.
 */
public class MyApplication extends MultiDexApplication implements ReactApplication {

    /**
     * Set in onCreate only after the process-name check passes, so it stays null in any other
     * process. getInstance, clearAllUserData and the React host's bundle-path lookup all read it.
     */
    private static MyApplication instance;

    /**
     * Built in onCreate. It is also the ImageLoader's default option set, so it is the fallback
     * for any display call that passes no options.
     */
    private static DisplayImageOptions defaultDisplayOptions;

    private static DisplayImageOptions avatarDisplayOptions;

    private static DisplayImageOptions noPlaceholderOptions;

    private static DisplayImageOptions blurDisplayOptions;

    /**
     * Not built in onCreate. getAdsDisplayOptions creates it on first use from
     * buildDefaultDisplayOptions.
     */
    private static DisplayImageOptions adsDisplayOptions;

    private static String TAG = "MyApplication";

    /**
     * -1 means "not loaded yet". getActivityTs then loads the value from KEY_USER_ID, and
     * clearAllUserData resets it to -1.
     */
    public static long userId = -1L;

    public static long lastUpdateTime = -1L;

    public static int pendingTotal;

    private static long activityId = -1L;

    /**
     * Makes setLoginInfo call initUserRelatedKeys only once until clearAllUserData resets this
     * flag to false.
     */
    private static boolean loginInfoSaved;

    /**
     * Each count below uses -1 to mean "not read from storage yet". A stored value of 0 is a real
     * count and is not reloaded.
     */
    private static int unreadMessageCount = -1;

    private static UserInfo thirdSocialConfig;

    private static String pendingNoteBackup;

    private static String pendingNote;
    private static int unreadNoticeCount = -1;

    private static int pendingFriendRequestCount = -1;

    private static int pendingInviteCount = -1;

    private static LoginResponseMessage loginInfo;

    private static int newRelationUserCount = -1;

    private static int newPotentialFriendCount = -1;

    /**
     * Despite the name, this caches the SystemPreferenceMessage settings object used by
     * getSettings and setSettings.
     */
    private static SystemPreferenceMessage cachedCountTotal;

    /**
     * Starts true and changes only through setAppActive. Nothing in this class sets it when the
     * app moves to the background.
     */
    private static boolean appActive = true;

    private static UserBaseInfoBean userProfile;

    /**
     * Sum of the two lazily loaded "new" counters. For example, 2 new relation users plus 3 new
     * potential friends returns 5. Each getter reads storage on its first call after a reset.
     */
    public static int getNewCountTotal() {
        return MyApplication.getNewRelationUserCount() + MyApplication.getNewPotentialFriendCount();
    }

    /**
     * The badge counts moment timeline items, unread moments and new contacts. If that sum is
     * above zero, the || chain stops there. Otherwise it checks pending sync, the login info's
     * new-event flag, training messages and missing body info, in that order.
     */
    public static boolean hasUnreadItems() {
        int sum = MomentCache.getTimelineCount() + MomentCache.getUnreadCount() + getNewCountTotal();
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[unread msg total count] = " + sum);
        }
        return sum > 0 || hasPendingSync() || getLoginInfo()
                .isHasNewEvent() || hasNewTrainingMsg() || needsBodyInfo();
    }

    // 身体信息不完整且是第一次设置时，就显示身体信息
    public static boolean needsBodyInfo() {
        // getUserProfile reloads from storage when the cached profile is null or has userid 0.
        UserBaseInfoBean userProfile = getUserProfile();

        // A single zero field is enough. For example, weight 0 with a birth year and stature set
        // still counts as incomplete.
        boolean needsProfile = (userProfile.birthYear == 0
                || userProfile.weight == 0
                || userProfile.stature == 0);

        // The flag defaults to true when it has never been written. An incomplete profile
        // therefore keeps prompting until some other code stores false under this key.
        return needsProfile && PreferenceUtil.getBoolean("IS_FIRST_TIME_SET_BODY_INFO", true);
    }

    /**
     * The fields are reset to their sentinels first, so the later getters reload.
     * PreferenceUtil.clearAll then empties storage, so those reloads return defaults instead of
     * the old user's data. Both note strings become "" rather than null.
     */
    public static void clearAllUserData() {
        pendingNote = pendingNoteBackup = "";
        userId = -1L;
        thirdSocialConfig = null;
        loginInfo = null;
        userProfile = null;
        lastUpdateTime = -1L;
        activityId = -1L;
        // An empty string makes getLivingId read the preference again instead of returning the
        // stale id.
        livingId = "";
        unreadMessageCount = -1;
        unreadNoticeCount = -1;
        pendingFriendRequestCount = -1;
        pendingInviteCount = -1;
        newRelationUserCount = -1;
        newPotentialFriendCount = -1;
        loginInfoSaved = false;
        // Depends on instance, which onCreate assigns only in the main process.
        MyApplication.getInstance().setLoggedIn(false);
        PreferenceUtil.clearAll();
        // Deletes the serialization directory as well, since some cached objects live there and
        // not in preferences.
        LocalFileUtil.deleteFileIfExists(LocalFileUtil.getSerializationDir().getAbsolutePath());
        ContactBiz.getInstance().clearCache();
        TrainingBiz.clearState();
    }

    /**
     * True when unread notices are fewer than unread messages, or pending invites are fewer than
     * friend requests, or any new contact count is positive. For example, 5 messages and 3 notices
     * give true. Equal pairs and a new-count total of 0 give false.
     */
    public static boolean hasPendingSync() {
        return (MyApplication.getUnreadNoticeCount()
                < MyApplication.getUnreadMessageCount()
                || MyApplication.getPendingInviteCount()
                < MyApplication.getPendingFriendRequestCount())
                || MyApplication.getNewCountTotal() > 0;
    }

    /**
     * Loaded once from PreferenceUtil on first call. After that the cached object is returned
     * until setSettings replaces it.
     */
    public static SystemPreferenceMessage getSettings() {
        if (cachedCountTotal == null) {
            cachedCountTotal = (SystemPreferenceMessage) PreferenceUtil
                    .getMessage(SystemPreferenceMessage.class);
        }
        return cachedCountTotal;
    }

    public static boolean isAppActive() {
        return appActive;
    }

    /**
     * Returns the system config object carried inside the login info, so it follows getLoginInfo's
     * lazy load.
     */
    public static CustomServiceContactInfo getUserStats() {
        return getLoginInfo().getSystemConfigInfoBean();
    }

    /**
     * Created lazily by getAnalyticsClient, which keeps one Volley queue for the application's
     * lifetime.
     */
    private RequestQueue analyticsClient;

    /**
     * Reset to false at the start of onCreate and by clearAllUserData. Only setLoggedIn changes
     * it.
     */
    public boolean loggedIn = false;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * null or "" means "not loaded". getLivingId then reads liveIdKey from storage.
     */
    private static String livingId;

    private ReactNativeHost reactNativeHost;

    /**
     * Reads a key separate from livingId's. setStoredLivingId is the only writer, and this returns
     * "" when the key is absent.
     */
    public static String getStoredLivingId() {
        return PreferenceUtil.getString(PreferenceUtil.KEY_STORED_LIVING_ID, "");
    }

    /**
     * The old host is cleared before a new one is built. getReactNativeHost then hands out the new
     * instance, which asks BundleUpdater for the bundle path again.
     */
    public void reinitReactNativeHost() {
        LogUtil2.debug(TAG, "reInitReactNativeHost() called");
        if (null != reactNativeHost) {
            reactNativeHost.clear();
        }
        initReactNativeHost2();
    }

    // 通过反射提前初始化三星的 ClipboardUIManager
    private void initClipboardManager() {
        try {
            Class<?> clazz = Class.forName("android.sec.clipboard.ClipboardUIManager");
            Method met = clazz.getDeclaredMethod("getInstance", Context.class);
            met.setAccessible(true);
            met.invoke(null, this);
        } catch (Throwable e2) {
            // ignore
        }
    }

    /**
     * Uses the ad drawable for the loading, empty-URI and failure states, with memory and disk
     * caching and no fade. Only getAdsDisplayOptions calls it.
     */
    private static DisplayImageOptions buildDefaultDisplayOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default_ads)
                .showImageForEmptyUri(R.drawable.img_default_ads)
                .showImageOnFail(R.drawable.img_default_ads);
        return builder.cacheInMemory(true).cacheOnDisk(true).displayer(
                new SimpleBitmapDisplayer())
                .build();

    }

    private void initReactNativeHost2() {
        LogUtil2.debug(TAG, "initReactNativeHost() called");
        // Anonymous host configuration: developer support is off, the JS bundle path comes from
        // BundleUpdater each time React asks for it, and seven packages are registered.
        reactNativeHost = new ReactNativeHost(this) {
            @Override
            protected boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected String getJSBundleFile() {
                // Reads the static instance, so the host must be used only after onCreate has
                // assigned it.
                return BundleUpdater.getJSBundleFilePath2(MyApplication.instance);
            }

            @Override
            protected List<ReactPackage> getPackages() {
                // Package order is the order React Native registers modules and view managers.
                // Adding a native module means adding its package here.
                return Arrays.<ReactPackage>asList(
                        new MainReactPackage(),
                        new NativeUiPackage2(),
                        new NativeModuleBPackage(),
                        new NativeModuleAPackage(),
                        new ProgressViewPackage(),
                        new CustomViewPackage(),
                        new ChartViewPackage()
                );
            }
        };
    }

    /**
     * Finds this process's name by matching its pid in the running-process list. It returns ""
     * when there is no match, and onCreate then skips all setup.
     */
    private String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return "";
    }

    /**
     * Write-through setter: the field and its preference stay equal, so a later reset and lazy
     * reload returns the same value.
     */
    public static void setUnreadMessageCount(int count) {
        unreadMessageCount = count;
        PreferenceUtil.putInt(PreferenceUtil.KEY_UNREAD_MESSAGE_COUNT, count);
    }

    public static void setUserId(long userId2) {
        userId = userId2;
        PreferenceUtil.putLong(PreferenceUtil.KEY_USER_ID, userId);

    }

    /**
     * The cached profile is replaced by the one inside the login response. initUserRelatedKeys
     * runs only on the first login of a session and before the writes below. The remaining writes
     * mark the login valid and persist the user id, encrypted id, login info and profile.
     */
    public static void setLoginInfo(LoginResponseMessage loginInfo2) {
        LogUtil2.info(TAG, "setLoginInfo");
        loginInfo = loginInfo2;
        userProfile = loginInfo2.getUserInfo();
        if (!loginInfoSaved) {
            PreferenceUtil.initUserRelatedKeys(userProfile.userid);
            loginInfoSaved = true;
        }
        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, true);
        PreferenceUtil.putLong("KEY_LOGIN_USER_ID", userProfile.userid);
        PreferenceUtil.putString("KEY_ENCRYPED_ID", userProfile.encryptedUserid);
        PreferenceUtil.saveLoginInfo(loginInfo2);
        PreferenceUtil.saveLoginUserInfo(userProfile);
    }

    public static void setSettings(SystemPreferenceMessage cachedCountTotal2) {
        cachedCountTotal = cachedCountTotal2;
        PreferenceUtil.saveMessage(cachedCountTotal2);
    }

    /**
     * Also rewrites KEY_LOGIN_USER_ID, so the fallback in getSyncedAtUnused matches the new
     * profile.
     */
    public static void setUserProfile(UserBaseInfoBean userProfile2) {
        userProfile = userProfile2;
        PreferenceUtil.putLong("KEY_LOGIN_USER_ID", userProfile2.userid);
        PreferenceUtil.saveLoginUserInfo(userProfile2);
    }

    public static void setThirdSocial(UserInfo userProfile) {
        thirdSocialConfig = userProfile;
        PreferenceUtil.saveThirdUserInfo(userProfile);
    }

    public static void displayThumbnail(String path, ImageView view) {
        ImageLoader.getInstance().displayImage(String.format("%s_1.jpg", path), view, avatarDisplayOptions);
    }

    /**
     * The wrapper passes false for the actual-size check and overrides the size the loader reads.
     * The result is the view's width or height times scale. If the view has not been measured yet
     * (0 or less), the library's fallback size is used instead. A 400×300 view at scale 0.5
     * decodes to about 200×150.
     */
    public static void displayScaled(String uri, ImageView imageView, final float scale, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView, false) {
            @Override
            public int getWidth() {
                int width = imageView.getWidth();
                if (width <= 0) {
                    width = super.getWidth();
                }
                return (int) (width * scale);
            }

            @Override
            public int getHeight() {
                int height = imageView.getHeight();
                if (height <= 0) {
                    height = super.getHeight();
                }
                return (int) (height * scale);
            }
        }, options);
    }

    /**
     * The loader always sees the given width and height, whatever the view's size. This fixes the
     * decode size, for example before the view is laid out.
     */
    public static void displayFixedSize(String uri, ImageView imageView, final int width, final int height, DisplayImageOptions options) {

        ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView, false) {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }
        }, options);
    }

    /**
     * The caller supplies the options, for example getNoPlaceholderOptions or
     * getAdsDisplayOptions.
     */
    public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public static void displayWithListener(String uri, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, defaultDisplayOptions, listener);

    }

    public static void displayWithOptions(String uri, ImageView imageView, ImageLoadingListener listener,
                                          DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);

    }

    /**
     * loadImage does not bind to a view. The bitmap is decoded for the holder's size and delivered
     * only through the listener.
     */
    public static void displayIntoHolder(String uri, ImageSize holder, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(uri, holder, defaultDisplayOptions, listener);

    }

    /**
     * True until the training item has been clicked once, because the flag defaults to true. After
     * that it is true only while the stored training message count is above 0.
     */
    public static boolean hasNewTrainingMsg() {
        boolean isFirstClick = PreferenceUtil
                .getBoolean("KEY_IS_FIRST_CLICK_TRINING_ITEM", true);
        int unreadCount = PreferenceUtil
                .getInt(PreferenceUtil.trainingMsgCountKey, 0);
        boolean result = isFirstClick || unreadCount > 0;

        LogUtil2.debug(TAG, "isHasNewTrainingMsg() returned: " + result);

        return result;
    }

    /**
     * Rejects null or empty URLs, then rejects one fixed placeholder URL. FeatureFlags.enabled
     * chooses which of the two hosts that placeholder is compared against.
     */
    public static boolean isImageUrlValid(String url) {
        // no url
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (FeatureFlags.enabled) {
            return !"http://www.app.example/storage/timeline.png".equals(url);
        } else {
            return !"http://dist.app.example/storage/timeline.png".equals(url);
        }

    }

    public static void setUnreadNoticeCount(int count) {
        unreadNoticeCount = count;
        PreferenceUtil.putInt(PreferenceUtil.KEY_UNREAD_NOTICE_COUNT, count);
    }

    public static void setLastUpdateTime(long l) {
        lastUpdateTime = l;
        PreferenceUtil.putLong(PreferenceUtil.KEY_LAST_UPDATE_TIME, l);

    }

    /**
     * Updates both the field and liveIdKey, unlike setStoredLivingId, which writes only its own
     * key.
     */
    public static void setLivingId(String lid) {
        LogUtil2.debug(TAG, "[setLivingId] = " + lid);
        livingId = lid;
        PreferenceUtil.putString(PreferenceUtil.liveIdKey, lid);
    }

    public static void displayAvatar(String path, ImageView view) {
        ImageLoader.getInstance().displayImage(String.format("%s_2.jpg", path), view, avatarDisplayOptions);

    }

    public static void setAppActive(boolean b) {
        appActive = b;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static void setPendingFriendRequestCount(int count) {
        pendingFriendRequestCount = count;
        PreferenceUtil.putInt(PreferenceUtil.KEY_PENDING_FRIEND_REQUEST_COUNT, count);
    }

    /**
     * No field caches this value, so getLocalTimestamp reads storage on every call.
     */
    public static void setLocalTimestamp(long local) {
        PreferenceUtil.putLong(PreferenceUtil.KEY_LOCAL_TIMESTAMP, local);
    }

    /**
     * Logs under the same "[setLivingId]" text as setLivingId, but it writes only
     * KEY_STORED_LIVING_ID and leaves the livingId field alone.
     */
    public static void setStoredLivingId(String lid) {
        LogUtil2.debug(TAG, "[setLivingId] = " + lid);
        PreferenceUtil.putString(PreferenceUtil.KEY_STORED_LIVING_ID, lid);
    }

    public static void displayWithDefaults(String path, ImageView view) {
        ImageLoader.getInstance().displayImage(path, view, defaultDisplayOptions);

    }

    public static DisplayImageOptions getDefaultDisplayOptions() {
        return defaultDisplayOptions;
    }

    /**
     * A scale of 1 makes the decode size equal the measured view size, with the default
     * placeholders.
     */
    public static void displayDefault(String uri, ImageView imageView) {
        displayScaled(uri, imageView, 1, defaultDisplayOptions);
    }

    public static void setPendingInviteCount(int count) {
        pendingInviteCount = count;
        PreferenceUtil.putInt(PreferenceUtil.KEY_PENDING_INVITE_COUNT, count);
    }

    /**
     * Stored without a memory copy. getServerTime reads the preference each time.
     */
    public static void setServerTime(long serverTime) {
        PreferenceUtil.putLong(PreferenceUtil.KEY_SERVER_TIME, serverTime);

    }

    public static DisplayImageOptions getNoPlaceholderOptions() {
        return noPlaceholderOptions;
    }

    public static void setNewRelationUserCount(int count) {
        newRelationUserCount = count;
        PreferenceUtil.putInt(PreferenceUtil.newRelationFriendCountKey, count);
    }

    /**
     * Persisted only. getSyncedAt reads it straight from storage.
     */
    public static void setSyncedAt(long timeInUs) {
        PreferenceUtil.putLong(PreferenceUtil.KEY_SYNCED_AT, timeInUs);
    }

    /**
     * Built on first call rather than in onCreate, so it is never null once requested.
     */
    public static DisplayImageOptions getAdsDisplayOptions() {
        if (adsDisplayOptions == null) {
            adsDisplayOptions = buildDefaultDisplayOptions();
        }
        return adsDisplayOptions;

    }

    public static void setNewPotentialFriendCount(int count) {
        newPotentialFriendCount = count;
        PreferenceUtil.putInt(PreferenceUtil.newPotentialFriendCountKey, count);
    }

    /**
     * Always writes storage. A -1 passed here would make getActivityId reload from storage on its
     * next call.
     */
    public static void setActivityId(long id) {
        LogUtil2.debug(TAG, "setActivityId = " + id);
        activityId = id;
        PreferenceUtil.putLong(PreferenceUtil.activityIdKey, id);

    }

    /**
     * The queue is created on first use from this Context and reused afterwards.
     */
    public RequestQueue getAnalyticsClient() {
        if (analyticsClient == null) {
            analyticsClient = Volley.newRequestQueue(this);
        }
        return analyticsClient;
    }

    public void showToast(int resMsg) {
        Toast.makeText(this, resMsg, Toast.LENGTH_SHORT).show();

    }

    /**
     * False when no profile can be found, even from storage. Otherwise it compares the user id
     * exactly.
     */
    public static boolean isCurrentUser(long otherUserId) {
        UserBaseInfoBean profile = getUserProfile();
        return profile != null && profile.userid == otherUserId;

    }

    /**
     * Lazily loaded from the saved third-party user info. setThirdSocial replaces it, and
     * clearAllUserData sets it back to null.
     */
    public static UserInfo getThirdSocial() {
        if (thirdSocialConfig == null) {
            thirdSocialConfig = PreferenceUtil.getThirdUserInfo();
        }
        return thirdSocialConfig;
    }

    /**
     * No cache: each call reads "KEY_ENCRYPED_ID", which setLoginInfo writes. It returns "" when
     * the key is absent.
     */
    public static String getEncryptedUserId2() {
        String encryptedId = PreferenceUtil.getString("KEY_ENCRYPED_ID", "");
        LogUtil2.debug(TAG, "getEncryptedUserId() returned: " + encryptedId);
        return encryptedId;
    }

    /**
     * Reloads from storage only when the field is null. Callers such as hasUnreadItems and
     * getUserStats then call methods on the result directly.
     */
    public static LoginResponseMessage getLoginInfo() {
        if (loginInfo == null) {
            loginInfo = PreferenceUtil.getLoginInfo();
        }
        return loginInfo;
    }

    /**
     * A profile whose userid is 0 is treated as missing and reloaded, as well as a null one.
     */
    public static UserBaseInfoBean getUserProfile() {
        if (userProfile == null || userProfile.userid == 0L) {
            userProfile = PreferenceUtil.getLoginUserInfo();
        }
        return userProfile;

    }

    public static String getPendingNote() {
        return pendingNote;
    }

    /** The server's activity time stamp that setUserId stores (ContextWrapper owns getUserId). */
    public static long getActivityTs() {
        // Returns the userId field, which is the value setUserId writes. When it is still -1, it
        // is first loaded from KEY_USER_ID.
        if (userId == -1) {
            userId = PreferenceUtil.getLong(PreferenceUtil.KEY_USER_ID);
        }
        return userId;
    }

    /** The signed-in user's id. */
    public static long getUid() {
        // Delegates to getSyncedAtUnused, which resolves the logged-in user's id from the cached
        // profile or storage.
        return getSyncedAtUnused();
    }

    public static long getLastUpdateTime() {
        // -1 triggers one read of KEY_LAST_UPDATE_TIME. After that the field is returned until
        // setLastUpdateTime or clearAllUserData changes it.
        if (lastUpdateTime == -1) {
            lastUpdateTime = PreferenceUtil.getLong(PreferenceUtil.KEY_LAST_UPDATE_TIME);
        }
        return lastUpdateTime;
    }

    public static int getUnreadMessageCount() {
        // Stored 0 is the default when the key was never written.
        if (unreadMessageCount == -1) {
            unreadMessageCount = PreferenceUtil.getInt(PreferenceUtil.KEY_UNREAD_MESSAGE_COUNT, 0);
        }
        return unreadMessageCount;
    }

    public static int getUnreadNoticeCount() {
        if (unreadNoticeCount == -1) {
            unreadNoticeCount = PreferenceUtil.getInt(PreferenceUtil.KEY_UNREAD_NOTICE_COUNT, 0);
        }
        return unreadNoticeCount;
    }

    public static int getPendingFriendRequestCount() {
        if (pendingFriendRequestCount == -1) {
            // Uses the one-argument getInt, unlike the message and notice counts, which pass an
            // explicit 0 default.
            pendingFriendRequestCount = PreferenceUtil
                    .getInt(PreferenceUtil.KEY_PENDING_FRIEND_REQUEST_COUNT);
        }
        return pendingFriendRequestCount;
    }

    public static int getPendingInviteCount() {
        if (pendingInviteCount == -1) {
            pendingInviteCount = PreferenceUtil.getInt(PreferenceUtil.KEY_PENDING_INVITE_COUNT);
        }
        return pendingInviteCount;
    }

    public static long getLocalTimestamp() {
        return PreferenceUtil.getLong(PreferenceUtil.KEY_LOCAL_TIMESTAMP);
    }

    public static long getServerTime() {
        return PreferenceUtil.getLong(PreferenceUtil.KEY_SERVER_TIME);
    }

    /**
     * Prefers the in-memory profile's id when it is positive. Otherwise it reads
     * KEY_LOGIN_USER_ID, which setLoginInfo and setUserProfile write. It does not call
     * getUserProfile, so the cached profile is not reloaded here.
     */
    public static long getSyncedAtUnused() {
        long id = 0;
        if (userProfile != null && userProfile.userid > 0) {
            id = userProfile.userid;
        } else {
            id = PreferenceUtil.getLong("KEY_LOGIN_USER_ID");
        }
        return id;
    }

    public static long getSyncedAt() {
        return PreferenceUtil.getLong(PreferenceUtil.KEY_SYNCED_AT);
    }


    public static long getActivityId() {
        if (activityId == -1) {
            // Defaults to 0 when storage has no value. This reload runs only while the field is
            // -1.
            activityId = PreferenceUtil.getLong(PreferenceUtil.activityIdKey, 0L);
        }
        LogUtil2.debug(TAG, "getActivityId = " + activityId);
        return activityId;

    }

    public static String getLivingId() {
        LogUtil2.debug(TAG, "getLivingId");
        // Both null and "" count as unloaded. After clearAllUserData the next call goes back to
        // liveIdKey.
        if (TextUtils.isEmpty(livingId)) {
            LogUtil2.debug(TAG, "read from preferece key = " + PreferenceUtil.liveIdKey);
            livingId = PreferenceUtil.getString(PreferenceUtil.liveIdKey);
        }
        return livingId;
    }

    /**
     * Used by getNewCountTotal and so by hasPendingSync and hasUnreadItems. The debug log runs on
     * every read when enabled.
     */
    public static int getNewRelationUserCount() {
        if (newRelationUserCount == -1) {
            newRelationUserCount = PreferenceUtil.getInt(
                    PreferenceUtil.newRelationFriendCountKey);
        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[NewRelationUserCount] = " + newRelationUserCount);
        }
        return newRelationUserCount;
    }

    public static int getNewPotentialFriendCount() {
        if (newPotentialFriendCount == -1) {
            newPotentialFriendCount = PreferenceUtil.getInt(
                    PreferenceUtil.newPotentialFriendCountKey);
        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[NewPotentialFriendCount] = " + newPotentialFriendCount);
        }
        return newPotentialFriendCount;
    }


    /**
     * Plain flag with no logic of its own. It is only changed through setReady.
     */
    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean b) {
        ready = b;
    }

    /**
     * Passes the message to MessageSender.sendMessage with this application as context.
     */
    public void attachHandler(Message2 msg) {
        MessageSender.sendMessage(this, msg);
    }

    /**
     * Uses sendMessageWithLogin instead of sendMessage, with this application as context.
     */
    public void detachHandler(Message2 msg) {
        MessageSender.sendMessageWithLogin(this, msg);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        LogUtil2.debug(TAG, "setLoginStatus = " + isLoggedIn);
        this.loggedIn = isLoggedIn;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * Setup order matters. The process check comes first, so other processes get none of this.
     * LocalFileUtil is set up before anything that may touch files. The display options are built
     * before the ImageLoader config that uses defaultDisplayOptions. The React host is built last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        String currentProcessName = getProcessName(this);
        LogUtil2.debug(TAG, "process name " + currentProcessName);
        LogUtil2.debug(TAG, "application id cn.evvinix.run");
        // Any process whose name differs from the package id returns here, leaving instance null
        // and nothing initialised. That includes the case where getProcessName returns "".
        if (!"cn.evvinix.run".equals(currentProcessName)) {
            return;
        }


        setLoggedIn(false);
        instance = this;

        // init local file util at first
        LocalFileUtil.getInstance(this);

        // Initializing an imageloader
        defaultDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default_placeholder)
                .showImageForEmptyUri(R.drawable.img_default_placeholder)
                .showImageOnFail(R.drawable.img_default_placeholder).cacheInMemory(true).cacheOnDisk(true).displayer(
                        new SimpleBitmapDisplayer())
                .build();

        // FadeInBitmapDisplayer fades avatars in over 600 ms when they come from the network or
        // disk, but not from the memory cache.
        avatarDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default_avatar)
                .showImageForEmptyUri(R.drawable.img_default_avatar)
                .showImageOnFail(R.drawable.img_default_avatar).cacheInMemory(true).cacheOnDisk(true).displayer(
                        new FadeInBitmapDisplayer(600, true, true, false))
                .build();

        // No placeholder drawables are set, so nothing is shown for loading, an empty URI or a
        // failure.
        noPlaceholderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(
                new SimpleBitmapDisplayer())
                .build();

        // Clears the view before loading, then blurs each decoded bitmap through the
        // post-processor before it is displayed, with radius argument 10.
        blurDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).showImageOnLoading(R.drawable.img_default_placeholder)
                .showImageForEmptyUri(R.drawable.img_default_placeholder)
                .showImageOnFail(R.drawable.img_default_placeholder).cacheInMemory(true).cacheOnDisk(true).displayer(
                        new SimpleBitmapDisplayer())
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return BitmapUtil
                                .blurBitmap(bitmap, 10, false);
                    }
                })
                .build();

        // Images are cached under img_cache in the external cache directory, in an LRU cache of at
        // most 100 × 1024 × 1024 = 104,857,600 bytes. File names are hash codes of the URIs.
        File cacheDir = new File(getExternalCacheDir(), "img_cache");
        HashCodeFileNameGenerator nameGenerator = new HashCodeFileNameGenerator();
        LruDiskCache diskCache;
        try {
            diskCache = new LruDiskCache(cacheDir, nameGenerator, 100L * 1024 * 1024);
        } catch (java.io.IOException e) {
            // A cache that cannot be opened fails onCreate outright instead of leaving ImageLoader
            // uninitialised.
            throw new RuntimeException(e);
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCache(diskCache)
                .defaultDisplayImageOptions(defaultDisplayOptions)
                .build();
        // ImageLoader is a singleton. Every display helper in this class needs this init to have
        // run first.
        ImageLoader.getInstance().init(config);

        // The restart activity is set before init, so crash handling is configured from the start.
        CrashInfoHelper.setRestartActivity(SplashActivity.class);
        CrashInfoHelper.init(this);

        
        LogUtil2.debug(TAG, "before live resource");
        LiveResourceManager.getInstance();
        LogUtil2.debug(TAG, "after live resource");
        WeixinHelper.register();
        WeiboHelper.register();

        LogUtil2.debug(TAG, "CPU_ABI = " + Build.CPU_ABI);
        LogUtil2.debug(TAG, "CPU_ABI2 = " + Build.CPU_ABI2);
        LogUtil2.debug(TAG, " BRAND = " + Build.BRAND);
        LogUtil2.debug(TAG, " MODEL = " + Build.MODEL);
        LogUtil2.debug(TAG, " PRODUCT = " + Build.PRODUCT);

        LogUtil2.debug(TAG, "onCreate hashcode" + hashCode() + " app version = 3.0.6");
        AnalyticsReporter.initAnalytics(this);
        
        // One object serves as both activity and component callbacks, so onTrimMemory and
        // onActivityResumed share the inBackground flag.
        lifecycleCallbacks = new AppLifecycleCallbacks();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        registerComponentCallbacks(lifecycleCallbacks);
        
        MessageSender.init2();
        
        initClipboardManager();

        // Starts SocketStatusService on every main-process start.
        startService(new Intent(this, SocketStatusService.class));

        initReactNativeHost2();
    }

    private AppLifecycleCallbacks lifecycleCallbacks;

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil2.debug(TAG, "onTerminate");
        // Removes the same callbacks object that onCreate registered. That object is null when
        // onCreate returned early.
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        unregisterComponentCallbacks(lifecycleCallbacks);
    }

    /**
     * Detects background and foreground changes. TRIM_MEMORY_UI_HIDDEN marks the app as in the
     * background; the next resumed activity marks it as in the foreground. Each change is reported
     * once, because the flag is checked before acting.
     */
    private static class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
        
        private boolean inBackground = false;
        
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
        
        @Override
        public void onActivityStarted(Activity activity) {
        }
        
        @Override
        public void onActivityResumed(Activity activity) {
            // Acts only after onTrimMemory has set the flag, so ordinary switches between
            // activities report nothing.
            if (inBackground) {
                LogUtil2.debug(TAG, "app went to foreground");
                inBackground = false;
                // Reports code 4 through AnalyticsReporter, the counterpart of code 3 sent in
                // onTrimMemory.
                AnalyticsReporter.reportShortOp101((short) 4);
            }
            
        }
        
        @Override
        public void onActivityPaused(Activity activity) {
            LogUtil2.debug(TAG, "onActivityPaused");
            
        }
        
        @Override
        public void onActivityStopped(Activity activity) {
        }
        
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
            
        }
        
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            
        }
        
        @Override
        public void onLowMemory() {
        }
        
        @Override
        public void onTrimMemory(int i) {
            Log.d(TAG, "onTrimMemory() called with: level = [" + i + "]");
            // Only the UI_HIDDEN level counts, and only once per stay in the background. Other
            // trim levels are just logged.
            if (!inBackground && i == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                LogUtil2.debug(TAG, "app went to background");
                inBackground = true;
                // Frees decoded bitmaps from memory while no UI is visible. The disk cache is
                // kept.
                ImageLoader.getInstance().clearMemoryCache();
                AnalyticsReporter.reportShortOp101((short) 3);
            }
        }
        
    }

    // Versions of the two contact lists: what the server last announced and what this device
    // last loaded. The contacts screen reloads a list whose local version is behind.
    public static int getRelationFriendServerVersion() {
        // Stored without a memory cache, so each call reads the preference. The default is 0 when
        // the key is absent.
        return PreferenceUtil.getInt(PreferenceUtil.contactVersionServerKey, 0);
    }

    public static void setRelationFriendServerVersion(int version) {
        PreferenceUtil.putInt(PreferenceUtil.contactVersionServerKey, version);
    }

    public static int getRelationFriendLocalVersion() {
        return PreferenceUtil.getInt(PreferenceUtil.contactVersionLocalKey, 0);
    }

    public static void setRelationFriendLocalVersion(int version) {
        PreferenceUtil.putInt(PreferenceUtil.contactVersionLocalKey, version);
    }

    /**
     * Potential-friend versions use their own pair of keys, independent of the relation-friend
     * pair. They also default to 0, so a fresh install starts with equal server and local
     * versions.
     */
    public static int getPotentialFriendServerVersion() {
        return PreferenceUtil.getInt(PreferenceUtil.protentialFriendVersionServerKey, 0);
    }

    public static void setPotentialFriendServerVersion(int version) {
        PreferenceUtil.putInt(PreferenceUtil.protentialFriendVersionServerKey, version);
    }

    public static int getPotentialFriendLocalVersion() {
        return PreferenceUtil.getInt(PreferenceUtil.protentialFriendVersionLocalKey, 0);
    }

    /**
     * Write-only: nothing here caches it. The next getPotentialFriendLocalVersion reads this value
     * back from storage.
     */
    public static void setPotentialFriendLocalVersion(int version) {
        PreferenceUtil.putInt(PreferenceUtil.protentialFriendVersionLocalKey, version);
    }
}
