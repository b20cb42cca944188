/*
 * Presenter contract for authenticating by certificate number and password, with a selectable
 * certificate type.
 */
package cn.evvinix.run.app.enterprise.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface IdPassportPresenter extends LifecycleListener {
    void authIdPassport(String name, String number, String pwd, int overlap);

    void setCertType(int certType);
}
