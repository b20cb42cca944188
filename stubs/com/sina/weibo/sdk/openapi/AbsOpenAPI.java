// Stand-in for the Weibo SDK's AbsOpenAPI (Weibo SDK and Weibo's servers not available): base of the
// open-API calls. It answers users/show for this install's Weibo identity (standin.SdkStandIn)
// when the token is the one its authorization gave, and fails otherwise, as Weibo's server would.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SdkStandIn;

public abstract class AbsOpenAPI {
    protected static final String API_SERVER = "https://api.weibo.com/2";
    protected final Context mContext;
    protected final String mAppKey;
    protected final Oauth2AccessToken mAccessToken;

    public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mContext = context;
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    protected void requestAsync(final String url, final WeiboParameters params, String httpMethod,
                                final RequestListener listener) {
        SdkStandIn.answer(new Runnable() {
            @Override
            public void run() {
                String token = SsoHandler.tokenBundle(mContext).getString("access_token");
                String uid = SdkStandIn.identity(mContext, "weibo_uid");
                if (mAccessToken == null || !token.equals(mAccessToken.getToken())) {
                    listener.onWeiboException(new WeiboException("invalid_access_token"));
                } else if (!url.endsWith("/users/show.json") || !uid.equals(params.get("uid"))) {
                    listener.onWeiboException(new WeiboException("not found: " + url));
                } else {
                    try {
                        listener.onComplete(new JSONObject().put("id", Long.parseLong(uid))
                                .put("name", "weibo_" + uid.substring(uid.length() - 4))
                                .put("avatar_large", "").put("gender", "m").toString());
                    } catch (JSONException e) {
                        listener.onWeiboException(new WeiboException(e.getMessage()));
                    }
                }
            }
        });
    }
}
