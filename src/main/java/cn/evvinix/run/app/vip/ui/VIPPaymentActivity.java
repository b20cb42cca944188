/*
 * Shows the total of an existing order and lets the user pay it through a Wechat order or an
 * Alipay order, each fetched from PayOrderApi by orderId. start() packs the order id and total
 * into the intent, and initData reads them, registers with EventBus and creates the
 * CompositeSubscription, and onDestroy undoes both. The Alipay path reports through a direct
 * callback, while the Wechat path hands EVENT_TAG to PaymentHelper.startWechatPay, and
 * PaymentEvents carrying that tag are handled in onEvent. Both success paths end in onPaySuccess,
 * which sets the profile's identityRank to 1, posts the profile and returns to MainActivity with
 * MyVIPActivity on top.
 */
package cn.evvinix.run.app.vip.ui;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.payment.AliPayManager;
import cn.evvinix.run.payment.PayOrderApi;
import cn.evvinix.run.payment.PaymentHelper;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class VIPPaymentActivity extends BaseActivity {

    /**
     * onEvent ignores every PaymentEvent whose tag differs, so events for other screens on the
     * shared bus are skipped.
     */
    private static final String EVENT_TAG = "vip_payment";

    /**
     * Shared keys between start(), which writes the extras, and initData, which reads them back.
     */
    private static final String INTENT_ORDER_ID = "intent_order_id";
    private static final String INTENT_PAY_TOTAL = "intent_pay_total";

    private TextView orderPriceView;
    private TextView realPayoffView;
    private String orderId;
    /**
     * Created in initData; both pay methods add their order fetches to it, so they rely on
     * initData having run, and onDestroy unsubscribes them all at once.
     */
    private CompositeSubscription subscription;

    private boolean share() {
        Bitmap shareThumb = BitmapUtil.decodeSampledResource(getResources(), R.drawable.img_vip_share, 1);
        ShareDialog dialog = new ShareDialog(this, false);
        dialog.setTitleRes(R.string.share);
        String shareUrl = getShareUrl();
        dialog.setListener(new ShareDialog.ShareAction(this, shareUrl, "成为示例运动会员 尊享【重疾保险保障+赛事免费名额】多重福利", "我们准备了96场马拉松，3150个免费参赛名额，任你挑选", shareThumb, null));
        dialog.show();
        return true;
    }

    private String getShareUrl() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        if (FeatureFlags.enabled) {
            return "http://www.sportsapp.example/h5/wqt/vipTest/index.html?aid=YOUR_TEST_AID&userID=" + profile.encryptedUserid;
        } else {
            return "http://dist.sportsapp.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + profile.encryptedUserid;
        }
    }

    /**
     * totalPrice is kept as a string and shown as given after the currency sign, with no parsing.
     */
    public static void start(Context context, String orderId, String totalPrice) {
        Intent intent = new Intent(context, VIPPaymentActivity.class);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.putExtra(INTENT_PAY_TOTAL, totalPrice);
        context.startActivity(intent);
    }

    /**
     * The progress dialog opens before the fetch and is dismissed first thing in the callback,
     * whatever the outcome.
     */
    private void payByWeixin2() {
        LogUtil2.debug("VIPPaymentActivity", "payByWeixin: mOrderId = " + orderId);
        DialogUtil.showProgress(this);
        subscription
            .add(PayOrderApi.fetchWechatOrder(orderId, new Action1<PayOrderApi.OrderResult>() {
                @Override
                public void call(PayOrderApi.OrderResult result) {
                    DialogUtil.dismissProgress();
                    // Both flags must equal 1; for example state 1 with payState 0 skips payment
                    // and shows result.msg.
                    if (result.state == 1 && result.payState == 1) {
                        try {
                            // Unlike the Alipay path, the body is URL-decoded as UTF-8 before it
                            // is handed on; if decoding throws, the user gets a toast instead.
                            String payResponse = URLDecoder.decode(result.payResponseBody, "utf-8");
                            PaymentHelper.startWechatPay(payResponse, EVENT_TAG);
                        } catch (UnsupportedEncodingException e) {
                            LogUtil2.error("VIPPaymentActivity", "payByWeixin().call(): ", e);
                            showToastMessage("获取订单失败，请稍后再试");
                        }
                    } else {
                        showToastMessage(result.msg);
                    }
                }
            }));
    }

    /**
     * Same progress and flag checks as the Wechat path, but the raw payResponseBody goes to a new
     * AliPayManager, whose callback reports the result directly.
     */
    private void payByAlipay() {
        LogUtil2.debug("VIPPaymentActivity", "payByAlipay: mOrderId = " + orderId);
        DialogUtil.showProgress(this);
        subscription.add(PayOrderApi.fetchAlipayOrder(orderId, new Action1<PayOrderApi.OrderResult>() {
            @Override
            public void call(PayOrderApi.OrderResult orderResult) {
                DialogUtil.dismissProgress();
                if (orderResult.state == 1 && orderResult.payState == 1) {
                    AliPayManager aliPayManager = new AliPayManager(VIPPaymentActivity.this);
                    aliPayManager.pay(orderResult.payResponseBody, new AliPayManager.PayCallback() {
                        @Override
                        public void onSuccess(String resultInfo) {
                            showToastMessage("支付成功");
                            onPaySuccess();
                        }

                        @Override
                        public void onFailure(String resultInfo, String memo) {
                            // On failure only the memo text is shown, and the order stays unpaid
                            // on this screen.
                            showToastMessage(memo);
                        }
                    });
                } else {
                    showToastMessage(orderResult.msg);
                }
            }
        }));
    }

    /**
     * The profile is rewritten and posted only when its rank is not already 1, so a repeated
     * success does not post it again.
     */
    private void onPaySuccess() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        if (profile.identityRank != 1) {
            profile.identityRank = 1;
            MyApplication.setUserProfile(profile);
            EventBus.getDefault().post(profile);
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        Intent vipIntent = new Intent(this, MyVIPActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task has the activities
        // above it, including this one, closed; MyVIPActivity is then started on top of it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivities(new Intent[]{mainIntent, vipIntent});
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_payment;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        orderPriceView = (TextView) findViewById(R.id.tv_order_price);
        realPayoffView = (TextView) findViewById(R.id.tv_real_payoff);

        findViewById(R.id.btn_weixinpay).setOnClickListener(this);
        findViewById(R.id.btn_alipay).setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(this));
        titleBar.setTitle("会员权益");
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return share();
            }
        });
        ViewUtil.elevateView(titleBar);
    }

    @Override
    protected void initData() {
        orderId = getIntent().getStringExtra(INTENT_ORDER_ID);
        // Example: a total extra of "99.00" becomes "¥ 99.00", and the same text fills both price
        // views.
        String totalPrice = String.format("¥ %s", getIntent().getStringExtra(INTENT_PAY_TOTAL));
        orderPriceView.setText(totalPrice);
        realPayoffView.setText(totalPrice);
        // This registration is paired with the unregister in onDestroy; without it, onEvent would
        // never receive the Wechat result.
        EventBus.getDefault().register(this);
        subscription = new CompositeSubscription();
    }

    @Override
    public void onClick(View v) {
        // Compares view ids rather than references, since the two buttons are not kept in fields.
        int id = v.getId();
        if (id == R.id.btn_weixinpay) {
            payByWeixin2();

        } else if (id == R.id.btn_alipay) {
            payByAlipay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        subscription.unsubscribe();
    }

    /**
     * Called by EventBus for each posted PaymentEvent. event.tag must be non-null because equals
     * is called on it. Code 0 counts as success and -2 as cancelled, and any other code, for
     * example -1, shows the generic failure toast.
     */
    public void onEvent(PaymentHelper.PaymentEvent event) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("VIPPaymentActivity", "onEvent() called with: event = [" + event + "]");
        }
        if (event.tag.equals(EVENT_TAG)) {
            if (event.code == 0) {
                showToastMessage("支付成功");
                onPaySuccess();
            } else if (event.code == -2) {
                showToastMessage("支付取消");
            } else {
                showToastMessage("支付失败，请检查重试");
            }
        }
    }
}
