package cn.evvinix.run.outside;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.vip.ui.VIPPaymentActivity;
import cn.evvinix.run.payment.AliPayManager;
import cn.evvinix.run.payment.PaymentHelper;
import cn.evvinix.run.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Billing never takes money: a WeChat Pay order comes back unpaid to the VIP screen, which says so,
 * and an Alipay order ends in the failure callback with Alipay's message.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentUnpaidTest {
    private static final String ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
            + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}";

    @Test
    public void wechatPayEndsUnpaidOnTheVipScreen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VIPPaymentActivity.class)
                .putExtra("intent_order_id", "o1").putExtra("intent_pay_total", "99.00");
        VIPPaymentActivity vip = Robolectric.buildActivity(VIPPaymentActivity.class, start).setup().get();

        PaymentHelper.startWechatPay(ORDER, "vip_payment");
        Intent answer = shadowOf(vip.getApplication()).getNextStartedActivity();
        assertNotNull(answer);
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();

        assertEquals("支付失败，请检查重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayEndsInFailure() throws Exception {
        final String[] failure = new String[2];
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new AliPayManager(activity).pay("app_id=1&biz_content=x", new AliPayManager.PayCallback() {
            @Override
            public void onSuccess(String s) {
                failure[0] = "paid";
            }

            @Override
            public void onFailure(String code, String msg) {
                failure[0] = code;
                failure[1] = msg;
            }
        });
        for (int i = 0; i < 40 && failure[0] == null; i++) StandIn.settle(50);
        assertEquals("6001", failure[0]);
        assertEquals("支付未完成_payment not available", failure[1]);
    }
}
