/*
 * Fetches a server-generated payment order for WeChat or Alipay. Both public methods choose the
 * host from FeatureFlags.enabled and hand off to requestOrder, which runs a blocking HTTP GET on
 * the secondary scheduler, turns the status and JSON body into an OrderResult, and delivers it on
 * the primary scheduler to the caller's action. The returned Subscription lets the caller
 * unsubscribe before the result arrives.
 */
package cn.evvinix.run.payment;

import android.util.Pair;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.SchedulerProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayOrderApi {

    /**
     * Immutable result; state and payState are 0 when the server omits them, because they are read
     * with optInt.
     */
    public static class OrderResult {
        public final int state;
        public final String msg;
        public final String payResponseBody;
        public final int payState;

        public OrderResult(int state, String msg, String payResponseBody, int payState) {
            this.state = state;
            this.msg = msg;
            this.payResponseBody = payResponseBody;
            this.payState = payState;
        }
    }

    public static Subscription fetchWechatOrder(String orderId, Action1<OrderResult> onNext) {
        // When the flag is enabled the www host is used, otherwise the dist host; the path is the
        // same.
        if (FeatureFlags.enabled) {
            return requestOrder("https://www.appserver.example/html/pay/wechatOrderGen.jsp", orderId, onNext);
        } else {
            return requestOrder("https://dist.appserver.example/html/pay/wechatOrderGen.jsp", orderId, onNext);
        }
    }

    private static Subscription requestOrder(final String url, final String orderId,
                                    Action1<OrderResult> onNext) {
        // The check avoids building the log string when debug logging is off.
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("OrderBiz", "getOrderInfo() called with: url = [" + url
                    + "], orderId = [" + orderId + "]");
        }
        return Observable.fromCallable(new Callable<OrderResult>() {
            @Override
            public OrderResult call() throws IOException, JSONException {
                Map<String, Object> query = new HashMap<>();
                // The user id is sent in its encrypted form together with the order id as query
                // parameters.
                query.put("userid", MyApplication.getEncryptedUserId2());
                query.put("orderid", orderId);
                Pair<Integer, String> kv = IoUtil.httpGet(url, query);
                OrderResult result;
                // Only status 200 is parsed; any other status, for example 500, yields
                // OrderResult(0, fixed failure message, null, 0). A 200 body that is not JSON
                // throws JSONException out of the callable instead.
                if (kv.first == 200) {
                    JSONObject resultJson = new JSONObject(kv.second);
                    // optString gives an empty string for a missing key, so msg and
                    // payResponseBody are never null on this path.
                    result = new OrderResult(resultJson.optInt("state"),
                            resultJson.optString("msg"),
                            resultJson.optString("pay_response_body"),
                            resultJson.optInt("pay_state"));
                } else {
                    result = new OrderResult(0, "获取订单信息失败", null, 0);
                }
                return result;
            }
        })
                .subscribeOn(SchedulerProvider.createSecondary())
                .observeOn(SchedulerProvider.createPrimary())
                .subscribe(onNext);
    }

    public static Subscription fetchAlipayOrder(String orderId, Action1<OrderResult> onNext) {
        // Same host choice as fetchWechatOrder, with the Alipay order path.
        if (FeatureFlags.enabled) {
            return requestOrder("https://www.appserver.example/html/pay/alipayOrderGen.jsp", orderId, onNext);
        } else {
            return requestOrder("https://dist.appserver.example/html/pay/alipayOrderGen.jsp", orderId, onNext);
        }
    }
}
