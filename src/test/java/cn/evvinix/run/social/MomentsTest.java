package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.contact.ui.SetMemoActivity;
import cn.evvinix.run.app.discover.adapter.TimelineAdapter;
import cn.evvinix.run.app.discover.ui.AllEmotionsActivity;
import cn.evvinix.run.app.discover.ui.ImageChooseActivity;
import cn.evvinix.run.app.discover.ui.PostImageActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.ui.BestRecordActivity;
import cn.evvinix.run.app.moments.ui.MomentDetailActivity;
import cn.evvinix.run.app.moments.ui.MomentDetailFragment;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.customviews.PullToZoomAndLoadMoreListViewEx;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.AddFriendRequest;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.FriendListRequest;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.StopActivityRequest;
import cn.evvinix.run.message.StopActivityResponse;
import cn.evvinix.run.message.TimeLineAlterNickBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.TimeLineRelevantRequest;
import cn.evvinix.run.message.TimeLineRelevantResponse;
import cn.evvinix.run.message.TimelineItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends feed: a friend's photo moment and published run show up, one's own moments stay through
 * refreshes, and a like and a comment reach the author, whose reply names whom it answers. The header
 * shows its placeholder until a cover is picked; a friend's profile lists all six best records.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    static void befriend(Users a, Users b) throws Exception {
        b.signIn();
        assertEquals(0, StandIn.call(new AddFriendRequest(a.id, (byte) 0, "hi"), AddFriendResponse.class).getErrCode());
        a.signIn();
        assertEquals(0, StandIn.call(new AddFriendRequest(b.id, (byte) 0, null), AddFriendResponse.class).getErrCode());
    }

    /**
     * A posts a photo moment from the friends feed: camera, the add-image cell, the album; in the picker (the
     * phone's camera folder, as MediaStore lists it) two photos are touched and the first touched again; done,
     * publish. The red photo is the one posted.
     */
    static void post(Users a, String text) throws Exception {
        a.logIn();
        // the phone's camera saves two photos, blue last, into MediaStore on its mounted storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        for (int colour : new int[]{Color.RED, Color.BLUE}) {
            ContentValues photo = new ContentValues();
            photo.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG.jpg");
            photo.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            Thread.sleep(10);
            try (OutputStream out = media.openOutputStream(media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
        StandIn.pump(100);
        StandIn.tap(host.findViewById(R.id.menu_item_camera));
        PostImageActivity post = Robolectric.buildActivity(PostImageActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) post.findViewById(R.id.et_content)).setText(text);
        StandIn.tap(((ViewGroup) post.findViewById(R.id.photo_layout)).getChildAt(0));
        StandIn.tap(StandIn.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择"));

        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        ImageChooseActivity chooser = Robolectric.buildActivity(ImageChooseActivity.class, pick).setup().get();
        View screen = chooser.getWindow().getDecorView();
        assertTrue(Users.waitFor(screen, "已选0张"));
        StandIn.pump(100);
        GridView grid = (GridView) chooser.findViewById(R.id.image_grid);
        StandIn.tap(grid.getChildAt(0).findViewById(R.id.iv_selector));
        StandIn.tap(grid.getChildAt(1).findViewById(R.id.iv_selector));
        StandIn.shot(chooser, "photo-picker");
        assertTrue(Users.shows(screen, "已选2张"));
        StandIn.tap(grid.getChildAt(0).findViewById(R.id.iv_selector));
        assertTrue(Users.shows(screen, "已选1张"));
        StandIn.tap(chooser.findViewById(R.id.btn_complete));
        shadowOf(post).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        StandIn.pump(300);
        StandIn.tap(post.findViewById(R.id.menu_item_publish));
        for (int i = 0; i < 100 && !post.isFinishing(); i++) {
            StandIn.pump(50);
        }
        assertTrue(post.isFinishing());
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

        // B logs in as the login screen does, so a cover goes to B's upload address
        b.logIn();
        MainActivity host = null;
        for (String size : new String[]{"w360dp-h640dp", "w320dp-h470dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            host = Robolectric.buildActivity(MainActivity.class).setup().get();
            EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
            View row = feedRow(host, "morning run by the lake");
            assertNotNull(row);
            assertTrue(Users.shows(row, a.nickname));
            // the picked (red) photo shows in the moment
            ImageView photo = (ImageView) row.findViewById(R.id.div_cur_image);
            for (int i = 0; i < 100 && centre(photo) != Color.RED; i++) {
                StandIn.pump(50);
            }
            assertEquals(Color.RED, centre(photo));
            // B has set no cover: the header shows its placeholder, on which B's white nickname reads
            StandIn.shot(host, "feed-no-cover-" + size);
            TextView nickname = (TextView) header(host).getHeaderView().findViewById(R.id.tv_nickname);
            assertEquals(b.nickname, nickname.getText().toString());
            int[] at = new int[2];
            nickname.getLocationInWindow(at);
            assertTrue(ColorUtils.calculateContrast(Color.WHITE, StandIn.drawn(host).getPixel(at[0] + 2, at[1] + nickname.getHeight() / 2)) >= 4.5);
        }

        // B picks a cover from the album: it replaces the placeholder
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(cover)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "gallery.example";
        app.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(gallery, app);
        ImageView zoom = (ImageView) header(host).getZoomView();
        StandIn.tap(zoom);
        StandIn.tap(StandIn.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择"));
        StandIn.pump(200);
        // the album is asked last, after the post screen the feed opened for a result
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_PICK.equals(pick.getAction())) {
            pick = shadowOf(host).getNextStartedActivityForResult().intent;
        }
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        for (int i = 0; i < 100 && centre(zoom) != Color.RED; i++) {
            StandIn.pump(50);
        }
        StandIn.shot(host, "feed-cover");
        assertEquals(Color.RED, centre(zoom));
    }

    private static PullToZoomAndLoadMoreListViewEx header(MainActivity host) {
        return (PullToZoomAndLoadMoreListViewEx) host.getCurrentFragment().getView().findViewById(R.id.lv_moments);
    }

    /** The colour at the centre of what v shows, to the nearest of red, green and blue (0 for none). */
    private static int centre(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.rgb(Color.red(c) > 200 ? 255 : 0, Color.green(c) > 200 ? 255 : 0, Color.blue(c) > 200 ? 255 : 0);
    }

    @Test
    public void ownMomentsStayThroughRefreshes() throws Exception {
        Users a = Users.create("amy");
        post(a, "first lap");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
        assertNotNull(feedRow(host, "first lap"));
        // each post refreshes the open feed
        post(a, "second lap");
        post(a, "third lap");
        assertNotNull(feedRow(host, "third lap"));
        assertNotNull(feedRow(host, "second lap"));
        assertNotNull(feedRow(host, "first lap"));
    }

    @Test
    public void publishedRunShowsWithItsFiguresInBothFeeds() throws Exception {
        Users a = Users.create("kate");
        Users b = Users.create("liam");
        befriend(a, b);
        // A's run as the app sends it: created, started, uploaded, then published from the after-run share
        CreateActivityResponse run = StandIn.call(new CreateActivityRequest((byte) 1, "", 0), CreateActivityResponse.class);
        StandIn.call(new StartActivityRequest(run.getLiveID(), "", "", true, false), StartActivityResponse.class);
        long start = System.currentTimeMillis() - 1800_000;
        ActivityDetailBean detail = new ActivityDetailBean(run.getActivityID(), null, null,
                new ActivityMetricsBean(5200f, 1800, 300, 5000, 0, 0), null, (byte) 1, (byte) 0, start,
                start + 1800_000, 0, (byte) 8, 0, false, (short) 1, (byte) 1, null, 0, 0, null, null, (byte) 0);
        StandIn.call(new ActivityUploadRequest(detail, 0, true, 0, 0), ActivityUploadResponse.class);
        StandIn.call(new StopActivityRequest(run.getLiveID(), null, "evening 5k", false, null, null, null), StopActivityResponse.class);

        MainActivity host = null;
        for (Users u : new Users[]{a, b}) {
            u.signIn();
            host = Robolectric.buildActivity(MainActivity.class).setup().get();
            EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
            View row = feedRow(host, "evening 5k");
            assertNotNull(row);
            assertEquals("5.20", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
        }

        // B opens A's profile from the row's avatar, then 最佳记录: the six bests each show whole, and A's 5 km opens its run
        StandIn.tap(drawnRow(host, "evening 5k").findViewById(R.id.iv_avatar));
        Intent profile = shadowOf(host).getNextStartedActivity();
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            ProfileActivity friend = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
            assertTrue(Users.waitFor(friend.getWindow().getDecorView(), "最佳记录"));
            View button = StandIn.withText(friend.getWindow().getDecorView(), "最佳记录");
            assertTrue(StandIn.shownWhole(button));
            StandIn.tap(button);
            BestRecordActivity bests = Robolectric.buildActivity(BestRecordActivity.class, shadowOf(friend).getNextStartedActivity()).setup().get();
            View screen = bests.getWindow().getDecorView();
            assertTrue(Users.waitFor(screen, "全程马拉松"));
            StandIn.pump(100);
            StandIn.shot(bests, "best-records-" + size);
            for (String name : new String[]{"最远距离", "最长时间", "5公里", "10公里", "半程马拉松", "全程马拉松"}) {
                assertTrue(name, StandIn.shownWhole(StandIn.withText(screen, name)));
            }
            View five = StandIn.withText(screen, "5公里");
            assertTrue(StandIn.shownWhole(five));
            StandIn.tap(five);
            assertEquals(RunDetailActivity.class.getName(), shadowOf(bests).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The open feed's row showing text as the list draws it, scrolled until its buttons show. */
    private static View drawnRow(MainActivity host, String text) throws Exception {
        ListView list = findList(host.getCurrentFragment().getView());
        for (int i = 0; i < 20; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                View like = row.findViewById(R.id.btn_like);
                if (like != null && Users.shows(row, text) && StandIn.shownWhole(like)) {
                    return row;
                }
            }
            list.scrollListBy(list.getHeight() / 3);
            StandIn.pump(50);
        }
        return null;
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
        assertNotNull(feedRow(host, "hill repeats"));
        // the row's like and comment buttons carry their words (赞, then 已赞 once liked; 评论), touched where drawn
        View row = drawnRow(host, "hill repeats");
        assertTrue(marked((ImageView) row.findViewById(R.id.btn_like)) && marked((ImageView) row.findViewById(R.id.btn_comment)));
        StandIn.tap(row.findViewById(R.id.btn_like));
        StandIn.pump(300);
        row = drawnRow(host, "hill repeats");
        ImageView like = (ImageView) row.findViewById(R.id.btn_like);
        assertEquals(1, like.getDrawable().getLevel());
        assertTrue(marked(like));
        StandIn.shot(host, "feed-liked");
        StandIn.tap(row.findViewById(R.id.btn_comment));
        View feed = host.getCurrentFragment().getView();
        ((EditText) feed.findViewById(R.id.et_comment)).setText("nice climb");
        StandIn.tap(feed.findViewById(R.id.btn_post_comment));
        StandIn.pump(300);

        // A signs in afterwards and the friends feed shows the new-messages bar
        a.logIn();
        MainActivity own = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
        assertNotNull(feedRow(own, "条新消息"));
        TimeLineRelevantResponse relevant = StandIn.call(new TimeLineRelevantRequest(0), TimeLineRelevantResponse.class);
        List<TimeLineRelevantBean> contents = relevant.getContents();
        boolean liked = false, commented = false;
        for (TimeLineRelevantBean bean : contents) {
            liked |= bean.lmb.senderUserid == b.id && bean.lmb.contentType == 3;
            commented |= bean.lmb.senderUserid == b.id && "nice climb".equals(bean.lmb.content);
        }
        assertTrue(liked);
        assertTrue(commented);

        // A answers B's comment from the moment's detail: the reply names B, a plain comment no one
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MomentDetailActivity.class)
                .putExtra("intent_moment_id", contents.get(0).timelineID);
        MomentDetailActivity screen = Robolectric.buildActivity(MomentDetailActivity.class, open).setup().get();
        View detail = screen.getWindow().getDecorView();
        assertTrue(Users.waitFor(detail, "nice climb"));
        rowShowing(detail, "nice climb").performClick();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("thanks");
        detail.findViewById(R.id.btn_post_comment).performClick();
        assertTrue(Users.waitFor(detail, "回复 " + b.nickname + ": thanks"));
        detail.findViewById(R.id.btn_comment).performClick();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("plain words");
        detail.findViewById(R.id.btn_post_comment).performClick();
        assertTrue(Users.waitFor(detail, "plain words"));
        assertFalse(Users.shows(detail, "回复 : plain words"));

        // A likes it too: in the likers' list A's own entry opens A's timeline, which shows the moment
        detail.findViewById(R.id.btn_like).performClick();
        StandIn.pump(300);
        ((MomentDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onItemClick(null, null, 5);
        AllEmotionsActivity likers = Robolectric.buildActivity(AllEmotionsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) likers.findViewById(R.id.grid_emotions);
        for (int p = 0; p < grid.getCount(); p++) {
            if (((LiveMessageBean) grid.getItemAtPosition(p)).senderUserid == a.id) {
                grid.performItemClick(null, p, 0);
            }
        }
        Intent timeline = shadowOf(likers).getNextStartedActivity();
        // there, touched where drawn at both sizes: the avatar opens, a comment is typed and posted
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            UserTimelineActivity mine = Robolectric.buildActivity(UserTimelineActivity.class, timeline).setup().get();
            assertTrue(Users.waitFor(mine.getWindow().getDecorView(), "hill repeats"));
            StandIn.tap(mine.findViewById(R.id.iv_avatar));
            assertEquals(ImageViewerActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
            View comment = mine.findViewById(R.id.tv_post_comment);
            int[] at = new int[2];
            comment.getLocationInWindow(at);
            ListView list = ((PullToZoomAndLoadMoreListViewEx) mine.findViewById(R.id.list_user_timeline)).getPullRootView().getRefreshableView();
            for (int i = 0; i < 10 && at[1] + comment.getHeight() > list.getHeight(); i++) {
                list.scrollListBy(at[1] + comment.getHeight() - list.getHeight());
                comment.getLocationInWindow(at);
            }
            StandIn.tap(comment);
            ((EditText) mine.findViewById(R.id.et_comment)).setText("again at " + size);
            StandIn.tap(mine.findViewById(R.id.btn_post_comment));
            assertTrue(Users.waitFor(mine.getWindow().getDecorView(), "again at " + size));
        }
    }

    /** A memo saved for another friend (memo screen, 完成) leaves the name on the shown user's timeline. */
    @Test
    public void otherFriendsMemoKeepsTheTimelineName() throws Exception {
        Users b = Users.create("lena");
        Users c = Users.create("max");
        Users a = Users.create("nora");
        befriend(a, c);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserTimelineActivity.class).putExtra("uid", b.id);
        UserTimelineActivity timeline = Robolectric.buildActivity(UserTimelineActivity.class, open).setup().get();
        assertTrue(Users.waitFor(timeline.findViewById(R.id.tv_name), b.nickname));
        SimpleUserInfoBean friend = null;
        for (SimpleUserInfoBean u : StandIn.call(new FriendListRequest(0, 0), FriendListResponse.class).getItems()) {
            friend = u.userId == c.id ? u : friend;
        }
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SetMemoActivity.class).putExtra("simpleuserinfobean", friend);
        SetMemoActivity memo = Robolectric.buildActivity(SetMemoActivity.class, edit).setup().get();
        ((EditText) memo.findViewById(R.id.et_memo)).setText("Coach");
        StandIn.tap(memo.findViewById(R.id.btn_done));
        for (int i = 0; i < 100 && !memo.isFinishing(); i++) {
            StandIn.pump(50);
        }
        assertTrue(memo.isFinishing());
        assertEquals(b.nickname, ((TextView) timeline.findViewById(R.id.tv_name)).getText().toString());
    }

    /** The old discover feed's adapter (no screen hosts its DiscoverFragment) binds a friend's nickname change, its like icon not liked. */
    @Test
    public void nicknameChangeRowShowsItsLikeIcon() throws Exception {
        Users a = Users.create("gina");
        Users.create("hugo"); // the viewer, signed in last
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimelineItem change = new TimelineItem(a.id, null, a.nickname, null, System.currentTimeMillis(), (byte) 2, null,
                new TimeLineAlterNickBean("gina", a.nickname), null, null, null, null, null, null, null, null, 0, 1, 1, 0, 0, null, null);
        View row = new TimelineAdapter(host, Collections.singletonList(change), null).getView(0, null, new ListView(host));
        assertTrue(Users.shows(row, "更换了昵称，欢迎围观"));
        assertEquals(1, row.findViewById(R.id.iv_operation_like).getBackground().getLevel());
        row.findViewById(R.id.iv_operation_like).performClick(); // sends the like; the listener reads the icon's level
    }

    /** Whether v's picture carries a mark (its word) on its shape: the middle of its middle row holds more than one colour. */
    private static boolean marked(ImageView v) {
        Bitmap b = StandIn.drawn(v);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int x = b.getWidth() / 4; x < b.getWidth() * 3 / 4; x++) {
            colours.add(b.getPixel(x, b.getHeight() / 2));
        }
        return colours.size() > 1;
    }

    private static View rowShowing(View v, String text) {
        if (v.getId() == R.id.v_item && Users.shows(v, text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View row = rowShowing(((ViewGroup) v).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
