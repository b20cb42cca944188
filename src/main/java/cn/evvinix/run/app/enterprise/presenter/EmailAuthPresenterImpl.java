/*
 * Drives email-based enterprise authentication in three asynchronous stages. First, bindEmail
 * checks the address and asks the server for an OAuth URL, which it opens in OauthActivity. Next,
 * a UserInfo event delivered through EventBus submits the identity via UserInfoHelper. On success,
 * authenticate sends a multiple-auth request for the stored email. The presenter receives that
 * event only between onCreate2's register and onDestroy2's unregister. A successful authentication
 * writes the returned enterprise into the shared login info, and the view gets the result only
 * once BundleUpdater reports the enterprise bundle ready.
 */
package cn.evvinix.run.app.enterprise.presenter;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.enterprise.ui.OauthActivity;
import cn.evvinix.run.app.enterprise.view.AuthQueryCallback;
import cn.evvinix.run.message.BindIdentityResponse;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserBean;
import cn.evvinix.run.message.EnterpriseUserMultipleAuthRequest;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.TsingHuaEmailValidateRequest;
import cn.evvinix.run.message.TsingHuaEmailValidateResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.reactnative.BundleUpdater;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.UserInfoHelper;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;

public class EmailAuthPresenterImpl extends BasePresenter<AuthQueryCallback> implements EmailAuthPresenter {
    private final Context context;
    /**
     * Set by bindEmail once the format check passes, whatever the server answers. authenticate
     * reads it, so it is null if no bindEmail call has passed validation.
     */
    private String email;

    public EmailAuthPresenterImpl(AuthQueryCallback view, Context context) {
        super(view);
        this.context = context;
    }

    /**
     * Launches OauthActivity with the server-supplied OAuth URL and redirect URI.
     */
    private void openOauth(String url, String redirect) {
        OauthActivity.start(context, url, redirect);
    }

    /**
     * Sends auth type 4 with the email as the identifier and overlap 0. On errCode 0 it copies the
     * enterprise into MyApplication's login info and builds the view's result from enterprise,
     * user and profile data.
     */
    private void authenticate() {
        EnterpriseUserAuthInfo authInfo = new EnterpriseUserAuthInfo(4, null, email, null, "");
        final EnterpriseUserMultipleAuthRequest req = new EnterpriseUserMultipleAuthRequest(authInfo, (short) 0);
        LoadingProxy loading = LoadingProxy.create(req, new TimeoutListener<EnterpriseUserAuthResponse>(getClassName()) {

            @Override
            public void onTimeout() {
                view.onAuthInfo("网路错误，请稍后再试", null);
            }

            @Override
            public void onResponse(EnterpriseUserAuthResponse resp) {
                LogUtil2.debug("EnterpriseAuthEmailPresenterImpl", "handleMessage: EnterpriseUserAuthReponse = " +
                        resp.toString());
                if (resp.getErrCode() == 0) {
                    EnterpriseEntryInfo enterpriseBean = resp.getEnterpriseBean();
                    LoginResponseMessage loginInfo = MyApplication.getLoginInfo();
                    // The login info is fetched, updated and stored back, so later
                    // MyApplication.getLoginInfo readers see the new enterprise.
                    loginInfo.setEnterpriseBean(enterpriseBean);
                    MyApplication.setLoginInfo(loginInfo);
                    EnterpriseUserBean userInfo = resp.getEnterpriseUserBean();
                    AuthContract.AuthResultCallback callback = new AuthContract.AuthResultCallback();
                    callback.logoUrl = enterpriseBean.logoUrl;
                    callback.pictureUrl = MyApplication.getUserProfile().iconUrl;
                    callback.department = userInfo.department;
                    callback.sex = userInfo.sex;
                    callback.name = userInfo.name;
                    callback.position = userInfo.position;
                    callback.typeName = enterpriseBean.typeName;
                    callback.welcomeContent = enterpriseBean.welcomeContent;
                    // This onRetry is matched by refreshData only inside onBundleReady, so the
                    // view sees the result only after the bundle check completes.
                    view.onRetry();
                    BundleUpdater.checkUpdate2(MyApplication.getInstance(), enterpriseBean.entryUrl, new BundleUpdater.BundleUpdateCallback() {
                        @Override
                        public void onBundleReady(String bundleFile) {
                            view.refreshData();
                            view.onAuthInfo(null, callback);
                        }
                    });
                } else {
                    // Any nonzero errCode passes the server message along with a null result.
                    view.onAuthInfo(resp.getMsg(), null);
                }
            }
        });
        // Attaches the proxy to the request before show is called on it.
        req.setListener15(loading);
        loading.show(context);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // Registration makes onEvent(UserInfo) reachable, since greenrobot EventBus dispatches to
        // methods named onEvent by convention.
        EventBus.getDefault().register(this);
    }

    @Override
    public void bindEmail(String email) {
        // Rejected addresses never reach the network and leave the email field unchanged.
        if (!FormatUtils.isValidEmail(email)) {
            view.onAuthFailed("邮箱格式不正确");
            return;
        }
        final TsingHuaEmailValidateRequest req = new TsingHuaEmailValidateRequest(email);
        final LoadingProxy loading = LoadingProxy.create(req, new
                TimeoutListener<TsingHuaEmailValidateResponse>(getClassName()) {
                    @Override
                    public void onTimeout() {
                        view.onAuthFailed(context.getString(R.string.toast_operation_fail_try_again));
                    }

                    @Override
                    public void onResponse(TsingHuaEmailValidateResponse resp) {
                        if (resp.getErrCode() == 0) {
                            openOauth(resp.getOauthUrl(), resp.getCallbackUri());
                        } else {
                            // An empty server message is replaced by a generic invalid-email text.
                            view.onAuthFailed(TextUtils.isEmpty(resp.getMsg()) ? "邮箱不正确" : resp.getMsg());
                        }
                    }
                });
        req.setListener(loading);
        loading.show(context);
        // Assigned only after the format check passed, regardless of the request's outcome.
        this.email = email;
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        // Pairs with onCreate2's register, so no UserInfo events reach the presenter after
        // destruction.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getClassName() {
        return "EnterpriseAuthEmailPresenterImpl";
    }

    /** Event handler: submits the received identity, then runs the email authentication. */
    public void onEvent(final UserInfo userInfo) {
        // onRetry is balanced by refreshData on both the timeout path and the response path below.
        view.onRetry();
        UserInfoHelper.submitUserInfo(userInfo, new TimeoutListener<BindIdentityResponse>(getClassName()) {
            @Override
            public void onTimeout() {
                view.refreshData();
                view.onAuthFailed(context.getString(R.string.toast_operation_fail_try_again));
            }

            @Override
            public void onResponse(BindIdentityResponse resp) {
                view.refreshData();
                LogUtil2.debug("EnterpriseAuthEmailPresenterImpl", "BindIdentityResponse = " + resp.toString());
                if (resp.getErrCode() == 0) {
                    resp.getMsg();
                    // Only a successful identity submit continues to authenticate, which uses the
                    // email saved by bindEmail.
                    authenticate();
                } else {
                    view.onAuthFailed(resp.getMsg());
                }
            }
        });
    }
}
