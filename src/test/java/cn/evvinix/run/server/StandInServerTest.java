package cn.evvinix.run.server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityOutline;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.EnterTeletoriumRequest;
import cn.evvinix.run.message.LiveForRunnerResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.PagedTimelineRequest;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.PostTimeLinePhotosRequest;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TimeLineChatRequest;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineRelevantNotifyMessage;
import cn.evvinix.run.message.TimeLineRelevantRequest;
import cn.evvinix.run.message.TimeLineRelevantResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.AddFriendRequest;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.FriendListRequest;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.MessageFactory;
import cn.evvinix.run.message.MonthsActivityListRequest;
import cn.evvinix.run.message.MonthsActivityListResponse;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FormFile;
import cn.evvinix.run.utils.HttpUtil;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The server stand-in answers the app's own requests, sent through SocketConnector, from what was
 * sent before: the SMS code it issued, the runs and files uploaded, another account's friend request,
 * comment and live chat line (pushed).
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    private static final String DEVICE = "abcde";
    private final Random random = new Random();
    private StandInServer server;
    private long me;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.connect();
        assertTrue(SocketConnector.getInstance().isConnected());
    }

    @Test
    public void logsInWithTheCodeItIssued() throws Exception {
        String phone = newPhone();
        long userId = register(phone);
        String code = server.lastSmsCode(phone);

        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        assertEquals(1, login(phone, "_" + DEVICE + "|" + wrong).getErrCode());
        LoginResponseMessage ok = login(phone, "_" + DEVICE + "|" + code);
        assertEquals(0, ok.getErrCode());
        assertEquals(userId, ok.getUserid());
        // the saved login (without the leading underscore) logs in again
        assertEquals(0, login(phone, DEVICE + "|" + code).getErrCode());
        String stranger = newPhone();
        askCode(stranger);
        assertEquals(3, login(stranger, "_" + DEVICE + "|" + server.lastSmsCode(stranger)).getErrCode());
    }

    @Test
    public void listsTheRunItWasSent() throws Exception {
        loggedIn();
        long start = System.currentTimeMillis() - 3600_000;
        ActivityDetailBean detail = run(start, 5000f, 2);

        Reply<ActivityUploadResponse> up = new Reply<>();
        ActivityUploadRequest first = new ActivityUploadRequest(detail, 0, false, 0, 0);
        first.setListener(up);
        first.submit();
        ActivityUploadResponse r1 = answer(up);
        assertEquals(0, r1.getErrCode());
        assertEquals(2, r1.getWayPointNum());

        // the second part appends from the index sent
        detail.activityID = r1.getActivityID();
        detail.geoInfo.wayPoints = run(start, 5000f, 1).geoInfo.wayPoints;
        Reply<ActivityUploadResponse> up2 = new Reply<>();
        ActivityUploadRequest rest = new ActivityUploadRequest(detail, 2, true, 0, 0);
        rest.setListener(up2);
        rest.submit();
        assertEquals(3, answer(up2).getWayPointNum());
        assertEquals(r1.getActivityID(), up2.response.getActivityID());

        Reply<MonthsActivityListResponse> list = new Reply<>();
        MonthsActivityListRequest months = new MonthsActivityListRequest(0, 0);
        months.setListener(list);
        months.submit();
        List<ActivityOutline> runs = answer(list).getActivities();
        assertEquals(1, runs.size());
        assertEquals(r1.getActivityID(), runs.get(0).activityID);
        assertEquals(start, runs.get(0).startTime);
    }

    @Test
    public void servesUploadedFilesAtTheUrlsItAnswers() throws Exception {
        String phone = newPhone();
        register(phone);
        String upload = login(phone, "_" + DEVICE + "|" + server.lastSmsCode(phone)).getFileUploadURL();
        List<FormFile> files = new ArrayList<>();
        files.add(new FormFile("a.jpg", new ByteArrayInputStream("first".getBytes("UTF-8")), "pic0", null));
        files.add(new FormFile("b.jpg", new ByteArrayInputStream("second".getBytes("UTF-8")), "pic1", null));
        String[] urls = HttpUtil.upload(upload + "?userid=1&type=image", null, files).split("\n");
        assertEquals(2, urls.length);
        try (InputStream in = new URL(urls[1]).openStream()) {
            byte[] got = new byte[16];
            assertEquals("second", new String(got, 0, in.read(got), "UTF-8"));
        }
    }

    @Test
    public void friendRequestReachesTheOtherAccount() throws Exception {
        long a = loggedIn();
        try (RawClient b = new RawClient(server.getSocketPort())) {
            long bId = b.logIn(newPhone());
            assertEquals(4, addFriend(bId + 999999, "").getErrCode());
            assertEquals(0, addFriend(bId, "hello").getErrCode());
            assertNotNull(b.next(44));
            b.send(new FriendListRequest(0, 0));
            SimpleUserInfoBean asker = ((FriendListResponse) b.next(27)).getItems().get(0);
            assertEquals(a, asker.userId);
            assertEquals(2, asker.contactState);
            assertEquals("hello", asker.addExplain);

            b.send(new AddFriendRequest(a, (byte) 0, null));
            assertEquals(0, b.next(36).getErrCode());
            Reply<FriendListResponse> friends = new Reply<>();
            FriendListRequest mine = new FriendListRequest(0, 0);
            mine.setListener(friends);
            mine.submit();
            SimpleUserInfoBean friend = answer(friends).getItems().get(0);
            assertEquals(bId, friend.userId);
            assertEquals(1, friend.contactState);
        }
    }

    @Test
    public void friendsCommentIsPushedToTheMomentOwner() throws Exception {
        loggedIn();
        try (RawClient b = new RawClient(server.getSocketPort())) {
            befriend(b, b.logIn(newPhone()));
            Reply<PagedTimelineResponse> posted = new Reply<>();
            PostTimeLinePhotosRequest post = new PostTimeLinePhotosRequest(0L, (byte) 1, "morning run", null);
            post.setListener(posted);
            post.submit();
            long moment = answer(posted).getItems().get(0).timeLineID;
            Reply<TimeLineRelevantNotifyMessage> pushed = new Reply<>();
            MessageHandler.getInstance().addTypeListener(57, pushed);

            b.send(new PagedTimelineRequest(0, (byte) 1));
            TimelineItem seen = ((PagedTimelineResponse) b.next(70)).getItems().get(0);
            assertEquals(moment, seen.timeLineID);
            assertEquals("morning run", seen.data6.comment);
            b.send(new TimeLineChatRequest(moment, 0, message("nice"), 0, 0));
            assertEquals(1, ((TimeLineChatResponse) b.next(88)).getContents().size());

            answer(pushed);
            MessageHandler.getInstance().removeTypeListener(57, pushed);
            Reply<TimeLineRelevantResponse> relevant = new Reply<>();
            TimeLineRelevantRequest ask = new TimeLineRelevantRequest(0);
            ask.setListener(relevant);
            ask.submit();
            assertEquals("nice", answer(relevant).getContents().get(0).lmb.content);
        }
    }

    @Test
    public void viewersChatLineIsPushedToTheRunner() throws Exception {
        loggedIn();
        try (RawClient b = new RawClient(server.getSocketPort())) {
            befriend(b, b.logIn(newPhone()));
            Reply<CreateActivityResponse> created = new Reply<>();
            CreateActivityRequest create = new CreateActivityRequest((byte) 0, null, 0);
            create.setListener(created);
            create.submit();
            String live = answer(created).getLiveID();
            Reply<StartActivityResponse> started = new Reply<>();
            StartActivityRequest start = new StartActivityRequest(live, null, "go", true, false);
            start.setListener(started);
            start.submit();
            assertEquals(0, answer(started).getErrCode());
            Reply<LiveForRunnerResponse> pushed = new Reply<>();
            MessageHandler.getInstance().addTypeListener(54, pushed);

            b.send(new EnterTeletoriumRequest(live, 0, 0, 0, 0, 0, 0));
            assertEquals(0, b.next(46).getErrCode());
            b.send(new TeletoriumChatRequest(live, 0, 0, message("faster!"), 0, 0, 0, 0));
            b.next(46);

            assertEquals("faster!", answer(pushed).getContents().get(0).content);
            MessageHandler.getInstance().removeTypeListener(54, pushed);
            b.send(new EnterTeletoriumRequest("L0", 0, 0, 0, 0, 0, 0));
            assertEquals(4, b.next(46).getErrCode());
        }
    }

    private String newPhone() {
        return "139" + String.format("%08d", random.nextInt(100000000));
    }

    private long loggedIn() throws Exception {
        String phone = newPhone();
        me = register(phone);
        assertEquals(0, login(phone, "_" + DEVICE + "|" + server.lastSmsCode(phone)).getErrCode());
        return me;
    }

    private void befriend(RawClient b, long bId) throws Exception {
        assertEquals(0, addFriend(bId, null).getErrCode());
        b.send(new AddFriendRequest(me, (byte) 0, null));
        assertEquals(0, b.next(36).getErrCode());
    }

    private static LiveMessageBean message(String text) {
        return new LiveMessageBean(0, null, null, (byte) 0, (byte) 0, 0, "", text, 0, 0, (byte) 0, 0, null);
    }

    private void askCode(String phone) throws Exception {
        Reply<VeriCodeResponseMessage> sent = new Reply<>();
        VeriCodeMessage ask = new VeriCodeMessage(phone, null);
        ask.setListener(sent);
        ask.submit();
        assertEquals(0, answer(sent).getErrCode());
    }

    private long register(String phone) throws Exception {
        askCode(phone);
        String code = server.lastSmsCode(phone);
        assertNotNull(code);

        Reply<RegisterResponse> reg = new Reply<>();
        SelfRegisterMessage m = new SelfRegisterMessage(null, phone, DEVICE + "|" + code, DEVICE + "|" + code, null);
        m.setListener(reg);
        m.submit();
        assertEquals(0, answer(reg).getErrCode());
        assertNotEquals(0, reg.response.getUserInfo().userid);
        return reg.response.getUserInfo().userid;
    }

    private LoginResponseMessage login(String phone, String pass) throws Exception {
        Reply<LoginResponseMessage> r = new Reply<>();
        SelfLoginMessage m = new SelfLoginMessage(phone, pass, null);
        m.setListener(r);
        m.submit();
        return answer(r);
    }

    private AddFriendResponse addFriend(long target, String explain) throws Exception {
        Reply<AddFriendResponse> r = new Reply<>();
        AddFriendRequest m = new AddFriendRequest(target, (byte) 0, explain);
        m.setListener(r);
        m.submit();
        return answer(r);
    }

    private static ActivityDetailBean run(long start, float meters, int points) {
        List<GeoWayPoint> way = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            way.add(new GeoWayPoint(39.9f + i * 0.001f, 116.4f, 50f, 3f, (byte) 0, i * 10));
        }
        GeoInfo geo = new GeoInfo(way, 39.9f, 116.4f, 50f, 50f, null, null, 3f);
        ActivityMetricsBean metrics = new ActivityMetricsBean(meters, 1800, 300, 5000, 0, 0);
        return new ActivityDetailBean(0, null, geo, metrics, null, (byte) 0, (byte) 0, start, start + 1800_000,
                0, (byte) 8, 0, false, (short) 1, (byte) 1, null, 0, 0, null, null, (byte) 0);
    }

    private static <T extends Message2> T answer(Reply<T> r) throws Exception {
        for (int i = 0; i < 100 && r.response == null; i++) {
            StandIn.settle(50);
            SocketConnector.getInstance().handleMessages();
        }
        if (r.response == null) {
            fail("no answer");
        }
        return r.response;
    }

    private static class Reply<T extends Message2> extends TimeoutListener<T> {
        T response;

        Reply() {
            super("StandInServerTest");
        }

        @Override
        public void onResponse(T message) {
            response = message;
        }

        @Override
        public void onTimeout() {
        }
    }

    /** A second account's connection, framing with the app's own message classes. */
    private class RawClient implements AutoCloseable {
        private final Socket socket;
        private final DataInputStream in;

        RawClient(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
        }

        void send(Message2 m) throws IOException {
            socket.getOutputStream().write(m.serialize());
        }

        long logIn(String phone) throws IOException {
            send(new VeriCodeMessage(phone, null));
            next(6);
            send(new SelfRegisterMessage(null, phone, DEVICE + "|" + server.lastSmsCode(phone), null, null));
            long id = ((RegisterResponse) next(8)).getUserInfo().userid;
            send(new SelfLoginMessage(phone, "_" + DEVICE + "|" + server.lastSmsCode(phone), null));
            assertEquals(0, next(4).getErrCode());
            return id;
        }

        Message2 next(int type) throws IOException {
            while (true) {
                int t = in.readInt();
                int length = in.readInt();
                byte[] frame = new byte[8 + length];
                in.readFully(frame, 8, length);
                for (int i = 0; i < 4; i++) {
                    frame[i] = (byte) (t >>> (24 - 8 * i));
                    frame[4 + i] = (byte) (length >>> (24 - 8 * i));
                }
                Message2 m = MessageFactory.parse(frame, 0, frame.length);
                if (m.getType() == type) {
                    return m;
                }
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
