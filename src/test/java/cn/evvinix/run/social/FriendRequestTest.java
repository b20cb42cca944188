package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.ui.AddFriendActivity;
import cn.evvinix.run.app.contact.ui.FriendRequestActivity;
import cn.evvinix.run.app.contact.ui.SetMemoActivity;
import cn.evvinix.run.message.FriendListRequest;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A friend request sent from the request screen and accepted makes both users friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    private static byte stateOf(long other) throws Exception {
        FriendListResponse list = StandIn.call(new FriendListRequest(0, 0), FriendListResponse.class);
        for (SimpleUserInfoBean u : list.getItems()) {
            if (u.userId == other) {
                return u.contactState;
            }
        }
        return -1;
    }

    @Test
    public void acceptedRequestMakesBothFriends() throws Exception {
        StandIn.host();
        Users a = Users.create("erin");
        Users b = Users.create("frank");

        b.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendRequestActivity.class);
        intent.putExtra("intent_extra_been_requestor_id", a.id);
        FriendRequestActivity screen = Robolectric.buildActivity(FriendRequestActivity.class, intent).setup().get();
        screen.onClick(null);
        StandIn.pump(500);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // B's friend list is cached while A has not answered
        Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_CONTACT));
        StandIn.pump(500);

        // A accepts the way the new-friends list does: an add request back to the asker
        a.signIn();
        MyApplication.setLocalTimestamp(12345L);
        FriendRequest accept = new FriendRequest();
        accept.requesterId = a.id;
        accept.beenRequestorId = b.id;
        final Exception[] error = {new Exception("no answer")};
        ContactBiz.getInstance().addFriendRequest("test", accept, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        StandIn.pump(500);
        assertNull(error[0]);
        // the new list versions are kept apart from the medal sync stamp
        assertEquals(12345L, MyApplication.getLocalTimestamp());
        assertTrue(MyApplication.getRelationFriendServerVersion() > 0);

        assertEquals(1, stateOf(b.id));
        // B signs in after A answered: the friend list shows A
        b.logIn();
        assertEquals(1, stateOf(a.id));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_CONTACT));
        assertTrue(Users.waitFor(main.getWindow().getDecorView(), a.nickname));

        // B gives A a memo from the list (long press, 设置备注, 完成): the list shows it without a new sign-in
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        for (int p = 0; p < contacts.getCount(); p++) {
            Object row = contacts.getItemAtPosition(p);
            if (row instanceof SimpleUserInfoBean && ((SimpleUserInfoBean) row).userId == a.id) {
                contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, p, p);
            }
        }
        StandIn.pump(100);
        StandIn.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(0));
        StandIn.pump(200);
        SetMemoActivity memo = Robolectric.buildActivity(SetMemoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) memo.findViewById(R.id.et_memo)).setText("Coach " + a.id);
        StandIn.tap(memo.findViewById(R.id.btn_done));
        assertTrue(Users.waitFor(main.getWindow().getDecorView(), "Coach " + a.id));

        // the add-friend screen at both sizes: the phone contacts row opens, each invite row is scrolled to and shares
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
            StandIn.tap(add.findViewById(R.id.rl_header_item_phone_contact));
            assertTrue(shadowOf(add).getNextStartedActivity().getComponent().getClassName().contains("Phone"));
            String[] apps = {"com.tencent.mm", "com.tencent.mm", "com.sina.weibo", "com.tencent.mobileqq"};
            int[] rows = {R.id.tv_weixin, R.id.tv_weixin_timeline, R.id.tv_weibo, R.id.tv_qq};
            for (int i = 0; i < rows.length; i++) {
                View row = add.findViewById(rows[i]);
                add.findViewById(R.id.sv_operation).scrollTo(0, row.getBottom());
                StandIn.tap(row);
                StandIn.pump(300);
                assertEquals(size + " " + i, apps[i], shadowOf(add).getNextStartedActivity().getPackage());
            }
        }
    }
}
