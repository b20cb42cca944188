package cn.evvinix.run.app.enterprise.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;

/**
 * Steps of the auth flow: phone info, re-auth confirmation, and final submission.
 */
public interface AuthStepCallback extends ViewActions {

	void onPhoneInfo(String phone, AuthContract.AuthResultCallback result);

	void showReauthConfirm();

	void onAuthSubmit(int type, String no, String name, AuthContract.AuthResultCallback result);

}
