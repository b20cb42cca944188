/*
 * Implements AuthContract's logout by clearing MyApplication's active flag and telling the view
 * whether it was set before. getClassName returns the tag given at construction.
 */
package cn.evvinix.run.app.enterprise.presenter;

import android.content.Context;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.enterprise.view.AuthFinishCallback;

public class LogoutPresenterImpl extends BasePresenter<AuthFinishCallback> implements AuthContract {
    private final String tag;

    public LogoutPresenterImpl(AuthFinishCallback view, String tag) {
        super(view);
        this.tag = tag;
    }

    @Override
    public void logout(Context ctx) {
        // Read before clearing, so a second call reports false.
        boolean statusCode = MyApplication.isAppActive();
        MyApplication.setAppActive(false);
        view.onAuthFinished(statusCode);
    }

    @Override
    public String getClassName() {
        return tag;
    }
}
