// Stand-in for the Weibo SDK's WeiboShareSDK (Weibo SDK and app not available): the share API counts
// Weibo as installed and hands each post to the Weibo app's share page (package com.sina.weibo);
// without a stored token it first authorizes for this install's identity, as the SDK would.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import standin.SdkStandIn;

public class WeiboShareSDK {
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(final Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                                       final WeiboAuthListener listener) {
                if (!(request instanceof SendMultiMessageToWeiboRequest)) return false;
                SendMultiMessageToWeiboRequest req = (SendMultiMessageToWeiboRequest) request;
                if (req.multiMessage == null || !req.multiMessage.checkArgs()) return false;
                Bundle extras = req.multiMessage.toBundle();
                extras.putString("_weibo_transaction", req.transaction);
                extras.putString("_weibo_appKey", appKey);
                SdkStandIn.handOver(activity, "com.sina.weibo", ACTION_SHARE, extras);
                if (TextUtils.isEmpty(token) && listener != null) {
                    final Bundle values = SsoHandler.tokenBundle(activity);
                    SdkStandIn.answer(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(values);
                        }
                    });
                }
                return true;
            }
        };
    }
}
