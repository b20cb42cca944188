/*
 * Presenter contract for binding an email address for enterprise authentication.
 */
package cn.evvinix.run.app.enterprise.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface EmailAuthPresenter extends LifecycleListener {
    void bindEmail(String email);
}
