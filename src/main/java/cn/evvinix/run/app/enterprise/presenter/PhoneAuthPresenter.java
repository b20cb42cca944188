/*
 * Contract for phone authentication: send an SMS code, then verify it.
 */
package cn.evvinix.run.app.enterprise.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface PhoneAuthPresenter extends LifecycleListener {
    void sendSmsCode(String phoneNum);

    void verifySmsCode(String code);
}
