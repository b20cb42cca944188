/*
 * Decides from the stored login info whether the current user counts as verified.
 */
package cn.evvinix.run.app.common.helper;

import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;

public class UserVerifier {
    public static boolean isVerified() {
        boolean verified;
        LoginResponseMessage loginInfo = MyApplication.getLoginInfo();
        if (loginInfo == null) {
            verified = false;
        } else {
            UserBaseInfoBean userInfo = loginInfo.getUserInfo();
            // Missing login info means unverified. A user whose from field equals 4 is verified
            // outright. Otherwise verification needs an enterprise entry whose entryUrl is
            // non-empty and contains a fixed substring.
            if (userInfo != null && userInfo.from == 4) {
                verified = true;
            } else {
                EnterpriseEntryInfo enterpriseBean = loginInfo.getEnterpriseBean();
                verified = enterpriseBean != null && !TextUtils.isEmpty(enterpriseBean.entryUrl) && enterpriseBean.entryUrl.contains("tsinghua");
            }
        }
        return verified;
    }
}
