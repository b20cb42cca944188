package cn.evvinix.run.payment;

import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.LogUtil2;

import com.tencent.mm.sdk.modelpay.PayReq;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat Pay: hands the server's order parameters to WeChat. The outcome comes back through
 * wxapi.WXPayEntryActivity as a PaymentEvent carrying the caller's tag.
 */
public class PaymentHelper {
    private static final String TAG = "PaymentHelper";

    /**
     * @param payResponse the order's app-pay parameters as JSON (appid, partnerid, prepayid,
     *                    noncestr, timestamp, package, sign)
     * @param tag         comes back in the PaymentEvent, so each screen reacts only to its own order
     */
    public static void startWechatPay(String payResponse, String tag) {
        LogUtil2.debug(TAG, "startWechatPay() called with: payResponse = [" + payResponse + "], tag = [" + tag + "]");
        try {
            JSONObject json = new JSONObject(payResponse);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");
            req.extData = tag;
            if (!WeixinHelper.getApi().sendReq(req)) {
                EventBus.getDefault().post(new PaymentEvent(tag, -1));
            }
        } catch (JSONException e) {
            LogUtil2.error(TAG, "startWechatPay: ", e);
            EventBus.getDefault().post(new PaymentEvent(tag, -1));
        }
    }

    /**
     * An order from a web page or a React screen, which listen for no result.
     */
    public static void pay(String orderInfo) {
        startWechatPay(orderInfo, "web_pay");
    }

    /**
     * code: 0 paid, -2 cancelled, anything else failed.
     */
    public static class PaymentEvent {
        public final String tag;
        public final int code;

        public PaymentEvent(String tag, int code) {
            this.tag = tag;
            this.code = code;
        }

        @Override
        public String toString() {
            return "PaymentEvent{tag='" + tag + "', code=" + code + "}";
        }
    }
}
