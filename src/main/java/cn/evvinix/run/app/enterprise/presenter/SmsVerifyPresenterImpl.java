/*
 * Both steps post a delayed Runnable on a Handler bound to the calling thread's Looper, bracketing
 * the wait with onRetry and refreshData. The only state is the phone recorded when the send task
 * runs.
 */
package cn.evvinix.run.app.enterprise.presenter;

import android.os.Handler;
import android.text.TextUtils;

import java.util.Random;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.enterprise.view.ApplyCallback;

/** Simulated flow: no request is sent, results are random after a delay. */
public class SmsVerifyPresenterImpl extends BasePresenter<ApplyCallback> implements SmsVerifyPresenter {
    private String phone;

    public SmsVerifyPresenterImpl(ApplyCallback view) {
        super(view);
    }

    @Override
    public void sendSmsCode(final String phone) {
        view.onRetry();
        Handler whatever = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                view.refreshData();
                // The phone is recorded only when the task fires after 1000 ms, so a verify call
                // within that second still compares against the previous value.
                SmsVerifyPresenterImpl.this.phone = phone;
                view.onSendCodeResult(new Random().nextBoolean(), "手机号不合法");
            }
        };
        whatever.postDelayed(run, 1000);
    }

    @Override
    public void verifySmsCode(String cardType, String idNo, String name, String phone, String verifyCode) {
        // TextUtils.equals lets a null stored phone match only a null argument. A mismatch fails
        // at once, without any delay.
        if (TextUtils.equals(this.phone, phone)) {
            view.onRetry();
            Handler whatever = new Handler();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    view.refreshData();
                    view.onSubmitResult(new Random().nextBoolean(), "验证码错误");

                }
            };
            whatever.postDelayed(run, 2000);
        } else {
            view.onSubmitResult(false, "前后手机号不匹配");
        }
    }

    @Override
    public String getClassName() {
        return null;
    }
}
