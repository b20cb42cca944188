// Stand-in for the Weibo SDK's SsoHandler (Weibo SDK and app not available): authorizing answers at
// once for this install's Weibo identity (standin.SdkStandIn), as if the user approved.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import standin.SdkStandIn;

public class SsoHandler {
    private final Activity activity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = tokenBundle(activity);
        SdkStandIn.answer(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    /** The authorization answer for this install: uid, access and refresh token, lifetime. */
    public static Bundle tokenBundle(android.content.Context context) {
        Bundle values = new Bundle();
        values.putString("uid", SdkStandIn.identity(context, "weibo_uid"));
        values.putString("access_token", "wb" + SdkStandIn.identity(context, "weibo_token"));
        values.putString("refresh_token", "wbr" + SdkStandIn.identity(context, "weibo_token"));
        values.putString("expires_in", "2592000");
        return values;
    }
}
