/*
 * Contract for sending an SMS code to a phone and submitting it with identity details.
 */
package cn.evvinix.run.app.enterprise.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface SmsVerifyPresenter extends LifecycleListener {
    void sendSmsCode(String phone);

    void verifySmsCode(String cardType, String idNo, String name, String phone, String verifyCode);
}
