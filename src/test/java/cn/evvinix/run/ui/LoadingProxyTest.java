package cn.evvinix.run.ui;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.LoadingProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A request sent behind the progress dialog: the reply hides the dialog and reaches the screen's
 * listener; once the screen closes (cancelLoadingFor its key) a late reply reaches nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingProxyTest {

    private static TimeoutListener<VeriCodeResponseMessage> recorder(final String owner, final List<String> events) {
        return new TimeoutListener<VeriCodeResponseMessage>(owner) {
            @Override
            public void onResponse(VeriCodeResponseMessage message) {
                events.add("response");
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        };
    }

    @Test
    public void replyHidesProgressAndClosedScreenGetsNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> events = new ArrayList<>();

        VeriCodeMessage request = new VeriCodeMessage("13800000000", DeviceInfoUtil.buildDeviceInfo());
        LoadingProxy<VeriCodeResponseMessage> proxy = LoadingProxy.create(request, recorder("ScreenA", events));
        request.setListener(proxy);
        proxy.show(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        proxy.onResponse(new VeriCodeResponseMessage());
        assertFalse(progress.isShowing());
        assertEquals(1, events.size());

        VeriCodeMessage second = new VeriCodeMessage("13800000000", DeviceInfoUtil.buildDeviceInfo());
        LoadingProxy<VeriCodeResponseMessage> late = LoadingProxy.create(second, recorder("ScreenB", events));
        second.setListener(late);
        late.show(activity);
        LoadingProxy.cancelLoadingFor("ScreenB");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        late.onTimeout();
        assertEquals(1, events.size());
    }
}
