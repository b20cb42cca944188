/*
 * Authenticates by phone in two steps that share the phone field. sendSmsCode validates and
 * remembers the number, then asks the server to send a code. verifySmsCode submits that number
 * with the entered code as auth type 2. A successful verification stores the returned enterprise
 * in MyApplication's login info and delivers the result only after BundleUpdater reports the
 * enterprise bundle ready. Errors from the first step go to onAuthFailed, and errors from the
 * second go to onAuthInfo.
 */
package cn.evvinix.run.app.enterprise.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.enterprise.view.AuthDetailCallback;
import cn.evvinix.run.message.AuthVeriCodeMessage;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserBean;
import cn.evvinix.run.message.EnterpriseUserMultipleAuthRequest;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.reactnative.BundleUpdater;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.LoadingProxy;

public class PhoneAuthPresenterImpl extends BasePresenter<AuthDetailCallback> implements PhoneAuthPresenter {
    private final Context context;
    /**
     * Null until a sendSmsCode call passes validation; verifySmsCode refuses to run while it is
     * null.
     */
    private String phone;

    public PhoneAuthPresenterImpl(AuthDetailCallback view, Context context) {
        super(view);
        this.context = context;
    }

    @Override
    public void sendSmsCode(String phone) {
        // An empty number is reported before the format check, with its own message.
        if (phone.length() == 0) {
            view.onAuthFailed("手机号不能为空");
            return;
        }
        if (!PhoneInputActivity.isValidPhone(phone)) {
            view.onAuthFailed("手机号不合法");
            return;
        }
        // Stored before the request is sent, so verifySmsCode accepts this number even if sending
        // the code later fails or times out.
        this.phone = phone;
        // The request carries the number, two fixed values of 1 and a device-info payload from
        // DeviceInfoUtil.
        AuthVeriCodeMessage req = new AuthVeriCodeMessage(phone, 1, 1, DeviceInfoUtil.buildDeviceInfo());
        final LoadingProxy loading = LoadingProxy.create(req, new
                TimeoutListener<cn.evvinix.run.message.AuthVeriCodeResponse>(getClassName()) {
                    @Override
                    public void onTimeout() {
                        view.onAuthFailed("网络错误，请稍后再试");
                    }

                    @Override
                    public void onResponse(cn.evvinix.run.message.AuthVeriCodeResponse resp) {
                        if (resp.getErrCode() == 0) {
                            // Success is reported as onAuthFailed(null), while failures pass the
                            // server's error text.
                            view.onAuthFailed(null);
                        } else {
                            view.onAuthFailed(resp.getErrorMsg());
                        }
                    }
                });
        req.setListener(loading);
        loading.show(context);
    }

    @Override
    public void verifySmsCode(String code) {
        // Enforces call order: verification without a prior validated sendSmsCode stops here.
        if (phone == null) {
            view.onAuthInfo("请先验证手机号", null);
            return;
        }
        if (TextUtils.isEmpty(code)) {
            view.onAuthInfo("验证码不能为空", null);
            return;
        }
        // Sends the phone stored by sendSmsCode together with the entered code, with overlap fixed
        // at 0.
        EnterpriseUserAuthInfo authInfo = new EnterpriseUserAuthInfo(2, null, phone, code, "");
        final EnterpriseUserMultipleAuthRequest req = new EnterpriseUserMultipleAuthRequest(authInfo, (short) 0);
        final LoadingProxy loading = LoadingProxy.create(req, new TimeoutListener<EnterpriseUserAuthResponse>
                (getClassName()) {

            @Override
            public void onTimeout() {
                view.onAuthInfo("网路错误，请稍后再试", null);
            }

            @Override
            public void onResponse(EnterpriseUserAuthResponse resp) {
                if (resp.getErrCode() == 0) {
                    EnterpriseEntryInfo enterpriseBean = resp.getEnterpriseBean();
                    // The shared login info is updated in place and written back, so later reads
                    // see the enterprise.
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
                    // Paired with refreshData inside onBundleReady, so the result reaches the view
                    // only once the bundle is ready.
                    view.onRetry();
                    BundleUpdater.checkUpdate2(MyApplication
                            .getInstance(), enterpriseBean.entryUrl, new BundleUpdater.BundleUpdateCallback() {
                        @Override
                        public void onBundleReady(String bundleFile) {
                            view.refreshData();
                            view.onAuthInfo(null, callback);
                        }
                    });
                } else {
                    view.onAuthInfo(resp.getMsg(), null);
                }
            }
        });
        req.setListener15(loading);
        loading.show(context);
    }

    @Override
    public String getClassName() {
        return "EnterpriseAuthPhonePresenterImpl";
    }
}
