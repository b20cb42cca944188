/*
 * Reports a password change outcome with a message; ChangePwdActivity implements it.
 */
package cn.evvinix.run.app.enterprise.view;

import cn.evvinix.run.app.base.ViewActions;

public interface ChangePwdCallback extends ViewActions {
	void onResult(boolean success, String message);
}
