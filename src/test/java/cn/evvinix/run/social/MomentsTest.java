package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.discover.ui.PostImageActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.message.AddFriendRequest;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.TimeLineRelevantRequest;
import cn.evvinix.run.message.TimeLineRelevantResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The friends feed: a friend's photo moment shows up, and a like and a comment reach its author. */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    static void befriend(Users a, Users b) throws Exception {
        b.signIn();
        assertEquals(0, StandIn.call(new AddFriendRequest(a.id, (byte) 0, "hi"), AddFriendResponse.class).getErrCode());
        a.signIn();
        assertEquals(0, StandIn.call(new AddFriendRequest(b.id, (byte) 0, null), AddFriendResponse.class).getErrCode());
    }

    /** A posts a photo moment through the post screen (the upload already done). */
    static void post(Users a, String text) throws Exception {
        a.signIn();
        PostImageActivity post = Robolectric.buildActivity(PostImageActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.et_content)).setText(text);
        post.publishTimeline(Collections.singletonList(
                new TimeLinePicInfoBean("http://127.0.0.1/p_t.jpg", "http://127.0.0.1/p.jpg", (short) 640, (short) 480)));
        StandIn.pump(300);
    }

    /** Opens the feed as the signed-in user and returns the row showing text. */
    static View feedRow(MainActivity host, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            View feed = host.getCurrentFragment() == null ? null : host.getCurrentFragment().getView();
            ListView list = feed == null ? null : findList(feed);
            ListAdapter adapter = list == null ? null : list.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                View row = adapter.getView(p, null, list);
                if (Users.shows(row, text)) {
                    return row;
                }
            }
            StandIn.pump(50);
        }
        return null;
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void friendsPhotoMomentShowsInTheFeed() throws Exception {
        Users a = Users.create("alice");
        Users b = Users.create("bob");
        befriend(a, b);
        post(a, "morning run by the lake");

        b.signIn();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
        View row = feedRow(host, "morning run by the lake");
        assertNotNull(row);
        assertTrue(Users.shows(row, a.nickname));
    }

    @Test
    public void likeAndCommentReachTheAuthorAsRelevantMessages() throws Exception {
        Users a = Users.create("carol");
        Users b = Users.create("dave");
        befriend(a, b);
        post(a, "hill repeats");

        b.signIn();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
        View row = feedRow(host, "hill repeats");
        assertNotNull(row);
        row.findViewById(R.id.btn_like).performClick();
        StandIn.pump(300);
        row.findViewById(R.id.btn_comment).performClick();
        View feed = host.getCurrentFragment().getView();
        ((EditText) feed.findViewById(R.id.et_comment)).setText("nice climb");
        feed.findViewById(R.id.btn_post_comment).performClick();
        StandIn.pump(300);

        a.signIn();
        TimeLineRelevantResponse relevant = StandIn.call(new TimeLineRelevantRequest(0), TimeLineRelevantResponse.class);
        List<TimeLineRelevantBean> contents = relevant.getContents();
        boolean liked = false, commented = false;
        for (TimeLineRelevantBean bean : contents) {
            liked |= bean.lmb.senderUserid == b.id && bean.lmb.contentType == 3;
            commented |= bean.lmb.senderUserid == b.id && "nice climb".equals(bean.lmb.content);
        }
        assertTrue(liked);
        assertTrue(commented);
    }
}
