/*
 * Presenter contract: lifecycle callbacks plus a single profile update taking avatar image path,
 * nickname and sex.
 */
package cn.evvinix.run.app.login.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

/**
 * 接口
 */
public interface ProfileEditContract extends LifecycleListener {
  void updateProfile(String imagePath, String nickName,byte sex);
}
