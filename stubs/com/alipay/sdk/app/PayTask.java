// Stand-in for the Alipay SDK's PayTask (billing not available): every payment ends unpaid, answered
// as Alipay answers an order the user did not complete (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付未完成");
        result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"6001\",\"msg\":\"支付未完成\","
                + "\"sub_msg\":\"payment not available\"}}");
        return result;
    }
}
