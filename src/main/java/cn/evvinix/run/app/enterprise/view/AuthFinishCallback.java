/*
 * Told whether authentication finished successfully; EnterpriseAuthActivity implements it.
 */
package cn.evvinix.run.app.enterprise.view;

import cn.evvinix.run.app.base.ViewActions;

public interface AuthFinishCallback extends ViewActions {
	
	void onAuthFinished(boolean success);
}
