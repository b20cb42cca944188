package cn.evvinix.run.app.login.listener;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.app.login.event.RegisterEvent;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.PreferenceUtil;

/**
 * 登录回复：成功时保存登录信息、标记登录有效、通知登录成功并交给回调；失败或超时时通知登录失败并报错
 */
public class LoginResponseListener extends TimeoutListener<LoginResponseMessage> {

    /** 服务器的登录错误码：验证码错误、用户不存在 */
    public static final int ERR_CODE = 1, ERR_NO_USER = 3;

    private final ResultCallback callback;

    public LoginResponseListener(Object owner, ResultCallback callback) {
        super(owner);
        this.callback = callback;
    }

    @Override
    public void onResponse(LoginResponseMessage message) {
        DialogUtil.dismissProgress();
        if (message.getErrCode() == 0 && message.getUserInfo() != null) {
            MyApplication.setLoginInfo(message);
            MomentCache.setTimelineCheckTime(message.getTimelineRelevantTS());
            MyApplication.setRelationFriendServerVersion(message.getFriendListVersion());
            PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, true);
            MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.login_success")
                    .setPackage(MyApplication.getInstance().getPackageName()));
            SocketStatusService.handleLoginSuccess();
            callback.onEvent2(message);
        } else {
            SocketStatusService.handleLoginFailed();
            int code = message.getErrCode();
            callback.onError(code, code == ERR_CODE ? "验证码错误" : code == ERR_NO_USER ? "用户不存在" : "登录失败");
        }
    }

    @Override
    public void onTimeout() {
        DialogUtil.dismissProgress();
        SocketStatusService.handleLoginFailed();
        callback.onError(-1, "登录超时，请稍后重试");
    }

    /**
     * 登录成功后保存登录消息（自动登录用）并进入下一界面：新建的帐号先完善资料，否则进入主界面。
     * 手机号登录遇到“用户不存在”时发出 RegisterEvent，由验证码界面提示注册。
     */
    public static class LoginRouteCallback implements ResultCallback {

        private final Activity activity;
        private final boolean isSns;
        private final Message2 loginMsg;

        public LoginRouteCallback(Activity activity, boolean isSns, Message2 loginMsg) {
            this.activity = activity;
            this.isSns = isSns;
            this.loginMsg = loginMsg;
        }

        @Override
        public void onError(int errorInfo, String message) {
            if (!isSns && errorInfo == ERR_NO_USER) {
                EventBus.getDefault().post(new RegisterEvent());
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onEvent2(Message2 msg) {
            PreferenceUtil.saveMessageWithLoginType(loginMsg, isSns);
            Intent intent;
            if (((LoginResponseMessage) msg).isNewlyCreated()) {
                PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, true);
                intent = new Intent(activity, SetUserInfoActivity.class);
            } else {
                intent = new Intent(activity, MainActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
