// Stand-in for the QQ SDK's Tencent entry point (QQ SDK and app not available). The methods keep the
// short names the app calls: a(Activity, String, IUiListener) = login, answered at once for this
// install's QQ identity (standin.SdkStandIn); a(Activity, Bundle, IUiListener) = share to QQ, handed
// to the QQ app's share page (package com.tencent.mobileqq); a(int, int, Intent) = activity result;
// b() = the login's token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SdkStandIn;

public class Tencent {
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE_TO_QQ";
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Login: answers the openid/access_token JSON the QQ app returns once the user approves. */
    public void a(Activity activity, String scope, final IUiListener listener) {
        final String openId = "QQ" + SdkStandIn.identity(activity, "qq_openid");
        final String accessToken = accessToken(activity);
        SdkStandIn.answer(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject().put("ret", 0).put("openid", openId)
                            .put("access_token", accessToken).put("expires_in", 7776000L);
                    token.setOpenId(openId);
                    token.setAccessToken(accessToken, "7776000");
                    listener.onComplete(answer);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }

    /** Share to QQ: opens QQ's share page with the parameters; the answer is "shared". */
    public void a(Activity activity, Bundle params, final IUiListener listener) {
        SdkStandIn.handOver(activity, "com.tencent.mobileqq", ACTION_SHARE, params);
        if (listener != null) {
            SdkStandIn.answer(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onComplete(new JSONObject().put("ret", 0));
                    } catch (JSONException e) {
                        listener.onError(new UiError(-1, e.getMessage(), null));
                    }
                }
            });
        }
    }

    /** The answers come straight from the stand-in, so there is nothing left to read here. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public QQToken b() {
        return token;
    }

    public static String accessToken(Context context) {
        return "qq" + SdkStandIn.identity(context, "qq_token");
    }
}
