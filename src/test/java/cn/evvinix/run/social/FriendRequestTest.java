package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.ui.FriendRequestActivity;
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
    }
}
