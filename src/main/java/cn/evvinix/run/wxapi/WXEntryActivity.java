package cn.evvinix.run.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import cn.evvinix.run.app.login.event.ResultEvent;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LogUtil2;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WeChat returns here after WeixinHelper.requestAuth. The code it brings is exchanged for a token
 * and then for the user's profile, which is posted as a UserInfo (the login and account screens
 * take it from there). A cancel posts ResultEvent(0); any failure posts a non-zero ResultEvent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WeixinHelper.getApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeixinHelper.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil2.debug(TAG, "onResp: type = " + resp.getType() + ", errCode = " + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                new UserInfoTask().execute(((SendAuth.Resp) resp).code);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                EventBus.getDefault().post(new ResultEvent(0));
            } else {
                EventBus.getDefault().post(new ResultEvent(resp.errCode));
            }
        }
        finish();
    }

    /**
     * code -> access token (WeChat's oauth2 service) -> user profile. Null means a step failed.
     */
    private static class UserInfoTask extends AsyncTask<String, Void, UserInfo> {
        @Override
        protected UserInfo doInBackground(String... codes) {
            try {
                Map<String, Object> query = new HashMap<>();
                query.put("appid", "YOUR_WEIXIN_APP_ID");
                query.put("secret", "YOUR_WEIXIN_APP_SECRET");
                query.put("code", codes[0]);
                query.put("grant_type", "authorization_code");
                Pair<Integer, String> tokenAnswer = IoUtil.httpGet("https://api.weixin.qq.com/sns/oauth2/access_token", query);
                if (tokenAnswer.first != 200) return null;
                WeixinHelper.WeixinToken token = WeixinHelper.parseToken(tokenAnswer.second);
                if (token.getAccessToken() == null || token.getAccessToken().isEmpty()) return null;
                WeixinHelper.setToken(token);

                query.clear();
                query.put("access_token", token.getAccessToken());
                query.put("openid", new JSONObject(tokenAnswer.second).optString("openid"));
                Pair<Integer, String> infoAnswer = IoUtil.httpGet("https://api.weixin.qq.com/sns/userinfo", query);
                if (infoAnswer.first != 200) return null;
                return WeixinHelper.parseUserInfo(infoAnswer.second);
            } catch (Exception e) {
                LogUtil2.error(TAG, "weixin user info failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            if (userInfo != null) {
                EventBus.getDefault().post(userInfo);
            } else {
                EventBus.getDefault().post(new ResultEvent(1));
            }
        }
    }
}
