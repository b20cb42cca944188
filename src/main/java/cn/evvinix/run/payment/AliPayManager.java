/*
 * Starts Alipay payments for an activity, either from a ready order string or by first POSTing
 * parameters to the app server to get one. Network calls go through a Volley queue owned by each
 * instance and tagged with TAG, so cancel() can drop them together. The SDK payment call runs in
 * an AsyncTask because PayTask.payV2 blocks until the user leaves the Alipay screen. The result
 * map is parsed on the main thread and reported through PayCallback, while order status lookups
 * report through StatusCallback.
 */
package cn.evvinix.run.payment;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.evvinix.run.utils.LogUtil2;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONObject;

public class AliPayManager {

    /**
     * Serves as the log tag and also as the Volley request tag, so cancel() removes every request
     * this instance queued and nothing else in the queue.
     */
    private static final String TAG = "AliPay";

    private Activity activity;

    /**
     * Created once per manager from the activity, so each manager has its own queue.
     */
    private RequestQueue requestQueue;

    public AliPayManager(Activity activity) {
        this.activity = activity;
        this.requestQueue = Volley.newRequestQueue(activity);
    }

    /**
     * The order string goes to the SDK unchanged; callback may be null, because every result path
     * in AliPayTask checks it before calling.
     */
    private void aliPay(String orderInfo, PayCallback callback) {
        LogUtil2.debug(TAG, "aliPay() called with: orderInfo = [" + orderInfo + "]");
        AliPayTask aliPayTask = new AliPayTask(activity, callback);
        aliPayTask.execute(orderInfo);
    }

    /**
     * First step of payWithParams: the server's response body is taken as the signed order string
     * and passed straight to aliPay. On any Volley error the SDK is never started and the caller
     * gets the fixed generic failure code and message.
     */
    private void getOrderInfo(final Map<String, String> params, final PayCallback callback) {
        LogUtil2.debug(TAG, "getOrderInfo() called");
        final String url = "https://www.appserver.example/html/pay/alipayOrderGen.jsp";
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                LogUtil2.debug(TAG, "onResponse() called with: s = [" + s + "]");
                aliPay(s, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil2.debug(TAG, "onErrorResponse() called with: volleyError = ["
                        + volleyError.getMessage() + "]");
                if (callback != null) {
                    callback.onFailure("其他", "其它支付错误");
                }
            }
        }) {
            // Volley form-encodes the map returned here as the POST body, so the caller's map is
            // sent exactly as given.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setTag(TAG);
        LogUtil2.debug(TAG, request.toString());
        requestQueue.add(request);
    }

    /**
     * Only drops queued or in-flight Volley requests; an AliPayTask already running the SDK
     * payment is not stopped by this.
     */
    public void cancel() {
        LogUtil2.debug(TAG, "cancel: ");
        requestQueue.cancelAll(TAG);
    }

    public void pay(String orderInfo) {
        pay(orderInfo, null);
    }

    /**
     * With a null payPayCallback the outcome is only logged.
     */
    public void pay(String orderInfo, PayCallback payCallback) {
        LogUtil2.debug(TAG, "pay: " + orderInfo);
        aliPay(orderInfo, payCallback);
    }

    /**
     * statusCallback is used without a null check, so it must be non-null. The outTradeNo is only
     * logged, the response body is not parsed, and the callback receives the fixed text "get order
     * status" on success or "WAIT_BUYER_PAY" on any Volley error.
     */
    public void getOrderStatus(String outTradeNo, final StatusCallback statusCallback) {
        LogUtil2.debug(TAG, "getOrderStatus: outTradeNO = " + outTradeNo);
        final String url = "";
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                LogUtil2.debug(TAG, "onResponse() called with: s = [" + s + "]");
                statusCallback.onPayRealStatus("get order status");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil2.debug(TAG, "onErrorResponse() called with: volleyError = ["
                        + volleyError.getMessage() + "]");
                statusCallback.onPayRealStatus("WAIT_BUYER_PAY");
            }
        });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * The map is posted as-is; an empty map still sends the request.
     */
    public void payWithParams(Map<String, String> params, PayCallback callback) {
        LogUtil2.debug(TAG, "pay: ");
        getOrderInfo(params, callback);
    }

    /**
     * An AsyncTask can run only once, which is why aliPay builds a new task for each payment.
     */
    private class AliPayTask extends AsyncTask<String, Void, Map<String, String>> {

        private Activity activity;
        private PayCallback callback;

        public AliPayTask(Activity activity, PayCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            LogUtil2.debug(TAG, "doInBackground: ");
            PayTask task = new PayTask(activity);
            // True asks the SDK to show its own loading view; the returned map holds memo,
            // resultStatus and result.
            Map<String, String> ret = task.payV2(params[0], true);
            return ret;
        }

        @Override
        protected void onPostExecute(Map<String, String> s) {
            // Each lookup is null-guarded because the task may deliver no map.
            String memo = s != null ? s.get("memo") : null;
            String resultStatus = s != null ? s.get("resultStatus") : null;
            String result = s != null ? s.get("result") : null;
            LogUtil2.debug(TAG, " onPostExecute memo = [ " + memo + " ]");
            LogUtil2.debug(TAG, " onPostExecute resultStatus = [ " + resultStatus + " ]");
            LogUtil2.debug(TAG, " onPostExecute result = [ " + result + " ]");
            try {
                // An absent or malformed result throws here and ends in the catch below, giving
                // the generic failure.
                JSONObject json = new JSONObject(result);
                json = json.getJSONObject("alipay_trade_app_pay_response");
                // Only resultStatus "9000" is treated as success; onSuccess then gets out_trade_no
                // from the response object.
                if (s != null &&  TextUtils.equals(s.get("resultStatus"), "9000")) {
                    String outTradeNo = json.getString("out_trade_no");
                    if (callback != null) {
                        callback.onSuccess(outTradeNo);
                    }
                } else {
                    String code = json.getString("code");
                    // The message joins msg and sub_msg with an underscore, for example "Failed"
                    // and "X" give "Failed_X"; if any of code, msg or sub_msg is missing,
                    // getString throws and the catch reports the generic failure instead.
                    String msg = json.getString("msg") + "_" + json.getString("sub_msg");
                    if (callback != null) {
                        callback.onFailure(code, msg);
                    }
                }
            } catch (Exception e) {
                LogUtil2.error(TAG, "onPostExecute: ", e);
                if (callback != null) {
                    callback.onFailure("其他", "其他支付错误");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public interface StatusCallback {
        void onPayRealStatus(String status);
    }

    /**
     * onSuccess receives the out_trade_no; onFailure receives the server or SDK code and a
     * combined message.
     */
    public interface PayCallback {
        void onSuccess(String s);
        void onFailure(String code, String msg);
    }
}
