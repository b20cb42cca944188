package cn.evvinix.run.main;

import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.setting.ui.LogoutSuccessActivity;
import cn.evvinix.run.app.setting.ui.SettingFragment;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen switches its section on the IntBox event; settings logs out to LogoutSuccessActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Screens.registerSocketService();
    }

    @Test
    public void sectionSwitchThenLogoutFromSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.settle(500);
        StandIn.shot(main, "home");
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_SETTING));
        StandIn.settle(500);
        assertTrue(main.getCurrentFragment() instanceof SettingFragment);

        main.getCurrentFragment().getView().findViewById(R.id.btn_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        View ok = StandIn.withText(confirm.getWindow().getDecorView(), "确认退出");
        ok.performClick();
        StandIn.settle(500);
        assertEquals(LogoutSuccessActivity.class.getName(), Screens.target(Screens.next(main)));
        assertTrue(main.isFinishing());
    }
}
