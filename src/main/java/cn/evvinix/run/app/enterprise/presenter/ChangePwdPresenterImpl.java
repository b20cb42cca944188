/*
 * Checks a new password locally, then sends an EnterpriseRepairPasswordRequest through a
 * LoadingProxy. Every outcome reaches the view as onResult(success, message). Local failures
 * return before any request is built, so on those paths the view gets exactly one onResult per
 * call. Network outcomes arrive later through the anonymous TimeoutListener.
 */
package cn.evvinix.run.app.enterprise.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.enterprise.view.ChangePwdCallback;
import cn.evvinix.run.message.EnterpriseRepairPasswordRequest;
import cn.evvinix.run.message.EnterpriseRepairPasswordResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;

public class ChangePwdPresenterImpl extends BasePresenter<ChangePwdCallback> implements ChangePwdPresenter {
    private Context context;

    public ChangePwdPresenterImpl(ChangePwdCallback view, Context context) {
        super(view);
        this.context = context;
    }

    @Override
    public void changePwd2(final int cardType, final String cardNum, String pwd, String confirmPwd) {
        LogUtil2.debug("ChangePwdPresenterImpl", "changePwd() called with: cardType = [" + cardType + "], cardNum = [" +
                cardNum + "]");
        // Only emptiness and length are checked here. For example, "abc12" (5 chars) is rejected,
        // while "abc123" goes on to the match check.
        if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
            view.onResult(false, "密码必须为6位以上的数字和字母组合");
            return;
        }
        // TextUtils.equals treats two nulls as equal, but pwd is already known to be non-empty
        // here, so a null confirmPwd fails.
        if (!TextUtils.equals(pwd, confirmPwd)) {
            view.onResult(false, "两次密码不一致");
            return;
        }
        final EnterpriseRepairPasswordRequest req = new EnterpriseRepairPasswordRequest(cardNum, (short) cardType,
                pwd);
        LoadingProxy loading = LoadingProxy.create(req,
                new TimeoutListener<EnterpriseRepairPasswordResponse>(getClassName()) {

                    @Override
                    public void onTimeout() {
                        LogUtil2.debug("ChangePwdPresenterImpl", "EnterpriseRepairPasswordResponse: error");
                        view.onResult(false, "网络错误，请稍后重试");
                    }

                    @Override
                    public void onResponse(EnterpriseRepairPasswordResponse resp) {
                        LogUtil2.debug("ChangePwdPresenterImpl", "EnterpriseRepairPasswordResponse: " + resp.toJson());
                        // Only errCode 0 counts as success. Any other code forwards the server's
                        // error message with false.
                        if (resp.getErrCode() == 0) {
                            view.onResult(true, "");
                        } else {
                            view.onResult(false, resp.getErrorMsg());
                        }
                    }
                });
        // The request gets the proxy as its listener before show is called on the proxy.
        req.setListener(loading);
        loading.show(context);
    }

    @Override
    public String getClassName() {
        return "ChangePwdPresenterImpl";
    }
}
