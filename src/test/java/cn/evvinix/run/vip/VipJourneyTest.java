package cn.evvinix.run.vip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.vip.ui.MyVIPActivity;
import cn.evvinix.run.app.vip.ui.RightDetailActivity;
import cn.evvinix.run.app.vip.ui.VIPApplicationActivity;
import cn.evvinix.run.app.vip.ui.VIPApplyACKActivity;
import cn.evvinix.run.app.vip.ui.VIPPaymentActivity;
import cn.evvinix.run.app.vip.ui.VIPRightsOverviewActivity;
import cn.evvinix.run.wxapi.WXPayEntryActivity;

import static cn.evvinix.run.StandIn.pump;
import static cn.evvinix.run.vip.Member.next;
import static cn.evvinix.run.vip.Member.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The VIP screens against the server stand-in: the rights and their details with the share sheet,
 * and an application that ends on the payment screen, where billing never takes the money, so my
 * VIP has no membership to show.
 */
@RunWith(RobolectricTestRunner.class)
public class VipJourneyTest {

    private static Intent start(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The rights as the overview's cards name them, by the index their detail opens with. */
    private static final String[] RIGHTS = {"专属重疾保险", "赛事免费名额", "专享福利通道", "付费课程讲座", "折扣优惠", "身份特权"};

    /** Whether the text's colour stands at 4.5:1 or more against what the screen draws at its corner. */
    private static boolean reads(Activity a, String text) {
        return StandIn.reads((TextView) StandIn.withText(a.getWindow().getDecorView(), text));
    }

    @Test
    public void rightsOpenTheirDetailsAndShareTheClubPage() throws Exception {
        String me = Member.signIn();
        VIPRightsOverviewActivity overview = null;
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            overview = open(VIPRightsOverviewActivity.class, start(VIPRightsOverviewActivity.class));
            // the title bar's white words read on what is drawn behind them
            assertTrue(reads(overview, "超级会员") && reads(overview, "分享"));
            StandIn.shot(overview, "vip_overview_" + size);
            // each of my VIP's buttons opens the right its word names, in the overview's order; every
            // right's title bar reads, and only the insurance offers its clause and claims
            MyVIPActivity mine = open(MyVIPActivity.class, start(MyVIPActivity.class));
            StandIn.shot(mine, "vip_mine_" + size);
            for (int i = 0; i < RIGHTS.length; i++) {
                TextView button = (TextView) StandIn.withText(mine.getWindow().getDecorView(), RIGHTS[i]);
                // shown whole, with room for the whole word
                assertTrue(RIGHTS[i], button != null && StandIn.shownWhole(button) && button.getLayout().getHeight()
                        <= button.getHeight() - button.getExtendedPaddingTop() - button.getExtendedPaddingBottom());
                StandIn.tap(button);
                Intent opened = next(mine);
                assertEquals(RIGHTS[i], i, opened.getIntExtra("intent_right_index", -1));
                RightDetailActivity right = open(RightDetailActivity.class, opened);
                StandIn.shot(right, "vip_right_" + i + "_" + size);
                assertTrue(RIGHTS[i], reads(right, "权益介绍") && reads(right, "分享"));
                View clause = StandIn.withText(right.getWindow().getDecorView(), "保险条款");
                View claims = StandIn.withText(right.getWindow().getDecorView(), "理赔说明");
                assertEquals(RIGHTS[i], i == 0, clause != null && clause.isShown());
                assertEquals(RIGHTS[i], i == 0, claims != null && claims.isShown());
            }
        }
        ((View) StandIn.withText(overview.getWindow().getDecorView(), "专属重疾保险").getParent()).performClick();
        Intent detail = next(overview);
        assertEquals(RightDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("intent_right_index", -1));

        RightDetailActivity disease = open(RightDetailActivity.class, detail);
        assertTrue(reads(disease, "权益介绍") && reads(disease, "分享"));
        StandIn.tap(StandIn.withText(disease.getWindow().getDecorView(), "保险条款"));
        Intent clause = next(disease);
        assertEquals(WebViewActivity.class.getName(), clause.getComponent().getClassName());
        assertEquals("http://dist.vipclub.example/h5/at/vipMng/html/insurance_clause.html", clause.getStringExtra("url"));

        ((Toolbar) disease.findViewById(R.id.title_bar)).getMenu().performIdentifierAction(R.id.share, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_weixin).performClick();
        Intent wechat = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals("http://dist.vipclub.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + me,
                wechat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertTrue(wechat.getStringExtra("_wxobject_title").startsWith("成为星辰运动会员"));
    }

    @Test
    public void applicationLeadsToPaymentWhichStaysUnpaid() throws Exception {
        StandIn.host();
        Member.signIn();
        MainActivity main = open(MainActivity.class, start(MainActivity.class));
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_SETTING));
        pump(500);
        main.getCurrentFragment().getView().findViewById(R.id.tv_vip).performClick();
        VIPRightsOverviewActivity overview = open(VIPRightsOverviewActivity.class, next(main));
        overview.findViewById(R.id.btn_apply).performClick();
        VIPApplyACKActivity terms = open(VIPApplyACKActivity.class, next(overview));
        // the terms can't be accepted before they are ticked
        StandIn.tap(terms.findViewById(R.id.btn_enable));
        assertNull(next(terms));
        StandIn.tap(terms.findViewById(R.id.iv_acceptation));
        StandIn.tap(terms.findViewById(R.id.btn_enable));
        VIPApplicationActivity form = open(VIPApplicationActivity.class, next(terms));

        Member.fillForm(form, Member.idCard(Member.yearsAgo(30, 0)), 1);
        Member.tapScrolled(form.findViewById(R.id.btn_clause));
        assertEquals(WebViewActivity.class.getName(), next(form).getComponent().getClassName());
        Member.tapScrolled(form.findViewById(R.id.btn_apply));
        Intent payment = next(form);
        assertEquals(VIPPaymentActivity.class.getName(), payment.getComponent().getClassName());
        VIPPaymentActivity pay = open(VIPPaymentActivity.class, payment);
        // a year's membership and one extra insurance copy, as the stand-in prices them
        assertEquals("¥ 249.00", Member.text(pay, R.id.tv_order_price));

        pay.findViewById(R.id.btn_weixinpay).performClick();
        Intent wechat = next(pay);
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        open(WXPayEntryActivity.class, wechat);
        assertEquals("支付失败，请检查重试", ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.btn_alipay).performClick();
        for (int i = 0; i < 100 && !"支付未完成_payment not available".equals(ShadowToast.getTextOfLatestToast()); i++) {
            pump(50);
        }
        assertEquals("支付未完成_payment not available", ShadowToast.getTextOfLatestToast());
        assertNull(next(pay));

        MyVIPActivity mine = open(MyVIPActivity.class, start(MyVIPActivity.class));
        for (int i = 0; i < 100 && !"加载失败，请退出重试".equals(ShadowToast.getTextOfLatestToast()); i++) {
            pump(50);
        }
        assertEquals("加载失败，请退出重试", ShadowToast.getTextOfLatestToast());
        assertEquals("", Member.text(mine, R.id.tv_validity));
        assertTrue(reads(mine, "我的会员") && reads(mine, "分享"));
    }
}
