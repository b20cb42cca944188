/*
 * Authenticates a user by certificate number and password. authIdPassport checks the inputs, sends
 * an EnterpriseUserMultipleAuthRequest built from the current certType and the caller's overlap,
 * and routes the reply by errCode. Codes 0 and 7 both store the returned enterprise in
 * MyApplication's login info. Code 7 sends the view to onAuthSubmit at once, while 0 waits for the
 * bundle check before calling onPhoneInfo. Code -3 asks the view to confirm reauthentication, and
 * other codes report the server message. setCertType must run before authIdPassport to change the
 * type used in both the request and the empty-number message.
 */
package cn.evvinix.run.app.enterprise.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.enterprise.view.AuthStepCallback;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserBean;
import cn.evvinix.run.message.EnterpriseUserMultipleAuthRequest;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.reactnative.BundleUpdater;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;

public class IdPassportPresenterImpl extends BasePresenter<AuthStepCallback> implements IdPassportPresenter {
    private final Context context;
    /**
     * Defaults to 5, the value whose empty-number message names the ID card. Any other value gets
     * the passport message and a 0 as onAuthSubmit's first argument.
     */
    private int certType;

    public IdPassportPresenterImpl(AuthStepCallback view, Context context) {
        super(view);
        this.context = context;
        this.certType = 5;
    }

    @Override
    public void setCertType(int certType) {
        this.certType = certType;
    }

    @Override
    public void authIdPassport(final String name, final String idNo, String pwd, int overlap) {
        // The number is checked before the password, so when both are empty only the number
        // message is shown.
        if (TextUtils.isEmpty(idNo)) {
            if (certType == 5) {
                view.onPhoneInfo("身份证号码不能为空", null);
            } else {
                view.onPhoneInfo("护照号码不能为空", null);
            }
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            view.onPhoneInfo("密码不能为空", null);
            return;
        }
        EnterpriseUserAuthInfo info = new EnterpriseUserAuthInfo(certType, name, idNo, null, pwd);
        final EnterpriseUserMultipleAuthRequest req = new EnterpriseUserMultipleAuthRequest(info, (short) overlap);
        LoadingProxy loading = LoadingProxy.create(req, new TimeoutListener<EnterpriseUserAuthResponse>
                (getClassName()) {

            @Override
            public void onTimeout() {
                view.onPhoneInfo("网路错误，请稍后再试", null);
            }

            @Override
            public void onResponse(EnterpriseUserAuthResponse resp) {
                LogUtil2.debug("EnterpriseAuthIdPassportPresenterImpl2", "EnterpriseUserAuthReponse: " + resp
                        .toJson());
                if (resp.getErrCode() == 0 || resp.getErrCode() == 7) { // 0:认证成功,7:重置密码
                    LogUtil2.debug("EnterpriseAuthIdPassportPresenterImpl2", "认证成功");
                    EnterpriseEntryInfo enterpriseBean = resp.getEnterpriseBean();
                    LoginResponseMessage loginInfo = MyApplication.getLoginInfo();
                    loginInfo.setEnterpriseBean(enterpriseBean);
                    MyApplication.setLoginInfo(loginInfo);
                    EnterpriseUserBean userInfo = resp.getEnterpriseUserBean();
                    final AuthContract.AuthResultCallback callback = new AuthContract.AuthResultCallback();
                    callback.logoUrl = enterpriseBean.logoUrl;
                    callback.pictureUrl = MyApplication.getUserProfile().iconUrl;
                    callback.department = userInfo.department;
                    callback.sex = userInfo.sex;
                    callback.name = userInfo.name;
                    callback.position = userInfo.position;
                    callback.typeName = enterpriseBean.typeName;
                    callback.welcomeContent = enterpriseBean.welcomeContent;
                    // For code 7 the bundle check runs with no callback and without onRetry, so
                    // the view moves on without waiting for it.
                    if (resp.getErrCode() == 7) {
                        BundleUpdater.checkUpdate2(MyApplication.getInstance(), enterpriseBean.entryUrl, null);
                        LogUtil2.debug("EnterpriseAuthIdPassportPresenterImpl2", "重置密码");
                        // The first argument maps certType 5 to 1 and anything else to 0. For
                        // example, certType 6 sends 0.
                        view.onAuthSubmit(certType == 5 ? 1 : 0, name, idNo,
                                callback);
                    } else {
                        // Code 0 brackets the bundle check with onRetry and refreshData before
                        // delivering the result.
                        view.onRetry();
                        BundleUpdater.checkUpdate2(MyApplication.getInstance(), enterpriseBean.entryUrl, new
                                BundleUpdater.BundleUpdateCallback() {
                                    @Override
                                    public void onBundleReady(String bundleFile) {
                                        view.refreshData();
                                        view.onPhoneInfo(null, callback);
                                    }
                                });
                    }
                } else if (resp.getErrCode() == -3) {
                    LogUtil2.debug("EnterpriseAuthIdPassportPresenterImpl2", "已绑定其他企业");
                    // Only the reauth prompt is shown; no onPhoneInfo call is made for -3.
                    view.showReauthConfirm();
                } else {
                    view.onPhoneInfo(resp.getMsg(), null);
                }
            }
        });
        // Attaches the proxy to the request before show is called, as the other auth presenters
        // do.
        req.setListener15(loading);
        loading.show(context);
    }

    @Override
    public String getClassName() {
        return "EnterpriseAuthIdPassportPresenterImpl2";
    }
}
