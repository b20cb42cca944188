package cn.evvinix.run.ui;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A successful login (LoginResponseListener) stores its login message and the login flag; the
 * automatic login at the next start (NetworkUtils) finds both under the keys they were stored with.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {

    @Test
    public void loginSavedAtSuccessIsFoundForAutoLogin() throws Exception {
        // the preferences outlive one test: start with no saved login
        PreferenceUtil.removeKey("KEY_LOGIN_TYPE_IS_SNS");
        assertFalse(NetworkUtils.hasSavedLogin());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelfLoginMessage login = new SelfLoginMessage("13800000000", "secret", DeviceInfoUtil.buildDeviceInfo());
        UserBaseInfoBean user = new UserBaseInfoBean(42, "", "runner", (byte) 0, (short) 0, (byte) 0, (byte) 0, 0f, 0f,
                "", (byte) 0, 0, "", null, (short) 10001, null, 0);
        LoginResponseMessage response = new LoginResponseMessage(42, (short) 0, user, false, 0, 0, "", "", 0, 0,
                null, false, "", 0, null, null, null);

        new LoginResponseListener("SavedLoginTest", new LoginResponseListener.LoginRouteCallback(activity, false, login))
                .onResponse(response);
        // an earlier test's saved login may be there until this one is written
        SelfLoginMessage saved = null;
        for (int i = 0; i < 50 && (saved == null || !"13800000000".equals(saved.getLoginID())); i++) {
            StandIn.settle(50);
            saved = (SelfLoginMessage) PreferenceUtil.getMessage(SelfLoginMessage.class);
        }

        assertTrue(NetworkUtils.hasSavedLogin());
        assertEquals("13800000000", saved.getLoginID());
    }
}
