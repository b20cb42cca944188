package cn.evvinix.run.net;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.service.SocketStatusService;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The socket session kept by SocketStatusService carries a request to the server and back. */
@RunWith(RobolectricTestRunner.class)
public class SocketSessionTest {
    private ServiceController<SocketStatusService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void requestSentThroughTheAppReachesServerAndItsReplyTheListener() throws Exception {
        StandInServer server = StandIn.start();
        service = Robolectric.buildService(SocketStatusService.class).create();
        service.get().connectSocket();
        for (int i = 0; i < 100 && !SocketConnector.getInstance().isConnected(); i++) {
            StandIn.settle(100);
        }
        assertTrue(SocketConnector.getInstance().isConnected());

        final VeriCodeResponseMessage[] reply = new VeriCodeResponseMessage[1];
        final boolean[] timedOut = new boolean[1];
        VeriCodeMessage request = new VeriCodeMessage("13912345678", null);
        request.setListener(new TimeoutListener<VeriCodeResponseMessage>("SocketSessionTest") {
            @Override
            public void onResponse(VeriCodeResponseMessage message) {
                reply[0] = message;
            }

            @Override
            public void onTimeout() {
                timedOut[0] = true;
            }
        });
        MyApplication.getInstance().attachHandler(request);
        for (int i = 0; i < 100 && reply[0] == null && !timedOut[0]; i++) {
            StandIn.settle(100);
        }
        assertNotNull(reply[0]);
        assertEquals(0, reply[0].getErrCode());
        assertNotNull(server.lastSmsCode("13912345678"));
    }
}
