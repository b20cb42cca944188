package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.contact.cache.SyncContactCache;
import cn.evvinix.run.app.contact.d.SyncContactResListener;
import cn.evvinix.run.app.setting.event.PhoneBindEvent;
import cn.evvinix.run.message.BindIdentityRequest;
import cn.evvinix.run.message.BindIdentityResponse;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SyncContactRequest;
import cn.evvinix.run.message.SyncContactResponse;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.WeakReferenceCallback;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for binding a different phone number. The user requests an SMS code for the new number,
 * then submits the number and the code. On success the stored login info is updated and new phone
 * contacts are uploaded.
 */
public class BindPhoneNumberActivity extends BaseActivity {

    private TextView phoneNumView, smsCodeView;
    private View phoneInputLine, smsCodeInputLine;
    private TextView requestCodeButton;
    /**
     * Created on the first code request and reused for later requests. Only the SendCodeCallback
     * starts it. onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone_number;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        phoneNumView = (TextView) findViewById(R.id.et_phone_num);
        smsCodeView = (TextView) findViewById(R.id.et_six_smscode);
        requestCodeButton = (TextView) findViewById(R.id.btn_request_smscode);
        phoneInputLine = findViewById(R.id.phone_input_line);
        smsCodeInputLine = findViewById(R.id.smscode_input_line);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("更换绑定");
        titleBar.setLeftViewAsBack(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setMenuAction(R.menu.menu_complete, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submit();
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        // Highlight the underline of the focused input field
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each callback sets both underlines, so the colours always come from the latest
                // focus event.
                if (hasFocus) {
                    if (v == phoneNumView) {
                        phoneInputLine.setBackgroundResource(R.color.Cm);
                        smsCodeInputLine.setBackgroundColor(0xFFCCCCCC);
                    }else{
                        phoneInputLine.setBackgroundColor(0xFFCCCCCC);
                        smsCodeInputLine.setBackgroundResource(R.color.Cm);
                    }
                }else{
                    phoneInputLine.setBackgroundColor(0xFFCCCCCC);
                    smsCodeInputLine.setBackgroundColor(0xFFCCCCCC);
                }
            }
        };
        phoneNumView.setOnFocusChangeListener(onFocusChangeListener);
        smsCodeView.setOnFocusChangeListener(onFocusChangeListener);
        // requestCodeButton is the only view routed to this activity's onClick. The title bar
        // items use their own listeners.
        requestCodeButton.setOnClickListener(this);
    }

    /**
     * Clearing focus greys both underlines through the focus listener before the request starts.
     */
    @Override
    public void onClick(View v) {
        KeyboardUtils.hideKeyboard(this);
        phoneNumView.clearFocus();
        smsCodeView.clearFocus();
        requestSmsCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending onTick and onFinish calls, which would otherwise keep writing
        // to requestCodeButton after the screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Shows a toast for the first rule that fails and returns false. The rules are checked in
     * order: empty, bad format, same as the currently bound number. TextUtils.equals tolerates a
     * null bound number.
     */
    private boolean isPhoneNumberValid(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            showToastMessage("手机号不能为空");
        } else if (!PhoneInputActivity.isValidPhone(phoneNum)) {
            showToastMessage("不合法的手机号");
        } else if (TextUtils.equals(MyApplication.getLoginInfo().getMobileBinded(), phoneNum)) {
            showToastMessage("手机号不能和当前已绑定手机号相同");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Exactly six characters are required. Only the length is checked here.
     */
    private boolean isSmsCodeValid(String smsCode) {
        if (TextUtils.isEmpty(smsCode)) {
            showToastMessage("验证码不能为空");
        } else if (smsCode.length() != 6) {
            showToastMessage("验证码过短");
        } else {
            return true;
        }
        return false;
    }

    /**
     * The number is checked before the code, so at most one toast appears per submit.
     */
    private void submit() {
        KeyboardUtils.hideKeyboard(this);
        phoneInputLine.setBackgroundColor(0xFFCCCCCC);
        smsCodeInputLine.setBackgroundColor(0xFFCCCCCC);
        String phoneNum = phoneNumView.getText().toString();
        if (!isPhoneNumberValid(phoneNum)) return;
        String smsCode = smsCodeView.getText().toString();
        if (!isSmsCodeValid(smsCode)) return;
        bindPhone(phoneNum, smsCode);
    }

    /**
     * Both fields and the button stay disabled until a response or failure arrives, so a second
     * request cannot start while one is pending.
     */
    private void requestSmsCode() {
        String phoneNum = phoneNumView.getText().toString();
        if (!isPhoneNumberValid(phoneNum)) return;
        requestCodeButton.setTextColor(0xFFCCCCCC);
        requestCodeButton.setEnabled(false);
        phoneNumView.setEnabled(false);
        smsCodeView.setEnabled(false);
        // This must run before the request is sent, because SendCodeCallback calls
        // host.countDownTimer.start() without a null check.
        initCountDownTimer();
        DialogUtil.showProgress(BindPhoneNumberActivity.this);
        VeriCodeMessage vcm = new VeriCodeMessage(phoneNum, DeviceInfoUtil.buildDeviceInfo());
        vcm.setListener(new SendCodeCallback(this, "BindPhoneNumberActivity"));
        unregisterEvent(vcm);
    }

    /**
     * Static, so it carries no implicit reference to the activity. The host is passed to each
     * callback and may be null.
     */
    private static class SendCodeCallback extends WeakReferenceCallback<BindPhoneNumberActivity, VeriCodeResponseMessage> {

        private SendCodeCallback(BindPhoneNumberActivity host, Object TAG) {
            super(host, TAG);
        }

        @Override
        public void onReferentReady(BindPhoneNumberActivity host) {
            DialogUtil.dismissProgress();
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("BindPhoneNumberActivity", "getMsgValidateCode error");
            }
            // The dialog is dismissed even when the host is gone. Only the view updates need a
            // live host.
            if (host != null && !host.isFinishing()) {
                host.phoneNumView.setEnabled(true);
                host.requestCodeButton.setEnabled(true);
                host.requestCodeButton.setTextColor(host.getResources().getColor(R.color.Cm));
                host.showToast(R.string.toast_operation_fail_try_again);
            }

        }

        @Override
        public void onReferentData(BindPhoneNumberActivity host, VeriCodeResponseMessage vrm) {
            if (host == null || host.isFinishing()) return;
            DialogUtil.dismissProgress();
            LogUtil2.debug("BindPhoneNumberActivity", "handle msg");
            if (vrm != null) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("BindPhoneNumberActivity", "[VeriCodeResponseMessage] = " + vrm.toString());
                }
                host.phoneNumView.setEnabled(true);
                host.smsCodeView.setEnabled(true);
                // Codes 0 and 3 leave the button disabled and start the 60 s countdown, whose
                // onFinish re-enables it. Codes 1 and 2 re-enable the button at once. Any other
                // code leaves the button disabled and starts no countdown.
                switch (vrm.getErrCode()) {
                    case 0:
                        host.countDownTimer.start();
                        host.showToastMessage("验证码已发送，请注意查收");
                        break;
                    case 1:
                        host.requestCodeButton.setEnabled(true);
                        host.requestCodeButton.setTextColor(host.getResources().getColor(R.color.Cm));
                        host.showToastMessage("手机号无效");
                        break;
                    case 2:
                        host.requestCodeButton.setEnabled(true);
                        host.requestCodeButton.setTextColor(host.getResources().getColor(R.color.Cm));
                        host.showToastMessage("操作失败，请稍后再试");
                        break;
                    case 3:
                        host.countDownTimer.start();
                        host.showToastMessage("发送频率过高");
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * A 60 s countdown that ticks every second. Integer division truncates: 59,999 ms and 59,000
     * ms both show "(59s)". The callbacks touch views, which is why onDestroy cancels the timer.
     */
    private void initCountDownTimer() {
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    requestCodeButton.setText(String.format(Locale.getDefault(), "(%ds)", millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    requestCodeButton.setEnabled(true);
                    requestCodeButton.setText("发送验证码");
                    requestCodeButton.setTextColor(getResources().getColor(R.color.Cm));
                }
            };
        }
    }

    private void bindPhone(String phoneNum, String smsCode) {
        DialogUtil.showProgress(BindPhoneNumberActivity.this);
        BindIdentityRequest bir = new BindIdentityRequest(phoneNum, smsCode, null);
        bir.setListener4(new BindPhoneCallback(this, "BindPhoneNumberActivity", phoneNum));
        unregisterEvent(bir);
    }

    /**
     * Keeps the submitted number, because the response can arrive after the field has changed. The
     * stored login info must get the number that the server bound.
     */
    private static class BindPhoneCallback extends WeakReferenceCallback<BindPhoneNumberActivity, BindIdentityResponse> {

        private final String phoneNum;

        public BindPhoneCallback(BindPhoneNumberActivity host, String TAG, String phoneNum) {
            super(host, TAG);
            this.phoneNum = phoneNum;
        }

        @Override
        public void onReferentReady(BindPhoneNumberActivity host) {
            if (host != null && !host.isFinishing()) {
                DialogUtil.dismissProgress();
                host.showToast(R.string.toast_operation_fail_try_again);
            }
        }

        @Override
        public void onReferentData(BindPhoneNumberActivity host, BindIdentityResponse response) {
            // The dialog needs a live host, but the rest of the success handling runs even when
            // the host is null or finishing.
            if (host != null && !host.isFinishing()) {
                DialogUtil.dismissProgress();
            }
            if (response != null) {
                if (response.getErrCode() == 0) {
                    // The in-memory login info is updated and set back. Then the persisted
                    // SelfLoginMessage is rewritten with the new number and the saved password,
                    // but only if one was saved before.
                    MyApplication.getLoginInfo().setMobileBinded(phoneNum);
                    MyApplication.setLoginInfo(MyApplication.getLoginInfo());
                    SelfLoginMessage loginInfo = (SelfLoginMessage) PreferenceUtil.getMessage(SelfLoginMessage.class);
                    if (loginInfo != null){
                        PreferenceUtil.saveMessage(new SelfLoginMessage(phoneNum, loginInfo.getPass(), DeviceInfoUtil.buildDeviceInfo()));
                    }
                    // host may be null here. syncContacts holds it weakly and checks it before
                    // showing a dialog.
                    syncContacts(host);
                    EventBus.getDefault().post(new PhoneBindEvent());
                    if (host != null && !host.isFinishing()) {
                        host.finish();
                        host.showToastMessage("绑定成功");
                    }
                } else {
                    if (host != null && !host.isFinishing())
                    host.showToastMessage(response.getMsg());
                }
            } else {
                if (host != null && !host.isFinishing())
                host.showToast(R.string.toast_operation_fail_try_again);
            }
        }
    }

    /**
     * Static, holding the activity only through a WeakReference, so the contact read does not keep
     * a finished screen alive. Reading and caching run on the io scheduler, and the result is
     * delivered on the main thread.
     */
    private static void syncContacts(BindPhoneNumberActivity activity){
        final WeakReference<BindPhoneNumberActivity> hostWeakRef = new WeakReference<>(activity);
        Observable.create(new Observable.OnSubscribe<List<ContactInfoBean>>() {
            @Override
            public void call(Subscriber<? super List<ContactInfoBean>> subscriber) {
                List<ContactInfoBean> toSyncList = new ArrayList<>();
                List<ContactInfoBean> cache = ContactUtil.readPhoneContacts(MyApplication.getInstance());
                List<ContactInfoBean> contactInfoBeen = SyncContactCache.loadCache();
                // With an empty cache (first run), every phone contact becomes the cache and all
                // of them are uploaded. Otherwise only contacts whose contactID is not cached are
                // uploaded and appended. Example: cache {A,B}, phone {B,C} uploads [C], and the
                // cache becomes {A,B,C}. Contacts deleted from the phone stay cached.
                if (contactInfoBeen.size() == 0) {//第一次
                    SyncContactCache.saveCache(cache);
                } else {
                    // Only contacts missing from the cache are uploaded
                    for (ContactInfoBean bean : cache) {
                        boolean equal = false;
                        for (ContactInfoBean val : contactInfoBeen) {
                            // Matching uses contactID only, so every phone contact needs a
                            // non-null contactID. A renamed contact is not uploaded again.
                            if (bean.contactID.equals(val.contactID)) {
                                equal = true;
                                break;
                            }
                        }
                        if (!equal) {
                            toSyncList.add(bean);
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.debug("BindPhoneNumberActivity", "[to sync contact num] " + bean.contactID + "[name] = " + bean.contactName);
                            }
                        }
                    }
                    LogUtil2.debug("BindPhoneNumberActivity", "[sync contact size] = " + toSyncList.size());
                    // The cache is saved before the upload is sent, so contacts from a failed
                    // upload are not picked up by the next sync.
                    contactInfoBeen.addAll(toSyncList);
                    SyncContactCache.saveCache(contactInfoBeen);
                    cache = toSyncList;
                }

            subscriber.onNext(cache);
            subscriber.onCompleted();
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).

    subscribe(new Action1<List<ContactInfoBean>>() {
        @Override
        public void call(List<ContactInfoBean> cache){
            LogUtil2.debug("BindPhoneNumberActivity", "sync contact post execute");
            DialogUtil.dismissProgress();
            // An empty list means there is nothing new, and no request is sent.
            if (cache.size() > 0) {
                BindPhoneNumberActivity host = hostWeakRef.get();
                if (host != null && !host.isFinishing()) {
                    DialogUtil.showProgress(host);
                }
                SyncContactRequest syncContactRequest = new SyncContactRequest(cache);
                syncContactRequest.setListener(new SyncContactResListener(host, new SyncContactResListener.SyncContactCallback() {
                    @Override
                    public void onFailure(int error, String msg) {
                        DialogUtil.dismissProgress();
                    }

                    @Override
                    public void onSuccess(SyncContactResponse msg) {
                        LogUtil2.debug("BindPhoneNumberActivity", "sync contact success");
                        DialogUtil.dismissProgress();
                    }
                }));
                // Handed to the application object rather than the activity, since the host
                // finishes right after syncContacts is called.
                MyApplication.getInstance().detachHandler(syncContactRequest);
            }
        }
    });
    }
}
