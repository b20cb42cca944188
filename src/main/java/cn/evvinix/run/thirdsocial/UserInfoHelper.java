/*
 * Groups three user-related helpers: building the profile-page URL for the current user, sending
 * an identity bind/login request built from a UserInfo plus device info, and loading an avatar
 * bitmap compressed to a size limit. Avatar loading hands the callback a bitmap from its failure,
 * completion or cancel handler. When the download fails, is cancelled or yields no bitmap, it
 * falls back to the bundled share icon.
 */
package cn.evvinix.run.thirdsocial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.message.BindIdentityLoginMessage;
import cn.evvinix.run.message.BindIdentityRequest;
import cn.evvinix.run.message.BindIdentityResponse;
import cn.evvinix.run.message.GeneralLoginInfo;
import cn.evvinix.run.message.SNSUserIdentity;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.net.TimeoutListener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class UserInfoHelper {

    /**
     * Uses the encrypted user id, or getSyncedAtUnused as a decimal string when that id is null or
     * empty. FeatureFlags.enabled picks which of two hosts serves the page, and String.format
     * inserts the id as is.
     */
    public static String getUserInfoPageUrl() {
        String id = MyApplication.getEncryptedUserId2();
        if (TextUtils.isEmpty(id)) {
            id = MyApplication.getSyncedAtUnused() + "";
        }
        String pattern = FeatureFlags.enabled ?
                "http://www.sportsapp.example/h5/dist/user-info.html?userID=%s" :
                "http://dist.sportsapp.example/h5/dist/user-info.html?userID=%s";
        return String.format(pattern, id);
    }

    /**
     * Tokens are sent as stored, already carrying the device-id prefix added by UserInfo, and the
     * three zero values after gender are fixed. The listener is attached before the request is
     * passed to detachHandler.
     */
    public static void submitUserInfo(UserInfo userInfo, TimeoutListener<BindIdentityResponse> listener) {
        SNSUserIdentity identity = new SNSUserIdentity(userInfo.getOpenId(), userInfo.getPlatform());
        GeneralLoginInfo loginInfo = DeviceInfoUtil.buildDeviceInfo();
        BindIdentityLoginMessage message = new BindIdentityLoginMessage(identity,
                userInfo.getAccessToken(),
                userInfo.getSessionToken(),
                userInfo.getAvatarUrl(),
                userInfo.getNickname(),
                userInfo.getGender(),
                (short) 0,
                (byte) 0,
                (byte) 0,
                loginInfo);
        BindIdentityRequest request = new BindIdentityRequest(MyApplication.getPendingNote(),
                null, message);
        request.setListener4(listener);
        MyApplication.getInstance().detachHandler(request);
    }

    /**
     * The decode size is fixed at 150 by 150 whatever maxLength is; maxLength only bounds the
     * compressed result.
     */
    public static void loadAvatarWithMaxLength(String url, int maxLength, final BitmapCallback callback) {
        ImageSize size = new ImageSize(150, 150);
        loadAvatarWithSize(url, size, maxLength, callback);
    }

    public static void loadAvatar(String url, final BitmapCallback callback) {
        // 32 * 1024 = 32768, which reaches compressBitmapToSize as 32768 / 1024 = 32.
        loadAvatarWithMaxLength(url, 32 * 1024, callback);
    }

    public static void loadAvatarWithSize(String url, final ImageSize size, final int maxLength, final BitmapCallback callback) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("ThirdSocial", "avatarUrl = " + url + ", imageSize = " + size + ", maxLength = " + maxLength);
        }
        MyApplication.displayIntoHolder(url, size, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                /* no-op */
            }

            // Also called from onLoadingComplete with a null reason, so this handler must not read
            // failReason.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Resources resources = MyApplication.getInstance().getResources();
                Bitmap original = BitmapUtil.decodeResourceScaled(resources,
                        R.drawable.icon_share, size.getWidth(), size.getHeight());
                // maxLength / 1024 is integer division: 1500 gives 1, and anything below 1024
                // gives 0.
                callback.onBitmapReady(BitmapUtil.compressBitmapToSize(original, maxLength / 1024));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // a user without an avatar has no URL: the loader completes with no bitmap
                if (bitmap == null) {
                    onLoadingFailed(s, view, null);
                    return;
                }
                // A downloaded bitmap is compressed with the same limit as the fallback icon.
                Bitmap result = BitmapUtil.compressBitmapToSize(bitmap, maxLength / 1024);
                callback.onBitmapReady(result);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // display default head
                Resources resources = MyApplication.getInstance().getResources();
                Bitmap original = BitmapUtil.decodeResourceScaled(resources,
                        R.drawable.icon_share, size.getWidth(), size.getHeight());
                callback.onBitmapReady(BitmapUtil.compressBitmapToSize(original, maxLength / 1024));
            }
        });
    }

    /**
     * Receives either the compressed avatar or the compressed fallback icon.
     */
    public interface BitmapCallback {
        public void onBitmapReady(Bitmap bitmap);
    }
}
