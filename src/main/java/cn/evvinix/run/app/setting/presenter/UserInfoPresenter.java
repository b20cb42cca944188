/*
 * Declares the user-info presenter contract on top of the lifecycle callbacks: show the stored
 * profile, and submit height, weight and birth date.
 */
package cn.evvinix.run.app.setting.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface UserInfoPresenter extends LifecycleListener {
    void saveUserInfo();
    void submitUserInfo(float height, float weight, int year, int month, int day);
}
