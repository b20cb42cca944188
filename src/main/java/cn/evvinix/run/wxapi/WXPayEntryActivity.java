package cn.evvinix.run.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.payment.PaymentHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.LogUtil2;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

/**
 * WeChat returns here after a payment. The outcome is posted as a PaymentEvent with the tag the
 * order was started with, and the screen closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
        LogUtil2.debug("WXPayEntryActivity", "onResp: errCode = " + resp.errCode + ", errStr = " + resp.errStr);
        if (resp instanceof PayResp) {
            EventBus.getDefault().post(new PaymentHelper.PaymentEvent(((PayResp) resp).extData, resp.errCode));
        }
        finish();
    }
}
