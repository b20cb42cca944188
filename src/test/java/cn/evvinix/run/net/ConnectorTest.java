package cn.evvinix.run.net;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.message.KickedOutNotifyMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.service.SocketStatusService;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SocketConnector and MessageHandler against a tiny server in the test: pushes, timeouts, failures. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private ServerSocket serverSocket;
    private Socket peer;

    public static class PushCollector {
        public final List<KickedOutNotifyMessage> received = new ArrayList<>();

        public void onEvent(KickedOutNotifyMessage message) {
            received.add(message);
        }
    }

    /** Records what a request's listener hears. */
    static class Recorder extends TimeoutListener<VeriCodeResponseMessage> {
        int responses;
        int timeouts;

        Recorder() {
            super("ConnectorTest");
        }

        @Override
        public void onResponse(VeriCodeResponseMessage message) {
            responses++;
        }

        @Override
        public void onTimeout() {
            timeouts++;
        }
    }

    @Before
    public void connect() throws Exception {
        StandIn.clearEarlierTests();
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        serverSocket.setSoTimeout(10000);
        SocketConnector.getInstance().connect2("127.0.0.1", serverSocket.getLocalPort());
        peer = serverSocket.accept();
        for (int i = 0; i < 100 && !SocketConnector.getInstance().isConnected(); i++) {
            pump(50);
        }
        assertTrue(SocketConnector.getInstance().isConnected());
    }

    @After
    public void close() throws Exception {
        SocketConnector.getInstance().disconnect();
        SocketConnector.getInstance().handleMessages();
        peer.close();
        serverSocket.close();
    }

    private static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            StandIn.settle(50);
            SocketConnector.getInstance().handleMessages();
        }
    }

    @Test
    public void pushesSplitOrJoinedInReadsReachTheListenerTheServiceRegistered() throws Exception {
        ServiceController<SocketStatusService> service = Robolectric.buildService(SocketStatusService.class).create();
        PushCollector collector = new PushCollector();
        EventBus.getDefault().register(collector);
        try {
            byte[] first = new KickedOutNotifyMessage().serialize();
            byte[] second = new KickedOutNotifyMessage().serialize();
            OutputStream out = peer.getOutputStream();
            out.write(first, 0, 5);
            out.flush();
            pump(300);
            byte[] rest = new byte[first.length - 5 + second.length];
            System.arraycopy(first, 5, rest, 0, first.length - 5);
            System.arraycopy(second, 0, rest, first.length - 5, second.length);
            out.write(rest);
            out.flush();
            for (int i = 0; i < 60 && collector.received.size() < 2; i++) {
                pump(50);
            }
            assertEquals(2, collector.received.size());
        } finally {
            EventBus.getDefault().unregister(collector);
            service.destroy();
        }
    }

    @Test
    public void requestTheServerLeavesUnansweredTimesOutOnce() throws Exception {
        Recorder listener = new Recorder();
        listener.setTimeout(1);
        VeriCodeMessage request = new VeriCodeMessage("13900000000", null);
        request.setListener(listener);
        request.submit();
        for (int i = 0; i < 60 && listener.timeouts == 0; i++) {
            pump(50);
        }
        pump(500);
        assertEquals(1, listener.timeouts);
        assertEquals(0, listener.responses);
    }

    @Test
    public void requestOnABrokenConnectionFailsWithoutWaiting() throws Exception {
        peer.close();
        SocketConnector.getInstance().disconnect();
        Recorder listener = new Recorder();
        VeriCodeMessage request = new VeriCodeMessage("13900000001", null);
        request.setListener(listener);
        request.submit();
        SocketConnector.getInstance().handleMessages();
        assertEquals(1, listener.timeouts);
    }

    @Test
    public void removeKeyDropsOnlyThatOwnersListeners() {
        final List<String> heard = new ArrayList<>();
        TimeoutListener<Message2> screen = new TimeoutListener<Message2>("SomeActivity") {
            public void onResponse(Message2 m) { heard.add("screen"); }
            public void onTimeout() { }
        };
        TimeoutListener<Message2> other = new TimeoutListener<Message2>("Other") {
            public void onResponse(Message2 m) { heard.add("other"); }
            public void onTimeout() { }
        };
        MessageHandler.getInstance().addTypeListener(81, screen);
        MessageHandler.getInstance().addTypeListener(81, other);
        MessageHandler.getInstance().removeKey("SomeActivity");
        MessageHandler.getInstance().dispatch(new KickedOutNotifyMessage());
        MessageHandler.getInstance().removeTypeListener(81, other);
        assertEquals(Arrays.asList("other"), heard);
    }
}
