// Stand-in for the QQ SDK's UserInfo call (QQ SDK and QQ's servers not available): answers the
// profile of this install's QQ identity when the token is the one its login gave, and an error otherwise.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SdkStandIn;

public class UserInfo {
    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context.getApplicationContext();
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        SdkStandIn.answer(new Runnable() {
            @Override
            public void run() {
                if (token == null || !Tencent.accessToken(context).equals(token.getAccessToken())) {
                    listener.onError(new UiError(100016, "access token check failed", null));
                    return;
                }
                String id = SdkStandIn.identity(context, "qq_openid");
                try {
                    listener.onComplete(new JSONObject().put("ret", 0)
                            .put("nickname", "qq_" + id.substring(id.length() - 4))
                            .put("figureurl_qq_2", "").put("gender", "男"));
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
