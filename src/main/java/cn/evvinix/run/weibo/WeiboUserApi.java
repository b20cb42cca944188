package cn.evvinix.run.weibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.AbsOpenAPI;

/**
 * Weibo's user open API: reads a user's public profile (id, name, avatar_large, gender) as JSON.
 */
public class WeiboUserApi extends AbsOpenAPI {

    public WeiboUserApi(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void requestUserInfo(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.put("uid", uid);
        params.put("access_token", mAccessToken.getToken());
        requestAsync(API_SERVER + "/users/show.json", params, "GET", listener);
    }
}
