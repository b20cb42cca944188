/*
 * Shows and edits which phone number and which Weixin, QQ and Weibo accounts are linked to the
 * signed-in user. On start it fills the phone row from login info, shows all three social rows as
 * unbound, and requests the binding list. LoadCallback stores that list in bindings, and
 * refreshBindingViews copies each entry's nick and id into per-platform fields and labels. Binding
 * goes through platform authorization, whose AuthResult or UserInfo arrives over EventBus and is
 * submitted with BindCallback. Unbinding goes through a confirm dialog and UnbindCallback, and
 * each server callback holds the activity weakly and skips all UI work once it is finishing.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.login.event.ResultEvent;
import cn.evvinix.run.app.setting.event.PhoneBindEvent;
import cn.evvinix.run.message.BindIdentityListRequest;
import cn.evvinix.run.message.BindIdentityListResponse;
import cn.evvinix.run.message.BindIdentityResponse;
import cn.evvinix.run.message.UnBindIdentityRequest;
import cn.evvinix.run.message.UnBindIdentityResponse;
import cn.evvinix.run.message.UserEntryBean;
import cn.evvinix.run.thirdsocial.AuthResult;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.UserInfoHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.WeakReferenceCallback;

import java.util.List;

public class AccountManagementActivity extends BaseActivity {

    private static final String TAG = "AccountManagementActivity";

    private TextView phoneNumberView;
    private TextView bindPhoneView;
    private TextView weiboView;
    private TextView bindWeiboView;
    private TextView weixinView;
    private TextView bindWeixinView;
    private TextView qqView;
    private TextView bindQqView;
    /**
     * Latest entry list from the server. A successful load or bind response replaces it, and
     * onUnbindSuccess edits it in place. It stays null until a response arrives.
     */
    private List<UserEntryBean> bindings;

    /**
     * Nick and entry id of each platform's bound account, set from bound entries in
     * refreshBindingViews. A null or empty name means unbound, so the click handler authorizes
     * instead of offering unbind. The id is -1 after an entry reports unbound.
     */
    private String weixinName;
    private long   weixinId;
    private String weiboName;
    private long   weiboId;
    private String qqName;
    private long   qqId;
    /**
     * Count of entries with isBind == 1, recounted in refreshBindingViews only while no phone is
     * bound, so it keeps its last value once a phone is bound.
     */
    private int boundCount;

    /**
     * Gates onClick. It becomes true when a list response arrives, even one with an error code, or
     * when a bind succeeds, and false again when the list request reaches onReferentReady.
     */
    private boolean bindingsLoaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_management;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The activity itself is the listener; onClick dispatches on these four ids.
        findViewById(R.id.btn_phone_number).setOnClickListener(this);
        findViewById(R.id.btn_3rd_weibo).setOnClickListener(this);
        findViewById(R.id.btn_3rd_weixin).setOnClickListener(this);
        findViewById(R.id.btn_3rd_qq).setOnClickListener(this);

        phoneNumberView = (TextView) findViewById(R.id.tv_phone_number);
        bindPhoneView = (TextView) findViewById(R.id.tv_bind_phone);
        weiboView = (TextView) findViewById(R.id.tv_weibo);
        bindWeiboView = (TextView) findViewById(R.id.tv_bind_weibo);
        weixinView = (TextView) findViewById(R.id.tv_weixin);
        bindWeixinView = (TextView) findViewById(R.id.tv_bind_weixin);
        qqView = (TextView) findViewById(R.id.tv_qq);
        bindQqView = (TextView) findViewById(R.id.tv_bind_qq);

        // Registers the onEvent methods below; the unregister in onDestroy matches this.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initTitleBar() {
        // Set left view as back
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManagementActivity.this.finish();
            }
        });

        // Set title
        titleBar.setTitle(R.string.account_management);
    }

    @Override
    protected void initData() {
        // Start from login info for the phone and show every platform unbound; refreshBindingViews
        // overwrites the platform rows once the list arrives.
        updatePhoneNumber(MyApplication.getLoginInfo().getMobileBinded());
        updateWeiboState(null);
        updateWeixinState(null);
        updateQqState(null);
        loadBindings();
    }

    @Override
    protected void onDestroy() {
        // Unregister before super so no further event reaches this activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any ResultEvent only closes the progress dialog, such as the one onWeixinClick opens before
     * the Weixin request.
     */
    public void onEvent(ResultEvent resultEvent) {
        DialogUtil.dismissProgress();
    }

    public void onEvent(PhoneBindEvent phoneBindEvent) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[手机号绑定成功事件]");
        }

        // The row is redrawn from login info; the event's own fields are not read.
        updatePhoneNumber(MyApplication.getLoginInfo().getMobileBinded());
    }

    public void onEvent(AuthResult authResult) {
        // type: 0 = success, 2 = cancelled, anything else = failure
        if (authResult.type == 0) {
            // Only a successful authorization reaches the server; BindCallback carries the
            // platform so the success path can log it.
            final UserInfo userInfo = authResult.userInfo;
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "[第三方绑定事件 name[" + userInfo.getNickname() + "]"
                        + " platform[" + userInfo.getPlatform() + "]]");
            }
            DialogUtil.showProgress(this);
            UserInfoHelper.submitUserInfo(userInfo,
                    new BindCallback(this, userInfo.getPlatform()));
        } else if (authResult.type == 2) {
            showToastMessage("授权取消");
        } else {
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * Same submission as the success branch of onEvent(AuthResult), for a UserInfo posted by
     * itself.
     */
    public void onEvent(UserInfo userInfo) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[第三方绑定事件 name[" + userInfo.getNickname() + "]"
                    + " platform[" + userInfo.getPlatform() + "]]");
        }

        DialogUtil.showProgress(this);
        UserInfoHelper.submitUserInfo(userInfo,
                new BindCallback(this, userInfo.getPlatform()));
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until bindingsLoaded is set, so the name fields the handlers test come
        // from a server list rather than the empty start state.
        if(!bindingsLoaded) return;

        int id = v.getId();
        if (id == R.id.btn_phone_number) {
            onPhoneClick();
        } else if (id == R.id.btn_3rd_weibo) {
            onWeiboClick();
        } else if (id == R.id.btn_3rd_weixin) {
            onWeixinClick();
        } else if (id == R.id.btn_3rd_qq) {
            onQqClick();
        }
    }

    /**
     * Reply handler for a bind submission. It reaches the activity through WeakReferenceCallback,
     * and each method checks that the referent exists and is not finishing before touching UI.
     */
    private static class BindCallback
            extends WeakReferenceCallback<AccountManagementActivity, BindIdentityResponse> {
        private final int platform;

        public BindCallback(AccountManagementActivity activity, int platform) {
            super(activity, AccountManagementActivity.TAG);
            this.platform = platform;
        }

        @Override
        public void onReferentReady(AccountManagementActivity referent) {
            // The network-error path ends the progress and leaves bindings and bindingsLoaded
            // unchanged.
            if (referent != null && !referent.isFinishing()) {
                DialogUtil.dismissProgress();
                referent.showToastMessage("网络错误，请检查网络后重试");
            }
        }

        @Override
        public void onReferentData(AccountManagementActivity referent,
                                   BindIdentityResponse data) {
            if (referent != null && !referent.isFinishing()) {
                DialogUtil.dismissProgress();
                // With errCode 0, the response's entry list replaces bindings and unlocks clicks;
                // any other code only shows the server message.
                if (data.getErrCode() == 0) {
                    referent.bindingsLoaded = true;
                    referent.bindings = data.getUserEntryList();
                    referent.onBindSuccess(platform);
                } else {
                    referent.showToastMessage(data.getMsg());
                }
            }
        }
    }

    /**
     * Reply handler for the list request sent by loadBindings.
     */
    private static class LoadCallback
            extends WeakReferenceCallback<AccountManagementActivity, BindIdentityListResponse> {
        public LoadCallback(AccountManagementActivity activity, Object processorTag) {
            super(activity, processorTag);
        }

        @Override
        public void onReferentReady(AccountManagementActivity referent) {
            if (referent != null && !referent.isFinishing()) {
                referent.showToast(R.string.toast_operation_fail_try_again);
                referent.bindingsLoaded = false;
            }
        }

        @Override
        public void onReferentData(AccountManagementActivity referent,
                                   BindIdentityListResponse data) {
            if (referent != null && !referent.isFinishing()) {
                // Set before the errCode check, so clicks unlock even when the server returns an
                // error and bindings keeps its earlier value.
                referent.bindingsLoaded = true;
                if (data.getErrCode() == 0) {
                    referent.bindings = data.getUserEntryList();
                    referent.refreshBindingViews();
                } else {
                    referent.showToast(R.string.toast_operation_fail_try_again);
                }
            }
        }
    }

    /**
     * Unbind from platform
     *
     * @param platform  1 (Weixin) / 2 (QQ) / 3 (Weibo)
     */
    private void unbindPlatform(int platform, long userEntryId) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[发送解除绑定请求 userEntryId[" + userEntryId + "]]");
        }
        // userEntryId is the id saved from the bound entry; platform only travels to
        // UnbindCallback, which uses it to find the entry to clear.
        UnBindIdentityRequest request = new UnBindIdentityRequest(userEntryId);
        request.setListener(new UnbindCallback(this, platform));

        // The request and its listener go to unregisterEvent, the same way loadBindings sends the
        // list request.
        this.unregisterEvent(request);
    }

    /**
     * The platform code given here must equal an entry's from value for onUnbindSuccess to find
     * that entry.
     */
    private static class UnbindCallback
            extends WeakReferenceCallback<AccountManagementActivity, UnBindIdentityResponse> {
        private final int platform;

        public UnbindCallback(AccountManagementActivity activity, int platform) {
            super(activity, AccountManagementActivity.TAG);
            this.platform = platform;
        }

        @Override
        public void onReferentReady(AccountManagementActivity referent) {
            if (referent != null && !referent.isFinishing()) {
                DialogUtil.dismissProgress();
                referent.showToast(R.string.toast_operation_fail_try_again);
            }
        }

        @Override
        public void onReferentData(AccountManagementActivity referent,
                                   UnBindIdentityResponse data) {
            if (referent != null && !referent.isFinishing()) {
                DialogUtil.dismissProgress();
                // The server message is shown for every code; on success the local entry is
                // cleared and the rows redrawn first.
                if (data.getErrCode() == 0) {
                    referent.onUnbindSuccess(platform);
                }
                referent.showToastMessage(data.getMsg());
            }
        }
    }

    private void updatePhoneNumber(String name) {
        // A non-empty number is shown with an opaque grey change label; an empty or null one hides
        // the row and shows the bind label in the theme colour.
        if (!TextUtils.isEmpty(name)) {
            phoneNumberView.setVisibility(View.VISIBLE);
            phoneNumberView.setText(name);
            bindPhoneView.setTextColor(0xFFAAAAAA);
            bindPhoneView.setText("更换绑定");
        } else {
            phoneNumberView.setVisibility(View.GONE);
            bindPhoneView.setTextColor(getResources().getColor(R.color.Cm));
            bindPhoneView.setText("去绑定");
        }
    }

    private void updateWeiboState(String snsName) {
        // With a name the row shows it, but the grey unbind label is set only when hasBindings
        // holds. Otherwise the label keeps its earlier text, which after initData is the bind
        // label.
        if (!TextUtils.isEmpty(snsName)) {
            weiboView.setVisibility(View.VISIBLE);
            weiboView.setText(snsName);
            if (hasBindings()) {
                bindWeiboView.setTextColor(0xFFAAAAAA);
                bindWeiboView.setText("解除绑定");
            }
        } else {
            weiboView.setVisibility(View.GONE);
            bindWeiboView.setTextColor(getResources().getColor(R.color.Cm));
            bindWeiboView.setText("去绑定");
        }
    }

    private void updateWeixinState(String snsName) {
        // Same rules as updateWeiboState, for the Weixin row.
        if (!TextUtils.isEmpty(snsName)) {
            weixinView.setVisibility(View.VISIBLE);
            weixinView.setText(snsName);

            if (hasBindings()) {
                bindWeixinView.setTextColor(0xFFAAAAAA);
                bindWeixinView.setText("解除绑定");
            }
        } else {
            weixinView.setVisibility(View.GONE);
            bindWeixinView.setTextColor(getResources().getColor(R.color.Cm));
            bindWeixinView.setText("去绑定");
        }
    }

    private void updateQqState(String snsName) {
        // Same rules as updateWeiboState, for the QQ row.
        if (!TextUtils.isEmpty(snsName)) {
            qqView.setVisibility(View.VISIBLE);
            qqView.setText(snsName);
            if (hasBindings()) {
                bindQqView.setTextColor(0xFFAAAAAA);
                bindQqView.setText("解除绑定");
            }
        } else {
            qqView.setVisibility(View.GONE);
            bindQqView.setTextColor(getResources().getColor(R.color.Cm));
            bindQqView.setText("去绑定");
        }
    }

    private boolean hasBindings() {
        // True when a phone is bound or exactly one entry is bound. With no phone and two bound
        // entries it is false, so those rows keep the bind label.
        return isPhoneBound() || boundCount == 1;
    }

    private void onWeiboClick() {
        // An empty name means no bound Weibo entry, so the tap starts authorization, whose result
        // returns through onEvent.
        if (TextUtils.isEmpty(weiboName)) { //未绑定
            LogUtil2.debug(TAG, "[跳到微博客户端/授权页面去绑定微博]");
            WeiboHelper.startAuthorize(this);
        } else { //已绑定
            if (isPhoneBound()) { //已绑定手机
                // from 3 is Weibo: the platform the user signed in with cannot be unbound here.
                if(MyApplication.getUserProfile().from != 3){
                    DialogUtil.showSingleActionDialog(this, "确定要解除当前绑定的微博帐号(" + shortenName(weiboName) + ")?",
                            "确认解除", new DialogUtil.OnActionClickListener() {
                                @Override
                                public void onActionClick(View view, int position) {
                                    // Runs only after the user confirms, with Weibo code 3 and the
                                    // saved entry id.
                                    unbindPlatform(3, weiboId);
                                }
                            });
                }
                else{
                    showToastMessage("不能解绑当前登录的帐号，如需解绑，请切换手机号登录");
                }
            } else {
                showToastMessage("为保障帐号数据安全，解绑微博前请先绑定手机号");
            }
        }
    }

    private void onWeixinClick() {
        if (TextUtils.isEmpty(weixinName)) { //未绑定
            LogUtil2.debug(TAG, "[跳到微信客户端去绑定微信]");
            // Progress is shown before the Weixin request; onEvent(ResultEvent) or BindCallback
            // closes it.
            DialogUtil.showProgress(this);
            WeixinHelper.requestAuth();
        } else { //已绑定
            if (isPhoneBound()) { //已绑定手机
                // from 1 is Weixin, so a Weixin login blocks unbinding Weixin.
                if(MyApplication.getUserProfile().from != 1){
                    DialogUtil.showSingleActionDialog(this, "确定要解除当前绑定的微信帐号(" + shortenName(weixinName) + ")?",
                            "确认解除", new DialogUtil.OnActionClickListener() {
                                @Override
                                public void onActionClick(View view, int position) {
                                    unbindPlatform(1, weixinId);
                                }
                            });
                }
                else{
                    showToastMessage("不能解绑当前登录的帐号，如需解绑，请切换手机号登录");
                }
            } else {
                showToastMessage("为保障帐号数据安全，解绑微信前请先绑定手机号");
            }
        }
    }

    private void onQqClick() {
        if (TextUtils.isEmpty(qqName)) { //未绑定
            LogUtil2.debug(TAG, "[跳到QQ客户端/授权页面去绑定QQ]");
            QqHelper.startQqAuth(this);
        } else { //已绑定
            if (isPhoneBound()) { //已绑定手机
                // from 2 is QQ, so a QQ login blocks unbinding QQ.
                if(MyApplication.getUserProfile().from != 2){
                    DialogUtil.showSingleActionDialog(this, "确定要解除当前绑定的QQ帐号(" + shortenName(qqName) + ")?",
                            "确认解除", new DialogUtil.OnActionClickListener() {
                                @Override
                                public void onActionClick(View view, int position) {
                                    unbindPlatform(2, qqId);
                                }
                            });
                }
                else{
                    showToastMessage("不能解绑当前登录的帐号，如需解绑，请切换手机号登录");
                }
            } else {
                showToastMessage("为保障帐号数据安全，解绑QQ前请先绑定手机号");
            }
        }
    }

    private void onPhoneClick() {
        // A bound phone needs confirmation before replacement; an unbound one goes straight to
        // BindPhoneNumberActivity.
        if (isPhoneBound()) {
            // 更换手机号
            DialogUtil.showSingleActionDialog(this, "确定要更换绑定手机号?", "更换绑定",
                    new DialogUtil.OnActionClickListener() {
                        @Override
                        public void onActionClick(View view, int position) {
                            gotoBindPhone();
                        }
                    });
        } else {
            // 绑定手机号
            gotoBindPhone();
        }
    }

    private boolean isPhoneBound () {
        // Read from login info on every call, so a phone bound elsewhere counts as soon as login
        // info holds it.
        return !TextUtils.isEmpty(MyApplication.getLoginInfo().getMobileBinded());
    }

    private void gotoBindPhone () {
        openActivity(BindPhoneNumberActivity.class);
    }

    private void loadBindings() {
        BindIdentityListRequest request = new BindIdentityListRequest();
        // The listener uses the class tag, the same tag the other callbacks pass.
        request.setListener3(new LoadCallback(this, TAG));

        this.unregisterEvent(request);
    }

    private void onBindSuccess(int platform) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[绑定成功 platform[" + platform + "]]");
        }

        showToastMessage("绑定成功");
        refreshBindingViews();
    }

    private void refreshBindingViews() {
        // A missing or empty list redraws every row as unbound but leaves the saved names and ids
        // untouched.
        if (bindings == null || bindings.isEmpty()) {
            updateWeiboState(null);
            updateWeixinState(null);
            updateQqState(null);

            return;
        }

        // Recount only without a phone. For example, entries with isBind 1, 1 and 0 give
        // boundCount 2, so hasBindings is false.
        if (!isPhoneBound()) {
            int count = 0;
            for (UserEntryBean bean : bindings) {
                count = bean.isBind == 1 ? count + 1 : count;
            }
            boundCount = count;
        }

        // platform: 1 = Weixin, 2 = QQ, 3 = Weibo
        for (UserEntryBean bean : bindings) {
            // Entries apply in list order, so a later entry with the same from overwrites an
            // earlier one; from values other than 1, 2 and 3 are skipped.
            if (bean.isBind == 1) {
                if (bean.from == 1) {
                    weixinName = bean.snsNick;
                    weixinId = bean.userEntryId;
                    updateWeixinState(bean.snsNick);
                } else if (bean.from == 3) {
                    weiboName = bean.snsNick;
                    weiboId = bean.userEntryId;
                    updateWeiboState(bean.snsNick);
                } else if (bean.from == 2) {
                    qqName = bean.snsNick;
                    qqId = bean.userEntryId;
                    updateQqState(bean.snsNick);
                }
            } else { // 解除绑定
                if (bean.from == 1) {
                    weixinName = null;
                    weixinId = -1;
                    updateWeixinState(null);
                } else if (bean.from == 3) {
                    weiboName = null;
                    weiboId = -1;
                    updateWeiboState(null);
                } else if (bean.from == 2) {
                    qqName = null;
                    qqId = -1;
                    updateQqState(null);
                }
            }
        }
    }

    private void onUnbindSuccess(int platform) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[解绑3rd成功 platform[" + platform + "]]");
        }

        // Marks only the first entry whose from equals the platform as unbound, then redraws from
        // the edited list without asking the server again.
        for (UserEntryBean bean : bindings) {
            if (bean.from == platform) {
                bean.isBind = 0;
                break;
            }
        }
        refreshBindingViews();
    }

    private String shortenName(String name) {
        // Trimmed names longer than ten characters keep eight plus "...". A twelve-character nick
        // becomes its first eight characters and "...", while a ten-character nick is shown whole.
        name = name.trim();
        return name.length() > 10 ? name.substring(0, 8) + "..." : name;
    }
}
