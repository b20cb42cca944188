/*
 * Test screen with two buttons that dispatch through onClick. The Alipay button runs the full
 * flow: payWithParams with an empty parameter map, then, on success, getOrderStatus with the
 * returned trade number, showing the reported status in a toast. The manager is kept in a field so
 * onDestroy can cancel its pending requests.
 */
package cn.evvinix.run.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.LogUtil2;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

public class FunctionTestActivity extends BaseActivity {

    RequestQueue requestQueue;
    Button alipayButton;

    /**
     * Replaced on each Alipay click, so onDestroy cancels only the requests of the most recent
     * manager.
     */
    private AliPayManager aliPayManager;

    private void payWechat() {

    }

    private void payAlipay() {
        aliPayManager = new AliPayManager(FunctionTestActivity.this);
        aliPayManager.payWithParams(new HashMap<String, String>(), new AliPayManager.PayCallback() {
            @Override
            public void onSuccess(String s) {
                // s is the out_trade_no taken from the SDK result in AliPayTask.
                aliPayManager.getOrderStatus(s, new AliPayManager.StatusCallback() {
                    @Override
                    public void onPayRealStatus(String status) {
                        LogUtil2.debug("FunctionTestActivity", "onPayRealStatus() called with: status = [" + status + "]");
                        // The toast is shown for every status, before the comparisons below.
                        Toast.makeText(FunctionTestActivity.this, status, Toast.LENGTH_SHORT).show();
                        if ("WAIT_BUYER_PAY".equals(status)) {

                        } else if ("TRADE_CLOSED".equals(status)) {

                        } else if ("TRADE_SUCCESS".equals(status)) {

                        } else if ("TRADE_FINISHED".equals(status)) {

                        }
                    }
                });
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_function_test;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        alipayButton = (Button) findViewById(R.id.btn_zhifubao);
        // The activity itself is the listener for both buttons, so both clicks arrive in onClick
        // below.
        alipayButton.setOnClickListener(this);
        findViewById(R.id.btn_weixin).setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("测试功能");
    }

    @Override
    protected void initData() {
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; any other clicked view falls to default and does nothing.
        switch (v.getId()) {
            case R.id.btn_weixin:
                payWechat();
                break;
            case R.id.btn_zhifubao:
                payAlipay();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null until the first Alipay click, hence the check before cancelling.
        if (aliPayManager != null) {
            aliPayManager.cancel();
        }
    }
}
