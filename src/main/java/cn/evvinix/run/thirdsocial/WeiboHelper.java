/*
 * Wraps the Weibo SDK for login, sharing and profile parsing, using static methods that share one
 * share-API handle and one cached access token. register must run first: until it does,
 * isInstalled is false and every share method stops with a toast. Tokens come in through
 * saveToken, which updates the cache and preferences, and go out through getAccessToken, which
 * loads from preferences on first use. Each share method builds a multi-message and wraps it in a
 * request keyed by the current milliseconds. It then passes the request to sendRequest with the
 * current token, and the callback stores any token that comes back.
 */
package cn.evvinix.run.thirdsocial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.weibo.WeiboUserApi;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LocalFileUtil;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboHelper {
    private static String logTag = "WeiBo";
    /**
     * Created by register and used by every share method; while it is null, isInstalled reports
     * false.
     */
    private static IWeiboShareAPI shareApi;

    /**
     * 微博{@link Oauth2AccessToken}最新的token信息
     */
    private static Oauth2AccessToken accessToken;

    /**
     * Loads from preferences only when the cache is null, so after the first successful load the
     * cached token is reused. If preferences yield null, the load is retried on the next call.
     */
    public static Oauth2AccessToken getAccessToken() {
        if (null == accessToken) {
            accessToken = PreferenceUtil.getWeiboToken();
        }
        return accessToken;
    }

    public static boolean isInstalled() {
        return null != shareApi && shareApi.isWeiboAppInstalled();
    }

    /**
     * 注册激活微博分享
     */
    public static void register() {
        // Must run before any share call; calling it again replaces the handle with a new one.
        shareApi = WeiboShareSDK.createWeiboAPI(MyApplication.getInstance(), "YOUR_WEIBO_APP_KEY");
        shareApi.registerApp();
    }

    /**
     * 启动微博的授权登陆
     */
    public static void startAuthorize(Activity act) {
        Toast.makeText(act, "正在跳转微博授权", Toast.LENGTH_SHORT).show();
        //先跳转到第三方授权页面
        ThirdAuthorizeActivity.launchWeibo(act);
    }

    /**
     * Calls getUid on getAccessToken's result directly, so a stored token must exist;
     * fetchUserInfo also needs the uid to be numeric.
     */
    public static String getUid2() {
        return getAccessToken().getUid();
    }

    /**
     * Callers may pass nulls: a null title or description becomes an empty string and a null thumb
     * becomes an empty byte array. defaultText repeats the title. For example, shareMultiMessage
     * passes only a url, which yields a link with empty title, description and thumbnail.
     */
    private static WebpageObject buildWebpage(String url, String title, String desc, Bitmap thumb) {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title != null ? title : "";
        mediaObject.description = desc != null ? desc : "";
        if (thumb == null) {
            mediaObject.thumbData = new byte[0];
        } else {
            mediaObject.setThumbImage(BitmapUtil.compressBitmap(thumb, 32));
        }
        mediaObject.actionUrl = url;
        mediaObject.defaultText = title == null ? "" : title;  // 默认分享的文本
        // The checkArgs result is only logged; the object is returned whether it passes or not.
        LogUtil2.debug(logTag, "mediaObject checkArgs = " + mediaObject.checkArgs());
        return mediaObject;
    }

    /**
     * 生成图片消息
     */
    public static void shareMultiMessage(Activity act, String url, String title, Bitmap thumb) {
        // Sends a picture, the title as text, and a bare link in one message. If the client is
        // missing, or register has not run, it shows a toast and returns without sending.
        if (!WeiboHelper.isInstalled()) {
            Toast.makeText(act, "没有安装微博客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        ImageObject imageObject = new ImageObject();
        // The thumb bitmap becomes the full image here and is not compressed as it is in
        // buildWebpage.
        imageObject.setImageObject(thumb);
        LogUtil2.debug(logTag, "imageObject checkArgs = " + imageObject.checkArgs());

        TextObject textObject = new TextObject();
        textObject.text = title;
        LogUtil2.debug(logTag, "textObject checkArgs = " + textObject.checkArgs());

        weiboMessage.imageObject = imageObject;
        weiboMessage.textObject = textObject;
        weiboMessage.mediaObject = WeiboHelper.buildWebpage(url, null, null, null);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        LogUtil2.debug(logTag, "checkArgs = " + weiboMessage.checkArgs());

        Oauth2AccessToken accessToken = WeiboHelper.getAccessToken();
        AuthInfo authInfo = new AuthInfo(act, "YOUR_WEIBO_APP_KEY",
                "http://www.sportsapp.example", "");
        // With no stored token, an empty string is sent in place of null.
        String token = accessToken != null ? accessToken.getToken() : "";
        // Errors and cancellation are ignored. Only onComplete acts: it parses the bundle into a
        // token and stores it through saveToken, so getAccessToken and parseUserInfo see it
        // afterwards.
        shareApi.sendRequest(act, request, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException arg0) {
            }

            @Override
            public void onComplete(Bundle bundle) {
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                WeiboHelper.saveToken(newToken);
                LogUtil2.showToast("onAuthorizeComplete");
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Writes the cache and PreferenceUtil together, so the in-memory value and the source
     * getAccessToken loads from stay the same.
     */
    public static void saveToken(Oauth2AccessToken newToken) {
        accessToken = newToken;
        PreferenceUtil.saveWeiboToken(newToken);
    }

    /**
     * Requires a stored token with a numeric uid; otherwise Long.parseLong throws
     * NumberFormatException before any request is made. The JSON response goes to the caller's
     * listener, and parseUserInfo can turn it into a UserInfo.
     */
    public static void fetchUserInfo(RequestListener listener) {
        WeiboUserApi weiboUserApi = new WeiboUserApi(MyApplication.getInstance(), "YOUR_WEIBO_APP_KEY", getAccessToken());
        long uid = Long.parseLong(WeiboHelper.getUid2());
        // 获取用户信息接口
        weiboUserApi.requestUserInfo(uid, listener);
    }

    /**
     * 分享网页和文字到微博
     */
    public static boolean shareWebpage(Activity act, String url, String title, String desc, Bitmap thumb) {
        // Returns true as soon as the request is handed to sendRequest, without waiting for
        // Weibo's reply; it returns false only when the client check fails.
        boolean shared = false;
        if (!WeiboHelper.isInstalled()) {
            Toast.makeText(act, "没有安装微博客户端", Toast.LENGTH_SHORT).show();
            return false;
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // Unlike shareMultiMessage, this message holds only the webpage object, carrying the
        // caller's title, description and thumbnail.
        weiboMessage.mediaObject = WeiboHelper.buildWebpage(url, title, desc, thumb);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        Oauth2AccessToken accessToken = WeiboHelper.getAccessToken();
        AuthInfo authInfo = new AuthInfo(act, "YOUR_WEIBO_APP_KEY",
                "http://www.sportsapp.example", "");
        String token = accessToken != null ? accessToken.getToken() : "";
        shareApi.sendRequest(act, request, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException arg0) {

            }

            @Override
            public void onComplete(Bundle bundle) {
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                WeiboHelper.saveToken(newToken);
                LogUtil2.showToast("onAuthorizeComplete");
            }

            @Override
            public void onCancel() {
            }
        });
        shared = true;
        return shared;
    }

    /**
     * Missing fields become empty strings, and a missing gender defaults to "m". "m" maps to 1 and
     * anything else to 0; for example, "f" gives 0. Tokens are read from the cached field rather
     * than through getAccessToken, so a token must already be loaded or saved. Only the JSONObject
     * constructor throws here, so malformed input returns a UserInfo with none of these fields
     * set.
     */
    public static UserInfo parseUserInfo(String obj) {
        UserInfo userInfo = new UserInfo();
        try {
            LogUtil2.debug(logTag, "[weibo user info] = " + obj);
            JSONObject result = new JSONObject(obj);
            String openId = result.optString("id", "");
            String nickName = result.optString("name", "");
            String avatarUrl = result.optString("avatar_large", "");
            String gender = result.optString("gender", "m");
            userInfo.setGender(gender.equals("m") ? (byte) 1 : (byte) 0);
            userInfo.setOpenId(openId);
            userInfo.setNickname(nickName);
            userInfo.setAvatarUrl(avatarUrl);
            userInfo.setAccessToken(accessToken.getToken());
            userInfo.setSessionToken(accessToken.getRefreshToken());
            userInfo.setPlatform(3);
        } catch (JSONException exp) {
            LogUtil2.error(logTag, "解析出错--->" + exp.getMessage());
        }
        return userInfo;
    }

    /**
     * 在后台保存图片并分享到微博
     *
     * @param shareName 文件名，不含后缀
     */
    public static void shareImageInBackground(final BaseActivity act, final Bitmap bitmap, final String shareName, final String desc) {
        // Saves and sends the bitmap on an AsyncTask while a progress dialog shows; the dialog is
        // dismissed on completion or on cancellation.
        if (!WeiboHelper.isInstalled()) {
            Toast.makeText(act, R.string.toast_not_install_weibo, Toast.LENGTH_SHORT).show();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                DialogUtil.showProgress(act);
            }

            @Override
            protected String doInBackground(Void... params) {
                return doShare(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            @Override
            protected void onCancelled() {
                DialogUtil.dismissProgress();
            }

            /**
             * 具体的分享方法
             */
            protected String doShare(Void... params) {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                // A text part is added only when desc is non-empty, so a null or "" desc sends the
                // image alone.
                if (!TextUtils.isEmpty(desc)) {
                    TextObject textObject = new TextObject();
                    textObject.text = desc;
                    weiboMessage.textObject = textObject;
                }
                ImageObject mediaObject = new ImageObject();
                String path = "";
                try {
                    // The path is rebuilt from the camera directory and shareName; for example,
                    // "run" gives cameraDir/run.png. If saving or locating the directory throws,
                    // the exception is swallowed and imagePath stays empty.
                    BitmapUtil.saveBitmap(shareName + ".png", bitmap);
                    path = String.format("%s/%s.png",
                            LocalFileUtil.getCameraDir(MyApplication.getInstance()).getAbsoluteFile(),
                            shareName);
                } catch (Exception e) {
                }
                mediaObject.imagePath = path;
                weiboMessage.mediaObject = mediaObject;

                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // 用transaction唯一标识一个请求
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;

                Oauth2AccessToken accessToken = WeiboHelper.getAccessToken();
                AuthInfo authInfo = new AuthInfo(act, "YOUR_WEIBO_APP_KEY", "http://www.sportsapp.example", "");
                String token = accessToken != null ? accessToken.getToken() : "";
                shareApi.sendRequest(act, request, authInfo, token, new WeiboAuthListener() {

                    @Override
                    public void onWeiboException(WeiboException arg0) {
                    }

                    @Override
                    public void onComplete(Bundle bundle) {
                        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                        WeiboHelper.saveToken(newToken);
                        LogUtil2.showToast("onAuthorizeComplete");
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                // The bitmap is recycled on the worker thread once the request is sent, so the
                // caller gives up ownership and must not draw or reuse it afterwards.
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                return null;
            }

            // doShare always returns null, so this only dismisses the progress dialog.
            protected void handleResult(String result) {
                DialogUtil.dismissProgress();
            }
        }.execute();
    }

}
