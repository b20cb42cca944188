package cn.evvinix.run.app.login.listener;

import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;

/**
 * 注册回复：关闭进度框，验证码错误或过期时报错，其余回复交给回调（成功与否由回调按 errCode 判断），超时报错
 */
public class RegisterResponseListener extends TimeoutListener<RegisterResponse> {

    private final ResultCallback callback;

    public RegisterResponseListener(Object owner, ResultCallback callback) {
        super(owner);
        this.callback = callback;
    }

    @Override
    public void onResponse(RegisterResponse message) {
        DialogUtil.dismissProgress();
        if (message.getErrCode() == LoginResponseListener.ERR_CODE) {
            callback.onError(message.getErrCode(), "验证码错误");
        } else {
            callback.onEvent2(message);
        }
    }

    @Override
    public void onTimeout() {
        DialogUtil.dismissProgress();
        callback.onError(-1, "注册超时，请稍后重试");
    }
}
