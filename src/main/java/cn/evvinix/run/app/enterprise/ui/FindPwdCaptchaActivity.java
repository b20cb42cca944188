/*
 * Second step of password recovery, where the user enters a code sent to the phone or email on
 * record. On entry, initData masks the address, shows where the code went and requests a code at
 * once. A 60-second countdown disables the send button meanwhile, and a timeout or server error
 * cancels it. Tapping next checks the code with the server; on success it opens ChangePwdActivity
 * and closes itself. A non-empty phone is always chosen over the email, both for sending and for
 * the hint texts.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.AuthVeriCodeMessage;
import cn.evvinix.run.message.AuthVeriCodeResponse;
import cn.evvinix.run.message.EnterpriseConfirmRetrievePasswordRequest;
import cn.evvinix.run.message.EnterpriseConfirmRetrievePasswordResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

public class FindPwdCaptchaActivity extends BaseActivity {

    private static final String TAG = "FindPwdCaptchaActivity";

    /**
     * Either phone or email should be non-empty, and cardNo and cardType are sent later together
     * with the entered code.
     */
    public static void start(Context context, String phone, String email, String cardNo, int cardType) {
        Intent intent = new Intent(context, FindPwdCaptchaActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("email", email);
        intent.putExtra("card_no", cardNo);
        intent.putExtra("card_type", cardType);
        context.startActivity(intent);
    }

    private EditText smsCodeInput; // 手机验证码
    TextView errorText; // 错误信息
    private TextView nextButton; // 下一步
    private TextView phoneEmailChangeText; // 手机号或邮箱变化了？
    private TextView sendTipText; // 发送提示
    private TextView requestSmsCodeButton; // 发送验证码按钮
    /**
     * Built lazily by startCountDown and set back to null by cancelCountDown, so a cancelled timer
     * is rebuilt on the next request.
     */
    private CountDownTimer countDownTimer;
    private boolean isCounting;
    private String phone, email, cardNo;
    private int cardType;

    // 请求验证码
    private void requestSmsCode() {
        // The countdown starts before the request goes out, which disables the send button; a
        // timeout or a non-zero errCode cancels it again.
        startCountDown();
        AuthVeriCodeMessage message;
        // The second constructor argument is 1 for a phone and 2 for an email, and the third is 1
        // in both cases.
        if (!TextUtils.isEmpty(phone)) {
            // phone request
            message = new AuthVeriCodeMessage(phone, 1, 1, DeviceInfoUtil.buildDeviceInfo());
        } else {
            // email request
            message = new AuthVeriCodeMessage(email, 2, 1, DeviceInfoUtil.buildDeviceInfo());
        }
        LoadingProxy proxy = LoadingProxy.create(message,
                new TimeoutListener<AuthVeriCodeResponse>(TAG) {
                    @Override
                    public void onTimeout() {
                        LogUtil2.debug(TAG, "AuthVeriCodeResponseMessage: error");
                        showError("网络错误，请稍后再试");
                        cancelCountDown();
                    }

                    @Override
                    public void onResponse(AuthVeriCodeResponse response) {
                        LogUtil2.debug(TAG, "AuthVeriCodeResponseMessage: " + response.toJson());
                        // 成功则服务器下发验证码，客户端无需处理
                        if (response.getErrCode() != 0) {
                            showError(response.getErrorMsg());
                            cancelCountDown();
                        }
                    }
                });
        // The proxy is set as the message's listener so that responses and timeouts reach the
        // TimeoutListener above through it.
        message.setListener(proxy);
        proxy.show(currentActivity);
    }

    // 验证验证码
    private void verifyCode() {
        String smscode = smsCodeInput.getText().toString().trim();
        // Only an empty trimmed code is rejected here; any other input is sent to the server as
        // typed.
        if (TextUtils.isEmpty(smscode)) {
            showError("请输入验证码");
            return;
        }
        // cardType is cast to short for this request.
        EnterpriseConfirmRetrievePasswordRequest message = new EnterpriseConfirmRetrievePasswordRequest(cardNo, (short)cardType, smscode);
        LoadingProxy proxy = LoadingProxy.create(message,
                new TimeoutListener<EnterpriseConfirmRetrievePasswordResponse>(TAG) {
                    @Override
                    public void onTimeout() {
                        LogUtil2.debug(TAG, "EnterpriseConfirmRetrievePasswordResponse: error");
                        showError("网络错误，请稍后再试");
                    }

                    @Override
                    public void onResponse(EnterpriseConfirmRetrievePasswordResponse response) {
                        LogUtil2.debug(TAG, "EnterpriseConfirmRetrievePasswordResponse: " + response.toJson());
                        if (response.getErrCode() == 0) {
                            // fire next interface
                            ChangePwdActivity.start(FindPwdCaptchaActivity.this, cardType, cardNo, null, false);
                            finish();
                        } else {
                            showError(response.getErrorMsg());
                        }
                    }
                });
        message.setListener(proxy);
        proxy.show(currentActivity);
    }

    /**
     * Fills the same title and message templates with either 手机号码 or 邮箱, using the same
     * phone-first rule; the OK button only dismisses the dialog.
     */
    private void showChangeHint() {
        String title;
        String content;
        if (!TextUtils.isEmpty(phone)) {
            title = String.format("更换%s", "手机号码");
            content = String.format("如您的%s有变化，请先联系所属公司得HR更改，更改成功后才可继续使用更新后的%s找回密码。", "手机号码", "手机号码");
        } else {
            title = String.format("更换%s", "邮箱");
            content = String.format("如您的%s有变化，请先联系所属公司得HR更改，更改成功后才可继续使用更新后的%s找回密码。", "邮箱", "邮箱");
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    private void startCountDown() {
        if (countDownTimer == null) {
            // 60 000 ms in total with 1 000 ms ticks; each tick shows the whole seconds left, so
            // 42 500 ms remaining is shown as 42.
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    requestSmsCodeButton.setText(getString(R.string.smscode_retry_format,
                            millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Restores the label and re-enables the button so a new code can be requested.
                    isCounting = false;
                    requestSmsCodeButton.setEnabled(true);
                    requestSmsCodeButton.setText("发送验证码");
                    requestSmsCodeButton.setEnabled(true);
                }
            };
        }
        // The timer starts only while isCounting is false, which onFinish sets back; the disabled
        // button is what stops repeated taps during the count.
        if (!isCounting) {
            // start timer
            countDownTimer.start();
            requestSmsCodeButton.setEnabled(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_pwd_captcha;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        smsCodeInput = (EditText) findViewById(R.id.et_smscode);
        nextButton = (TextView) findViewById(R.id.btn_next);
        phoneEmailChangeText = (TextView) findViewById(R.id.tv_phone_email_change);
        errorText = (TextView) findViewById(R.id.tv_error);
        sendTipText = (TextView) findViewById(R.id.tv_send_tip);
        requestSmsCodeButton = (TextView) findViewById(R.id.btn_request_smscode);
        ViewUtil.setClickListener(requestSmsCodeButton, this);
        ViewUtil.setClickListener(nextButton, this);
        ViewUtil.setClickListener(phoneEmailChangeText, this);
    }

    // 显示错误
    public void showError(String str) {
        // Visibility, text and alpha are all reset on each call so a new error shows at full
        // opacity even after an earlier fade reached 0; it fades after 2 s over 1 s and is then
        // made GONE.
        final TextView textView = errorText;
        textView.setVisibility(View.VISIBLE);
        textView.setText(str);
        textView.setAlpha(1);
        textView.animate().alpha(0).setStartDelay(2000).setDuration(1000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("找回密码");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");
        cardNo = getIntent().getStringExtra("card_no");
        // card_type defaults to 1 when the extra is missing.
        cardType = getIntent().getIntExtra("card_type", 1);
        if (!TextUtils.isEmpty(phone)) {
            // 手机
            String hidePhone = phone.substring(0, 3) + "XXXX" + phone.substring(7);
            String content = "*已将验证码发送至人事系统所登记的手机号码\n"
                    + hidePhone + ",请注意查收";
            SpannableStringBuilder builder = new SpannableStringBuilder(content);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#ef6e74"));
            // The first span colours only the leading '*'; the second covers the masked number,
            // which starts right after the prefix, newline included.
            builder.setSpan(redSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.parseColor("#ef6e74"));
            builder.setSpan(blackSpan, "*已将验证码发送至人事系统所登记的手机号码\n".length(),
                    "*已将验证码发送至人事系统所登记的手机号码\n".length() + hidePhone.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendTipText.setText(builder);
            String labelString = "我的手机号码已更换？";
            SpannableStringBuilder labelBuilder = new SpannableStringBuilder(labelString);
            // The underline spans the whole label so it reads as a tappable link to
            // showChangeHint.
            labelBuilder.setSpan(new UnderlineSpan(), 0, labelString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneEmailChangeText.setText(labelBuilder);
        } else {
            // 邮箱
            int index = email.indexOf("@");
            int len = Math.max(index - 3, 1);
            String hideEmail = email.substring(0, len) + "XXX" + email.substring(index);
            String content = "*已将验证码发送至人事系统所登记的邮箱\n"
                    + hideEmail + ",请注意查收";
            // The change hint is offered only for phones; INVISIBLE keeps its space in the layout.
            phoneEmailChangeText.setVisibility(View.INVISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder(content);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#ef6e74"));
            builder.setSpan(redSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.parseColor("#ef6e74"));
            builder.setSpan(blackSpan, "*已将验证码发送至人事系统所登记的邮箱\n".length(),
                    "*已将验证码发送至人事系统所登记的邮箱\n".length() + hideEmail.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendTipText.setText(builder);
        }
        // A code is requested automatically on entry, so the countdown is already running when the
        // screen appears.
        requestSmsCode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_request_smscode:
                // request phone/email code
                requestSmsCode();
                break;
            case R.id.btn_next:
                // verify smscode
                verifyCode();
                break;
            case R.id.tv_phone_email_change:
                // phone/email has changed dialog hint
                showChangeHint();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick calls from writing to the button after the activity is
        // gone.
        cancelCountDown();
    }
}
