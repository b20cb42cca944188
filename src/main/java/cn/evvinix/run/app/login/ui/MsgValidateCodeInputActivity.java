/*
 * Screen where the user types the SMS code. Intent extra "int" picks the mode: 0 or absent means
 * login, any other value means registration. Login sends a SelfLoginMessage whose credential is
 * the device-id prefix plus the typed code. Registration sends a SelfRegisterMessage; error code 0
 * leads straight to a login and then SetUserInfoActivity, while other nonzero codes lead to
 * ReRegisterUserActivity. While the screen is registered on the EventBus, from initViews until
 * onDestroy, a posted RegisterEvent opens a dialog offering to register instead.
 */
package cn.evvinix.run.app.login.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.app.base.ValidateCodeActivity;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.app.login.listener.RegisterResponseListener;
import cn.evvinix.run.app.login.event.RegisterEvent;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SNSUserIdentity;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

/**
 * 输入验证码
 */
public class MsgValidateCodeInputActivity extends ValidateCodeActivity {

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.input_msg_validate_code);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void submitCode() {
        // Example: PhoneNumInputActivity forwards "int" 0 unchanged, so resendCode (login) runs;
        // any nonzero value runs sendCodeRequest (registration).
        if (getIntent().getIntExtra("int", 0) == 0) {
            resendCode();
        } else {
            sendCodeRequest();
        }
        // The keyboard is hidden after the request is dispatched, whichever branch ran.
        KeyboardUtils.forceHideKeyboard((Context) this);
    }

    //登录
    private void resendCode() {
        // Builds two credentials from the first 5 characters of the device id, "|" and the typed
        // code. Example with device id "abcdef12" and code "4821": devId is "_abcde|4821", dId is
        // "abcde|4821". A device id shorter than 5 characters makes substring throw.
        LogUtil2.debug("MsgValidateCodeInputActivity", "selfLogin");
        DialogUtil.showProgress(MsgValidateCodeInputActivity.this);
        String devId =  "_"+DeviceInfoUtil.getDeviceId2().substring(0, 5) + "|" + codeInput.getText().toString();
        SelfLoginMessage requestMsg = new SelfLoginMessage(phoneNumber, devId, DeviceInfoUtil.buildDeviceInfo());
        String dId = DeviceInfoUtil.getDeviceId2().substring(0, 5) + "|" + codeInput.getText().toString();
        SelfLoginMessage oldMessage = new SelfLoginMessage(phoneNumber, dId, DeviceInfoUtil.buildDeviceInfo());
        // Only requestMsg, the underscore form, is sent. The un-prefixed oldMessage is handed to
        // LoginRouteCallback together with false.
        requestMsg.setListener(new LoginResponseListener("MsgValidateCodeInputActivity", new LoginResponseListener.LoginRouteCallback(MsgValidateCodeInputActivity.this, false, oldMessage)));
        registerEvent(requestMsg);
    }

    //注册
    private void sendCodeRequest() {
        // passCode uses the same un-prefixed format as dId in resendCode, and the raw code is also
        // passed separately.
        DialogUtil.showProgress(MsgValidateCodeInputActivity.this);
        // Registration is sent without an SNS identity; the SMS code goes in its own slot.
        SNSUserIdentity snsIdentity = null;
        String passCode = DeviceInfoUtil.getDeviceId2().substring(0, 5) + "|" + codeInput.getText().toString();
        SelfRegisterMessage requestMsg = new SelfRegisterMessage(snsIdentity, phoneNumber, passCode, codeInput.getText().toString(), DeviceInfoUtil.buildDeviceInfo());
        // The reply is handled by ValidateCallback.
        requestMsg.setListener(new RegisterResponseListener("MsgValidateCodeInputActivity", new ValidateCallback()));
        registerEvent(requestMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(RegisterEvent registerEvent) {
        LogUtil2.debug("MsgValidateCodeInputActivity", "onEvent RegisterEvent");
        new android.support.v7.app.AlertDialog.Builder(MsgValidateCodeInputActivity.this)
                .setMessage("用户不存在")
                .setPositiveButton("注册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCodeRequest();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Handles the registration reply. onError only shows the server's message.
     */
    private class ValidateCallback implements ResultCallback {
        @Override
        public void onError(int errCode, String errMsg) {
            showToastMessage(errMsg);
        }

        @Override
        public void onEvent2(Message2 message2) {
            // The login message is built and saved with saveMessageWithLoginType before the error
            // code is checked, so it is stored on every outcome that reaches onEvent2.
            String devId = DeviceInfoUtil.getDeviceId2().substring(0, 5) + "|" + codeInput.getText().toString();
            SelfLoginMessage requestMsg = new SelfLoginMessage(phoneNumber, devId, DeviceInfoUtil.buildDeviceInfo());
            PreferenceUtil.saveMessageWithLoginType(requestMsg, false);

            if (message2.getErrCode() == 0) {
                DialogUtil.showProgress(MsgValidateCodeInputActivity.this);
                // On registration success this logs in at once; after a successful login,
                // SetUserInfoActivity opens to collect the profile.
                requestMsg.setListener(new LoginResponseListener(this, new ResultCallback() {
                    @Override
                    public void onEvent2(Message2 message2) {
                        Intent i = new Intent(MsgValidateCodeInputActivity.this, SetUserInfoActivity.class);
                        startActivity(i);
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        showToastMessage(msg);
                    }
                }));
                registerEvent(requestMsg);
            } else {
                // Any other nonzero code (a wrong code went to onError) leads to the
                // already-registered screen; message2 must be a RegisterResponse here.
                Intent intent = new Intent(MsgValidateCodeInputActivity.this, ReRegisterUserActivity.class);
                // The phone comes from extra "str", which PhoneNumInputActivity sets to the typed
                // number.
                intent.putExtra("phone", getIntent().getStringExtra("str"));
                if (((RegisterResponse) message2).getUserInfo() != null)
                    intent.putExtra("avatar", ((RegisterResponse) message2).getUserInfo().iconUrl);
                startActivity(intent);
            }
        }
    }
}
