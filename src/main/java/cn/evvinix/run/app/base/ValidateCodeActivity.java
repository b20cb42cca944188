/*
 * Abstract SMS verification-code screen: initData asks the server to send a code to the number in
 * the "str" intent extra and starts a 60-second countdown; when it runs out, the resend link
 * replaces the countdown, and tapping it restarts both. Requests go through registerEvent with a
 * VeriCodeCallback that dismisses the progress dialog and shows a toast for error codes 1 and 3.
 * Submitting the typed code is left to submitCode, called from the validate button or the Enter
 * key. onDestroy cancels the timer.
 */
package cn.evvinix.run.app.base;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

/**
 * 〈根据手机号码获取短信校验码〉
 */
public abstract class ValidateCodeActivity extends BaseActivity {

    protected EditText codeInput;
    protected TextView countdownText;
    protected TextView resendText;
    protected Button validateButton;
    protected TextView phoneText;
    /**
     * Created in initData and used by resendCode and the response handler; onDestroy cancels it
     * and sets it to null.
     */
    protected CountDownTimer countdownTimer;
    protected String phoneNumber;

    /**
     * Hides the resend link, sends a new request and shows the countdown again from the full 60
     * seconds.
     */
    private void resendCode() {
        resendText.setVisibility(View.INVISIBLE);
        sendCodeRequest();
        countdownText.setVisibility(View.VISIBLE);
        countdownTimer.start();
    }

    private void sendCodeRequest() {
        // The progress dialog shown here is dismissed by VeriCodeCallback on response or timeout,
        // or by BaseActivity.onDestroy.
        DialogUtil.showProgress(this);
        // Reads the number from the intent itself, so it does not depend on phoneNumber, which
        // initData sets only after the first request.
        String phone = getIntent().getStringExtra("str");
        // 请求发送短信校验码
        VeriCodeMessage veriCodeMessage = new VeriCodeMessage(
                phone,
                DeviceInfoUtil.buildDeviceInfo());
        veriCodeMessage.setListener(new VeriCodeCallback("AbsVeriCodeActivity"));
        registerEvent(veriCodeMessage);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_validate_code_input;
    }

    @Override
    protected void initViews(Bundle bundle) {
        codeInput = (EditText) findViewById(R.id.et_msg_validate_code);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
        resendText = (TextView) findViewById(R.id.tv_resend);
        validateButton = (Button) findViewById(R.id.btn_validate_code);
        phoneText = (TextView) findViewById(R.id.tv_phone_num);

        resendText.setOnClickListener(this);
        validateButton.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.input_msg_validate_code);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        sendCodeRequest();
        phoneNumber = getIntent().getStringExtra("str");
        phoneText.setText(String.format(getString(R.string.already_send_text), phoneNumber));
        // Runs 60 seconds with a tick each second; onTick shows whole seconds left, so 59400 ms
        // remaining shows as 59.
        countdownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onFinish() {
                countdownText.setVisibility(View.INVISIBLE);
                resendText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.format(getString(R.string.countdown_text), millisUntilFinished / 1000L));
            }
        };
        phoneText.setVisibility(View.VISIBLE);
        countdownTimer.start();
    }

    public abstract void submitCode();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_validate_code:
                submitCode();
                break;
            case R.id.tv_resend:
                resendCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            // Cancelling stops pending ticks and onFinish, which would otherwise update views of
            // the destroyed screen.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Response handler for the code request: both timeout and response dismiss the progress
     * dialog, and a timeout is only logged.
     */
    private final class VeriCodeCallback extends TimeoutListener<VeriCodeResponseMessage> {

        private VeriCodeCallback(Object key) {
            super(key);
        }

        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("AbsVeriCodeActivity", "getMsgValidateCode error");
            }
        }

        @Override
        public void onResponse(VeriCodeResponseMessage msg) {
            DialogUtil.dismissProgress();

            LogUtil2.debug("AbsVeriCodeActivity", "handle msg");
            // A null message is ignored once the dialog is dismissed.
            if (msg != null) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("AbsVeriCodeActivity", "[VeriCodeResponseMessage] = " + msg.toString());
                }

                // Code 1 shows an invalid-number toast; code 3 restarts the countdown and shows a
                // too-frequent toast; other codes change nothing here.
                switch (msg.getErrCode()) {
                    case 1:
                        // show error msg
                        phoneText.setVisibility(View.VISIBLE);
                        showToastMessage("手机号无效");
                        break;
                    case 3:
                        // show error, again
                        phoneText.setVisibility(View.VISIBLE);
                        countdownTimer.start();
                        showToastMessage("发送频率过高");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        boolean consumed = false;
        // 66: KEYCODE_ENTER
        if (i == 66) {
            // Enter always submits, with no number check like the one PhoneInputActivity does.
            submitCode();
            consumed = true;
        } else {
            consumed = super.onKeyUp(i, keyEvent);
        }
        return consumed;
    }
}
