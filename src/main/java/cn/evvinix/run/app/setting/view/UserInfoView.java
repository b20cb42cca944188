/*
 * Declares what the user-info screen must do: show profile fields, show a message text and confirm
 * a successful save.
 */
package cn.evvinix.run.app.setting.view;

import cn.evvinix.run.app.base.ViewActions;

public interface UserInfoView extends ViewActions {
    void showUserInfo(byte gender, float stature, float weight, short birthYear, byte birthMonth, byte birthDay);
    void showMessage(String message);
    void showSaveSuccess();
}
