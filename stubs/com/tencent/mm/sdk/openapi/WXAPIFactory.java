// Stand-in for the WeChat SDK's WXAPIFactory (WeChat SDK, app and WeChat Pay not available). The API
// counts WeChat as installed. A share opens WeChat's share page (package com.tencent.mm). A sign-in
// answers at once to the app's .wxapi.WXEntryActivity with a one-time code that WeChat's sign-in
// service stand-in (server.Weixin) issued for this install's WeChat identity (standin.SdkStandIn).
// A payment answers to .wxapi.WXPayEntryActivity, always unpaid (ERR_COMM).
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.ConstantsAPI;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import standin.SdkStandIn;

public class WXAPIFactory {
    public static final String ACTION_SHARE = "com.tencent.mm.action.SEND_MESSAGE";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!req.checkArgs()) return false;
                Bundle answer = new Bundle();
                answer.putInt("_wxapi_command_type", req.getType());
                answer.putString("_wxapi_baseresp_transaction", req.transaction);
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                    Bundle extras = new Bundle();
                    extras.putInt("_wxapi_sendmessagetowx_req_scene", share.scene);
                    extras.putString("_wxobject_title", share.message.title);
                    extras.putString("_wxobject_description", share.message.description);
                    if (share.message.mediaObject instanceof WXWebpageObject) {
                        extras.putString("_wxwebpageobject_webpageUrl", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
                    } else if (share.message.mediaObject instanceof WXImageObject) {
                        extras.putString("_wximageobject_imagePath", ((WXImageObject) share.message.mediaObject).imagePath);
                    }
                    SdkStandIn.handOver(context, "com.tencent.mm", ACTION_SHARE, extras);
                    return true;
                } else if (req instanceof SendAuth.Req) {
                    answer.putInt("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK);
                    answer.putString("_wxapi_sendauth_resp_token", server.Weixin.issueCode(SdkStandIn.identity(context, "weixin_uid")));
                    answer.putString("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state);
                    return reply(".wxapi.WXEntryActivity", answer);
                } else if (req instanceof PayReq) {
                    answer.putInt("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_COMM);
                    answer.putString("_wxapi_baseresp_errstr", "payment not available");
                    answer.putString("_wxapi_payresp_prepayid", ((PayReq) req).prepayId);
                    answer.putString("_wxapi_payresp_extdata", ((PayReq) req).extData);
                    return reply(".wxapi.WXPayEntryActivity", answer);
                }
                return false;
            }

            private boolean reply(String activity, Bundle answer) {
                Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(),
                        context.getPackageName() + activity)).putExtras(answer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("_wxapi_command_type")) return false;
                BaseResp resp;
                int type = intent.getIntExtra("_wxapi_command_type", 0);
                if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
                    auth.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
                    resp = auth;
                } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    PayResp pay = new PayResp();
                    pay.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
                    pay.extData = intent.getStringExtra("_wxapi_payresp_extdata");
                    resp = pay;
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_COMM);
                resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
                resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
