/*
 * Receives auth details, a number plus an AuthResultCallback, or a failure message.
 */
package cn.evvinix.run.app.enterprise.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;

public interface AuthDetailCallback extends ViewActions {
	
	void onAuthInfo(String no, AuthContract.AuthResultCallback result);

	void onAuthFailed(String message);

}
