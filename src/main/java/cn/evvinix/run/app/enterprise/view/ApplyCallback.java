/*
 * Results of sending the SMS code and of submitting the enterprise application form.
 */
package cn.evvinix.run.app.enterprise.view;

import cn.evvinix.run.app.base.ViewActions;

public interface ApplyCallback extends ViewActions {
	void onSendCodeResult(boolean success, String message);

	void onSubmitResult(boolean success, String message);
}
