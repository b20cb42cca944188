/*
 * Collects a membership application, validates it field by field, posts it to the server and hands
 * the returned order id and amount to VIPPaymentActivity. Gender and the extra insurance count
 * come from action dialogs and are kept in genderIndex and insureCount. The other fields are read
 * from their edit texts at submit time. The agreement toggle enables the apply button, whose click
 * runs validateAndSubmit and then submitApplication. The request is tagged with the class name so
 * that onDestroy can cancel it, and back navigation always passes through a confirmation dialog.
 */
package cn.evvinix.run.app.vip.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Membership application form.
 */
public class VIPApplicationActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText idCardEdit;
    private TextView genderView;
    private EditText occupationEdit;
    private TextView insureCountView;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText phoneEdit;
    private View applyButton;
    private ImageView agreeCheckView;

    /**
     * Stays -1 until a gender is picked; after that it holds the chosen option index, 0 or 1,
     * which is sent as the gender parameter.
     */
    private int genderIndex = -1;
    /**
     * Holds the option index chosen in showInsureCountDialog. Because the options are "0" to "4",
     * the index equals the shown count. It is sent as insurance_add and stays 0 if the dialog is
     * never used.
     */
    private int insureCount = 0;
    /**
     * Agreement state. It starts false, is flipped by the check image or its label, and is
     * mirrored into the check image level and the apply button's enabled flag.
     */
    private boolean agreed;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_application;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        nameEdit = (EditText) findViewById(R.id.et_name);
        idCardEdit = (EditText) findViewById(R.id.et_idcard);
        genderView = (TextView) findViewById(R.id.tv_gender);
        occupationEdit = (EditText) findViewById(R.id.et_occupation);
        insureCountView = (TextView) findViewById(R.id.tv_insure_count);
        emailEdit = (EditText) findViewById(R.id.et_email);
        addressEdit = (EditText) findViewById(R.id.et_address);
        phoneEdit = (EditText) findViewById(R.id.et_phone);

        agreeCheckView = (ImageView) findViewById(R.id.iv_agree_check);
        applyButton = findViewById(R.id.btn_apply);
    }

    @Override
    protected void initTitleBar() {
        // Routes the toolbar back arrow through onBackPressed so that it also asks for
        // confirmation.
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setTitle("会员权益");
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return share();
            }
        });

        ViewUtil.elevateView(titleBar);
    }

    /**
     * Builds the same share dialog as the other VIP screens, with the user-specific link from
     * buildShareUrl.
     */
    private boolean share() {
        final Bitmap bm = BitmapUtil.decodeResource(getResources(), R.drawable.img_vip_share, 1);
        ShareDialog shareDialog = new ShareDialog(this, false);
        shareDialog.setTitleRes(R.string.share);
        String shareUrl = buildShareUrl();
        shareDialog.setListener(new ShareDialog.ShareAction(this,
                shareUrl,
                "成为星辰运动会员 尊享【重疾保险保障+赛事免费名额】多重福利",
                "我们准备了96场马拉松，3150个免费参赛名额，任你挑选",
                bm, null));
        shareDialog.show();
        return true;
    }

    /**
     * Chooses between two page addresses by FeatureFlags.enabled and appends the user's
     * encryptedUserid unencoded.
     */
    private String buildShareUrl() {
        UserBaseInfoBean user = MyApplication.getUserProfile();
        return FeatureFlags.enabled ?
                "http://www.vipclub.example/h5/wqt/vipTest/index.html?aid=YOUR_TEST_AID&userID=" + user.encryptedUserid :
                "http://dist.vipclub.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + user.encryptedUserid;
    }

    /**
     * Checks run in form order and stop at the first failure with a toast, or a dialog for the age
     * range, so each tap reports only one problem. Values are trimmed, so input made only of
     * spaces counts as empty.
     */
    private void validateAndSubmit() {
        {// name
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                showToastMessage("姓名不能为空");
                return;
            }
        }

        // Identity card number
        final String idCard;
        {
            idCard = this.idCardEdit.getText().toString().trim();
            if (TextUtils.isEmpty(idCard)) {
                showToastMessage("身份证不能为空");
                return;
            } else if (!FormatUtils.isValidIdCard(idCard)) {
                showToastMessage("身份证格式不正确");
                return;
            }
        }

        {
            // This check relies on idCard having passed isValidIdCard above. The value from
            // FormatUtils.yearsSince must lie between 0.5 and 40 inclusive: 0.4 or 40.5 opens the
            // invalid age dialog, while 40.0 passes.
            float ageFactor = FormatUtils.yearsSince(idCard);
            if (ageFactor < 0.5f || ageFactor > 40f) {
                showInvalidAgeDialog();
                return;
            }
        }

        // gender
        {
            // genderIndex stays -1 until showGenderDialog records a choice.
            if (genderIndex == -1) {
                showToastMessage("请选择性别");
                return;
            }
        }

        // career
        {
            String occupation = this.occupationEdit.getText().toString().trim();
            if (TextUtils.isEmpty(occupation)) {
                showToastMessage("职业不能为空");
                return;
            }
        }

        // mailbox
        {
            String email = this.emailEdit.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                showToastMessage("邮箱不能为空");
                return;
            } else if (!FormatUtils.isValidEmail(email)) {
                showToastMessage("邮箱格式不正确");
                return;
            }
        }

        // address
        {
            String address = this.addressEdit.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                showToastMessage("地址不能为空");
                return;
            }
        }

        // Phone number
        final String phone;
        {
            // Validity is decided by PhoneInputActivity.isValidPhone after the empty check.
            phone = this.phoneEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                showToastMessage("手机号不能为空");
                return;
            } else if (!PhoneInputActivity.isValidPhone(phone)) {
                showToastMessage("手机号不合法");
                return;
            }
        }

        // Name, occupation, email and address are read again from their edit texts here, trimmed
        // the same way as in their checks. The user id comes from
        // MyApplication.getEncryptedUserId2, not from the form.
        submitApplication(
                MyApplication.getEncryptedUserId2(),
                nameEdit.getText().toString().trim(),
                idCard,
                occupationEdit.getText().toString().trim(),
                emailEdit.getText().toString().trim(),
                addressEdit.getText().toString().trim(),
                genderIndex,
                phone,
                insureCount
        );
    }

    private void showInvalidAgeDialog() {
        // Shown instead of a toast when the range check fails; its content is entirely the
        // dialog_invalid_insured_age layout.
        android.support.v7.app.AlertDialog d = new android.support.v7.app.AlertDialog.Builder(this, R.style.theme_EnterpriseAuthUserInfoDialog)
                .setView(R.layout.dialog_invalid_insured_age)
                .create();
        d.show();
    }

    /**
     * UTF-8 is always supported by Java, so in practice the fallback that returns the raw value is
     * not reached.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Submits the application form; on success opens the payment page for the returned order.
     */
    private void submitApplication(String uid,
                                   String fullName,
                                   String idCard,
                                   String profession,
                                   String email,
                                   String address,
                                   int gender,
                                   String phone,
                                   int insureAdd) {
        // The progress dialog is dismissed in both the response listener and the error listener.
        DialogUtil.showProgress(this);
        // FeatureFlags.enabled picks the www host; otherwise the dist host is used. Every value
        // travels as a query parameter. Text values pass through encode, while uid, gender,
        // insureAdd and the fixed credentials_type of 1 are appended as they are.
        String url = "http://" + (FeatureFlags.enabled ? "www" : "dist") + ".vipclub.example/html/api/associator/apply.api.jsp" +
                "?realName=" + encode(fullName) +
                "&" + "credentials_type=" + 1 +
                "&" + "credentials_code=" + encode(idCard) +
                "&" + "profession=" + encode(profession) +
                "&" + "address=" + encode(address) +
                "&" + "gender=" + gender +
                "&" + "email=" + encode(email) +
                "&" + "userid=" + uid +
                "&" + "mobile_code=" + encode(phone) +
                "&" + "insurance_add=" + insureAdd;

        if (LogUtil2.isDebug()) {
            LogUtil2.debug("VIPApplicationActivity", "apply url = " + url);
        }

        // In Volley, method 1 is POST. With a null JSON body, the parameters exist only in the URL
        // query.
        JsonObjectRequest request = new JsonObjectRequest(
                1,
                url,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        if (LogUtil2.isDebug()) {
                            LogUtil2.debug("VIPApplicationActivity", "onResponse() called with: result = [" + result + "]");
                        }
                        DialogUtil.dismissProgress();
                        // A missing state reads as 0, which takes the failure branch and shows the
                        // server's msg. That message is empty if the field is absent.
                        int state = result.optInt("state", 0);
                        if (state == 1) {
                            String orderId = result.optString("order_id");
                            String payTotal = result.optString("pay_total");
                            startPayment(orderId, payTotal);
                        } else {
                            String msg = result.optString("msg");
                            showToastMessage(msg);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any network, timeout or parse failure shows the same generic retry
                        // toast.
                        showToast(R.string.toast_operation_fail_try_again);
                        DialogUtil.dismissProgress();
                    }
                });
        // Caching is off so that each submit reaches the server.
        request.setShouldCache(false);
        // This tag is matched by cancelAll in onDestroy.
        request.setTag((Object) "VIPApplicationActivity");
        // The policy sets a 5000 ms timeout, 0 retries and a multiplier of 1.0, so a timed-out
        // application is not sent a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
        MyApplication.getInstance().getAnalyticsClient().add(request);
    }

    /**
     * @param orderId  order id returned by the server
     * @param payTotal amount to pay
     */
    private void startPayment(String orderId, String payTotal) {
        VIPPaymentActivity.start(this, orderId, payTotal);
    }

    @Override
    protected void initData() {
        genderView.setOnClickListener(this);
        insureCountView.setOnClickListener(this);
        agreeCheckView.setOnClickListener(this);
        // agreed is still false on first display, so the check image starts at level 0.
        agreeCheckView.setImageLevel(agreed ? 1 : 0);
        applyButton.setOnClickListener(this);

        findViewById(R.id.tv_agree_check).setOnClickListener(this);
        findViewById(R.id.btn_clause).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Only the positive button calls the superclass onBackPressed, which leaves the screen;
        // cancel keeps the form as it is.
        new android.support.v7.app.AlertDialog.Builder(this).setTitle("提示").setMessage("确认退出申请流程?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VIPApplicationActivity.super.onBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_gender:
                showGenderDialog();
                break;
            case R.id.tv_insure_count:
                showInsureCountDialog();
                break;
            // The check image and its text label share one case, so a tap on either toggles the
            // agreement.
            case R.id.iv_agree_check:
            case R.id.tv_agree_check:
                agreed = !agreed;
                agreeCheckView.setImageLevel(agreed ? 1 : 0);
                // The apply button's enabled state follows agreed on every toggle.
                applyButton.setEnabled(agreed);
                break;
            case R.id.btn_clause:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "http://dist.vipclub.example/h5/at/vipMng/html/insurance_clause.html");
                startActivity(intent);
                break;
            case R.id.btn_apply:
                validateAndSubmit();
                break;
        }
    }

    private void showInsureCountDialog() {
        final String[] options = {"0", "1", "2", "3", "4"};
        DialogUtil.showActionDialog(this, "增加投保份数", options, new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int select) {
                // select indexes options, so the shown text and the stored count always match.
                insureCountView.setText(options[select]);
                insureCount = select;
            }
        });
    }

    private void showGenderDialog() {
        final String[] options = {"男", "女"};
        DialogUtil.showActionDialog(this, "选择性别", options, new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int select) {
                // The stored index, 0 or 1, becomes the submitted gender value and clears the -1
                // check in validateAndSubmit.
                genderView.setText(options[select]);
                genderIndex = select;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending submission tagged with the class name so its listeners do not run
        // after the activity is destroyed.
        MyApplication.getInstance().getAnalyticsClient().cancelAll("VIPApplicationActivity");
    }
}
