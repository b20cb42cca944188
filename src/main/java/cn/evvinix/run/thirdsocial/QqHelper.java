/*
 * Wraps the Tencent QQ SDK for login, user-info lookup and sharing around one lazily created
 * Tencent instance. After login, parseQqToken turns the response into a QqToken and writes its
 * fields to preferences. saveQqToken then keeps that token in a static field, which
 * parseQqUserInfo reads, so saveQqToken must run first. The share methods build a parameter Bundle
 * and hand it to the SDK, catching and dropping any exception. Image sharing first writes the
 * bitmap to a file on a background task and then shares the local path.
 */
package cn.evvinix.run.thirdsocial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.BitmapUtil;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class QqHelper {

    /**
     * Created on the first getTencent call and reused by every SDK call in this class and by
     * ThirdAuthorizeActivity.
     */
    private static Tencent tencent;
    /**
     * Token of the latest QQ login, assigned only by saveQqToken and read by parseQqUserInfo; it
     * is null until the first save.
     */
    private static QqToken qqToken;

    /**
     * optString gives "" and optLong gives 0 for missing keys, so a response without openid still
     * yields a token with an empty open id. All three values are written to preferences before the
     * token is returned.
     */
    public static QqToken parseQqToken(JSONObject object) {
        QqToken token = new QqToken();
        token.setAccessToken(object.optString("access_token"));
        token.setOpenId(object.optString("openid"));
        token.setExpiresIn(object.optLong("expires_in"));
        PreferenceUtil.putString("KEY_QQ_ACCESS_TOKEN", token.accessToken);
        PreferenceUtil.putString("KEY_QQ_OPEN_ID", token.openId);
        PreferenceUtil.putLong("KEY_QQ_AEXPIRES_IN", token.expiresIn);
        return token;
    }

    public static Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", MyApplication.getInstance());
        }
        return tencent;
    }

    /**
     * Only shows a toast and opens ThirdAuthorizeActivity with the QQ code; the login outcome
     * arrives later as an AuthResult event on EventBus.
     */
    public static void startQqAuth(Activity activity) {
        Toast.makeText(activity, "正在跳转QQ授权", Toast.LENGTH_SHORT).show();
        ThirdAuthorizeActivity.launchQq(activity);
    }

    /**
     * Does nothing when getTencent returns null.
     */
    public static void loginQq(Activity activity, IUiListener listener) {
        Tencent tencent = QqHelper.getTencent();
        if (tencent != null) {
            tencent.a(activity, "all", listener);
        }
    }

    public static void shareWebPageToQq(Activity activity, String url, String title, String summary) {
        final Bundle params = new Bundle();
        params.putString("targetUrl", url);
        params.putString("title", title);
        // An empty path means no local image, which selects the remote imageUrl fallback below.
        String path = "";
        // A previously saved icon.png in the camera directory is reused, so the bundled icon is
        // decoded and written only while that file is absent.
        File imageFile = new File(LocalFileUtil.getCameraDir(activity), "icon.png");
        if (imageFile != null && imageFile.exists()) {
            path = imageFile.getAbsolutePath();
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_share);
            if (bitmap != null) {
                try {
                    BitmapUtil.saveBitmapToFile("icon.png", bitmap);

                    // The path is rebuilt by hand from the camera directory so it names the same
                    // file checked above; if saving throws, path stays empty.
                    path = String.format("%s/icon.png", LocalFileUtil.getCameraDir(activity).getAbsoluteFile());
                } catch (Exception e) {
                }
            }
        }
        if (!TextUtils.isEmpty(path)) {
            params.putString("imageLocalUrl", path);
        } else {
            // With no local image, the current user's profile icon URL is sent instead.
            params.putString("imageUrl", MyApplication.getUserProfile().iconUrl);
        }
        params.putString("summary", summary);
        params.putString("appName", "SportsApp");
        params.putString("appSource", "SportsAppYOUR_QQ_APP_ID");
        // Exceptions from the share call are caught and dropped, so the caller gets no report of a
        // failure.
        if (getTencent() != null) {
            try {
                getTencent().a(activity, params, null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as the callback variant, with no listener.
     */
    public static void shareWebPageWithImageToQq(Activity activity, String url, String title, String summary, String imageUrl) {
        shareWebPageWithImageToQqCallback(activity, url, title, summary, imageUrl, null);
    }

    /**
     * Unlike shareWebPageToQq, the image is always passed as a remote URL and nothing is written
     * to disk; qqShareCallback may be null.
     */
    public static void shareWebPageWithImageToQqCallback(Activity activity, String url, String title, String summary, String imageUrl, IUiListener qqShareCallback) {
        final Bundle params = new Bundle();
        params.putString("targetUrl", url);
        params.putString("title", title);
        params.putString("imageUrl", imageUrl);
        params.putString("summary", summary);
        params.putString("appName", "SportsApp");
        params.putString("appSource", "SportsAppYOUR_QQ_APP_ID");
        if (getTencent() != null) {
            try {
                getTencent().a(activity, params, qqShareCallback);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A progress dialog is shown in onPreExecute and dismissed in onPostExecute or onCancelled,
     * while the file write and share call run in doInBackground. The bitmap is recycled there on
     * every path, so the caller must not draw or reuse it after calling this.
     */
    public static void shareImageToQq(final BaseActivity activity, final Bitmap bitmap, final String fileName) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                DialogUtil.showProgress(activity);
            }

            @Override
            protected String doInBackground(Void... voids) {
                final Bundle shareParams = new Bundle();
                // 5 = image share
                shareParams.putInt("req_type", 5);
                String path = "";
                try {
                    BitmapUtil.saveBitmapToFile(fileName + ".png", bitmap);

                    // Built from the camera directory and fileName, e.g. fileName "run" gives
                    // camera-dir/run.png; it stays empty if saving throws.
                    path = String.format("%s/%s.png", LocalFileUtil.getCameraDir(activity).getAbsoluteFile(), fileName);
                } catch (Exception e) {
                }
                LogUtil2.debug("QQ", "[path] = " + path);
                if (!TextUtils.isEmpty(path) && getTencent() != null) {
                    shareParams.putString("imageLocalUrl", path);
                    shareParams.putString("appName", "SportsApp");
                    shareParams.putString("appSource", "SportsAppYOUR_QQ_APP_ID");
                    if (getTencent() != null) {
                        try {
                            getTencent().a(activity, shareParams, null);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // doInBackground runs off the main thread, so the failure toast is posted to
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showToast(R.string.toast_operation_fail_try_again);
                        }
                    });
                }
                // Recycling is safe at this point because the share call was given the file path,
                // not the bitmap.
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                // No result is needed; onPostExecute only dismisses the dialog.
                return null;
            }

            @Override
            protected void onPostExecute(String url) {
                DialogUtil.dismissProgress();
            }

            @Override
            protected void onCancelled() {
                DialogUtil.dismissProgress();
            }
        }.execute();
    }

    /**
     * Must be called before parseQqUserInfo, which reads the static token; the token is also
     * persisted through PreferenceUtil.
     */
    public static void saveQqToken(QqToken token) {
        qqToken = token;
        PreferenceUtil.saveQqToken(token);
    }


    /**
     * Builds an SDK UserInfo from the application context and the shared Tencent instance and
     * starts the request, whose response goes to listener.
     */
    public static void getQqUserInfo(IUiListener listener) {
        com.tencent.connect.UserInfo userInfo = new com.tencent.connect.UserInfo(MyApplication.getInstance(),
                QqHelper.getTencent().b());
        userInfo.getUserInfo(listener);
    }

    /**
     * 获取手机是否安装QQ
     */
    public static boolean isQqInstalled(Context context) {
        // Scans every installed package and matches by substring, so any package whose name
        // contains either QQ package name counts.
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> infos = manager.getInstalledPackages(0);
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                String packageName = infos.get(i).packageName;
                if (packageName.contains("com.tencent.mobileqq") ||
                        packageName.contains("com.tencent.qqlite")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static UserInfo parseQqUserInfo(JSONObject object) {
        LogUtil2.error("QQ", "qq user json------>" + object.toString());
        UserInfo info = new UserInfo();
        info.setNickname(object.optString("nickname"));
        // The figureurl_qq_2 field becomes the avatar URL.
        info.setAvatarUrl(object.optString("figureurl_qq_2"));
        // 2 = QQ
        info.setPlatform(2);
        // "男" gives 1; any other value gives 0, as does a missing field, because it defaults to
        // "女".
        info.setGender("男".equals(object.optString("gender", "女")) ? (byte) 1 : (byte) 0);
        // Reads the static qqToken saved in QqAuthListener.onComplete; if it was never saved this
        // throws NullPointerException. The same access token fills both token fields, each getting
        // the device-id prefix in UserInfo.
        info.setAccessToken(qqToken.getAccessToken());
        info.setSessionToken(qqToken.getAccessToken());
        info.setOpenId(qqToken.getOpenId());
        return info;
    }

    /**
     * Plain holder for the three values parsed from the login response; its package-private fields
     * are also read directly by parseQqToken.
     */
    public static class QqToken {
        String openId;
        String accessToken;
        long expiresIn;

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public long getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
        }
    }
}
