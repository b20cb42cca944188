package cn.evvinix.run.main;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.R;
import cn.evvinix.run.app.setting.ui.ChangeNickNameActivity;
import cn.evvinix.run.app.setting.ui.ChangeSexActivity;
import cn.evvinix.run.app.setting.ui.MsgNotifySettingActivity;
import cn.evvinix.run.app.setting.ui.ProfileSettingActivity;
import cn.evvinix.run.utils.PreferenceUtil;

import static org.junit.Assert.assertEquals;

/** Profile rows open their editors; the do-not-disturb picker saves the chosen half-hour range. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void profileRowsOpenTheirEditors() {
        Activity profile = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        profile.findViewById(R.id.rl_name).performClick();
        assertEquals(ChangeNickNameActivity.class.getName(), Screens.target(Screens.next(profile)));
        profile.findViewById(R.id.rl_gender).performClick();
        assertEquals(ChangeSexActivity.class.getName(), Screens.target(Screens.next(profile)));
    }

    @Test
    public void dndPickerSavesTheShownRange() {
        Activity notify = Robolectric.buildActivity(MsgNotifySettingActivity.class).setup().get();
        notify.findViewById(R.id.btn_choose_dnd_range).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals("22:00 - 06:00", ((TextView) notify.findViewById(R.id.tv_dnd_range)).getText().toString());
        assertEquals("22:00,06:00", PreferenceUtil.getString("KEY_DND_RANGE", null));
    }
}
