/*
 * Wraps the WeChat SDK for login, for image and webpage sharing, and for parsing token and profile
 * JSON, using static methods that share one API handle and one token. register must run before any
 * other call, because isInstalled uses the handle directly. Login starts with requestAuth; a
 * WeixinToken built by parseToken and stored with setToken later supplies the tokens that
 * parseUserInfo copies. Share methods build a WXMediaMessage and wrap it in a SendMessageToWX
 * request whose scene comes from an int: 0 gives WXSceneTimeline and any other value gives
 * WXSceneSession. The request then goes to sendReq.
 */
package cn.evvinix.run.thirdsocial;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.graphics.BitmapCompat;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.DialogUtil;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinHelper {
    private static IWXAPI api;
    /**
     * Set only by setToken; parseUserInfo reads it, so setToken must run before parseUserInfo.
     */
    private static WeixinToken token;

    public static boolean isInstalled() {
        // Requires register to have created api first.
        return api.isWXAppInstalled();
    }

    /**
     * 注册激活微信分享
     */
    public static void register() {
        api = WXAPIFactory.createWXAPI(MyApplication.getInstance(), "YOUR_WEIXIN_APP_ID", true);
        LogUtil2.debug("WeiXin", "[APP_ID] = YOUR_WEIXIN_APP_ID");
        api.registerApp("YOUR_WEIXIN_APP_ID");
    }

    /**
     * 启动微信的授权登陆
     */
    public static void requestAuth() {
        // sendReq only dispatches the request; no result comes back through this method.
        if (!isInstalled()) {
            DialogUtil.showToast(MyApplication.getInstance(), R.string.toast_no_install_weixin);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        req.scope = "snsapi_userinfo";
        //用于保持请求和回调的状态，授权请求后原样带回给第三方。
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Saves and sends the bitmap as an image on an AsyncTask behind a progress dialog. A thumbnail
     * is attached only when scene is 1.
     */
    public static void shareImage(final BaseActivity act, final Bitmap bitmap, final int scene, final String desc) {
        if (!isInstalled()) {
            DialogUtil.showToast(MyApplication.getInstance(), R.string.toast_no_install_weixin);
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
                LogUtil2.debug("WeiXin", "[bitmap size] =" + BitmapCompat.getAllocationByteCount(bitmap));
                WXImageObject imageObject = new WXImageObject();
                WXMediaMessage msg = new WXMediaMessage();
                String path = "";
                try {
                    // The file is named by the current milliseconds, for example 12345.jpg, and
                    // saveBitmap's returned path is used. If saving throws, the exception is
                    // swallowed and imagePath stays empty.
                    path = BitmapUtil.saveBitmap(System.currentTimeMillis() + ".jpg", bitmap);
                } catch (Exception e) {
                }
                imageObject.imagePath = path;
                msg.mediaObject = imageObject;
                msg.title = desc;
                // This check is only logged: raw size is rowBytes times height, compared with
                // 10485760 bytes (10 MiB). A 2000x1500 ARGB_8888 bitmap is 8000 × 1500 =
                // 12,000,000 bytes, so this logs true, yet the send still goes ahead.
                LogUtil2.error("WeiXin", "[bitmap size overflow] = " + (bitmap.getRowBytes() * bitmap.getHeight() > 10485760));
                LogUtil2.error("WeiXin", "[checkArgs] = " + imageObject.checkArgs());
                // Scene 1, which maps to WXSceneSession, gets a thumbnail from scaleBitmap; if
                // that thumbnail's allocation exceeds 30720 bytes (30 KiB), it is compressed once.
                if (scene == 1) {
                    Bitmap thumbBmp = BitmapUtil.scaleBitmap(bitmap, 100);
                    if (BitmapCompat.getAllocationByteCount(thumbBmp) > 30720) {
                        thumbBmp = BitmapUtil.compressBitmap(thumbBmp, 30);
                    }
                    msg.thumbData = BitmapUtil.toByteArray(thumbBmp, true);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img");
                req.message = msg;
                // 0 分享到朋友圈，其他分享到会话
                req.scene = scene != 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                LogUtil2.error("WeiXin", "[req checkArgs] = " + req.checkArgs());
                api.sendReq(req);

                // Recycled on the worker thread after sendReq, so the caller gives up the bitmap
                // and must not use it afterwards.
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                return null;
            }

            protected void handleResult(String result) {
                DialogUtil.dismissProgress();
            }
        }.execute();
    }

    public static void setToken(WeixinToken token) {
        WeixinHelper.token = token;
    }

    /**
     * thumb must be non-null because its size is read directly. Above 30720 bytes it is compressed
     * once; for example, a 100x100 ARGB_8888 bitmap is 40000 bytes, so it is compressed. The
     * 32768-byte check is only logged.
     */
    private static void sendWebpage(String url, String title, String desc, Bitmap thumb, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        LogUtil2.debug("WeiXin", "WXWebpageObject checkArgs = " + webpage.checkArgs());

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        if (BitmapCompat.getAllocationByteCount(thumb) > 30720) {
            thumb = BitmapUtil.compressBitmap(thumb, 30);
        }
        msg.thumbData = BitmapUtil.toByteArray(thumb, false);
        LogUtil2.debug("WeiXin", "ThumbData.size.check = " + (msg.thumbData.length > 32768));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // 0 分享到朋友圈，其他分享到会话
        req.scene = scene != 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        LogUtil2.debug("WeiXin", "checkArgs = " + req.checkArgs());
        api.sendReq(req);
    }

    /**
     * Passes scene 0, which sendWebpage maps to WXSceneTimeline. Returns true once the request is
     * dispatched and false only when WeChat is missing.
     */
    public static boolean shareWebpageSession(String url, String title, String desc, Bitmap thumb) {
        boolean shared = false;
        if (!WeixinHelper.isInstalled()) {
            DialogUtil.showToast(MyApplication.getInstance(), R.string.toast_no_install_weixin);
            return shared;
        }
        sendWebpage(url, title, desc, thumb, 0);
        shared = true;
        return shared;
    }

    /**
     * Missing strings become empty strings, and a missing sex defaults to 1. Only sex 1 maps to
     * gender 1; for example, 2 gives 0. The open id stored is the unionid value. Malformed JSON
     * throws only in the constructor, leaving these fields unset.
     */
    public static UserInfo parseUserInfo(String obj) {
        LogUtil2.debug("WeiXin", "[weixin user info] = " + obj);
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject result = new JSONObject(obj);
            String nickName = result.optString("nickname");
            String headimgurl = result.optString("headimgurl");
            int sex = result.optInt("sex", 1);
            String unionId = result.optString("unionid");
            userInfo.setNickname(nickName);
            userInfo.setAvatarUrl(headimgurl);
            userInfo.setGender(sex == 1 ? (byte) 1 : (byte) 0);
            userInfo.setOpenId(unionId);
            userInfo.setAccessToken(token.getAccessToken());
            userInfo.setSessionToken(token.getRefreshToken());
            userInfo.setPlatform(1);
        } catch (JSONException exp) {
            LogUtil2.error("WeiXin", "解析出错----->" + exp.getMessage());
        }
        return userInfo;
    }

    /**
     * Appends the current milliseconds to type; for example, "img" at 12345 gives "img12345". A
     * null type yields the digits alone.
     */
    public static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Missing fields default to empty strings, and expires_in defaults to 0. Only the constructor
     * can throw, so malformed input returns a token with null strings and 0 expiry.
     */
    public static WeixinToken parseToken(String obj) {
        WeixinToken weixinToken = new WeixinToken();
        try {
            JSONObject result = new JSONObject(obj);
            String accessToken = result.optString("access_token", "");
            String unionId = result.optString("unionid", "");
            long expiresIn = result.optLong("expires_in", 0L);
            weixinToken.setAccessToken(accessToken);
            weixinToken.setExpiresIn(expiresIn);
            weixinToken.setUnionId(unionId);
            weixinToken.setRefreshToken(result.optString("refresh_token", ""));
        } catch (JSONException exp) {
            LogUtil2.error("WeiXin", "解析出错----->" + exp.getMessage());
        }
        return weixinToken;
    }

    /**
     * Null until register runs.
     */
    public static IWXAPI getApi() {
        return api;
    }

    /**
     * Passes scene 1, which sendWebpage maps to WXSceneSession. Returns true unless WeChat is
     * missing.
     */
    public static boolean shareWebpageTimeline(String url, String title, String desc, Bitmap thumb) {
        boolean shared = true;
        if (!WeixinHelper.isInstalled()) {
            DialogUtil.showToast(MyApplication.getInstance(), R.string.toast_no_install_weixin);
            shared = false;
            return shared;
        }
        sendWebpage(url, title, desc, thumb, 1);
        return shared;
    }

    /**
     * Holder filled by parseToken and installed through setToken, so that parseUserInfo can copy
     * the access and refresh tokens from it.
     */
    public static class WeixinToken {
        private String accessToken;
        private String unionId;
        private long expiresIn;
        private String refreshToken;

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setExpiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getUnionId() {
            return unionId;
        }

        public void setUnionId(String unionId) {
            this.unionId = unionId;
        }
    }
}
