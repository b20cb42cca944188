package cn.evvinix.run.app.enterprise.presenter;

import android.content.Context;

import java.io.Serializable;

import cn.evvinix.run.app.base.LifecycleListener;

/**
 * 企业认证：认证完成后的模型（进入企业版），以及各认证方式回传给界面的认证结果
 */
public interface AuthContract extends LifecycleListener {

    /**
     * 认证完成、进入企业版时调用，结束后通知界面 onAuthFinished
     */
    void logout(Context ctx);

    /**
     * 认证结果：企业标志、头像和企业用户资料，随 EventBus 和 Intent 传递
     */
    class AuthResultCallback implements Serializable {
        public String logoUrl;
        public String pictureUrl;
        public String department;
        public String sex;
        public String name;
        public String position;
        public String typeName;
        public String welcomeContent;
    }
}
