package cn.evvinix.run.vip;

import android.content.Intent;

import cn.evvinix.run.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.R;
import cn.evvinix.run.app.vip.ui.VIPApplicationActivity;
import cn.evvinix.run.app.vip.ui.VIPPaymentActivity;

import static cn.evvinix.run.vip.Member.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The application's rules: the insured's age read from the ID card number must lie between half a
 * year and 40 years, the form's own checks, and an ID card already used by another member, which
 * the club refuses with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class VipApplicationRulesTest {

    private static VIPApplicationActivity form() throws Exception {
        return Member.open(VIPApplicationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VIPApplicationActivity.class));
    }

    private static String apply(VIPApplicationActivity form, String idCard) throws Exception {
        Member.type(form, R.id.et_idcard, idCard);
        Member.tapScrolled(form.findViewById(R.id.btn_apply));
        Intent next = next(form);
        return next == null ? null : next.getComponent().getClassName();
    }

    private static boolean ageRefused() {
        return StandIn.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "被保险人年龄不在可投保范围内") != null;
    }

    @Test
    public void insuredAgeMustBeBetweenHalfAYearAndForty() throws Exception {
        Member.signIn();
        VIPApplicationActivity form = form();
        Member.fillForm(form, Member.idCard(Member.yearsAgo(41, 0)), 0);
        assertNull(apply(form, Member.idCard(Member.yearsAgo(41, 0))));
        assertTrue(ageRefused());
        ShadowDialog.reset();
        assertNull(apply(form, Member.idCard(Member.yearsAgo(0, -90))));
        assertTrue(ageRefused());
        ShadowDialog.reset();
        assertEquals(VIPPaymentActivity.class.getName(), apply(form, Member.idCard(Member.lateInYearUnder40())));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void formChecksComeBeforeTheClub() throws Exception {
        Member.signIn();
        VIPApplicationActivity form = form();
        Member.fillForm(form, Member.idCard(Member.yearsAgo(30, 0)), 0);
        assertNull(apply(form, "11010119900315123"));
        assertEquals("身份证格式不正确", ShadowToast.getTextOfLatestToast());
        Member.type(form, R.id.et_email, "zhangsan");
        assertNull(apply(form, Member.idCard(Member.yearsAgo(30, 0))));
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idCardOfAnotherMemberIsRefusedWithTheClubsMessage() throws Exception {
        String idCard = Member.idCard(Member.yearsAgo(28, 3));
        Member.signIn();
        VIPApplicationActivity first = form();
        Member.fillForm(first, idCard, 0);
        assertEquals(VIPPaymentActivity.class.getName(), apply(first, idCard));

        Member.signIn();
        VIPApplicationActivity second = form();
        Member.fillForm(second, idCard, 2);
        assertNull(apply(second, idCard));
        assertEquals("该证件已被其他用户申请", ShadowToast.getTextOfLatestToast());
    }
}
