/*
 * Presenter contract for changing a card's password, with LifecycleListener lifecycle callbacks.
 */
package cn.evvinix.run.app.enterprise.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface ChangePwdPresenter extends LifecycleListener {
    void changePwd2(int cardType, String cardNum, String pwd, String confirmPwd);
}
