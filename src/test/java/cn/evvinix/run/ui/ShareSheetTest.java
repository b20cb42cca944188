package cn.evvinix.run.ui;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The share sheet slides up from the bottom, tells which target was picked (0 WeChat, 1 Moments,
 * 2 Weibo, 3 QQ, 4 save, 5 cancel) and closes; the save row shows only when asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {

    @Test
    public void sheetReportsTheChosenTargetAndCloses() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<Integer> picked = new ArrayList<>();
        ShareDialog share = new ShareDialog(activity, false);
        share.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onTargetSelected(int target) {
                picked.add(target);
            }
        });
        share.show();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(View.GONE, sheet.findViewById(R.id.fl_save_to_gallery).getVisibility());

        sheet.findViewById(R.id.tv_weixin_timeline).performClick();
        StandIn.settle(500);
        assertEquals(1, picked.size());
        assertEquals(Integer.valueOf(1), picked.get(0));
        assertFalse(sheet.isShowing());
    }
}
