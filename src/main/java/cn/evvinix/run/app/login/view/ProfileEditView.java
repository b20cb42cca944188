/*
 * View callbacks for profile editing: completion notice and toasts with literal text.
 */
package cn.evvinix.run.app.login.view;

import cn.evvinix.run.app.base.ViewActions;

/**
 * 数据视图绑定
 */
public interface ProfileEditView extends ViewActions {
  void onProfileUpdated();

  void showToast(String str);
}
