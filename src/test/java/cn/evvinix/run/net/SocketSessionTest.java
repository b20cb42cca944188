package cn.evvinix.run.net;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.api.MedalApi;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.message.MedalListResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    private static void network(boolean up) throws Exception {
        Context app = MyApplication.getInstance();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.pump(500);
    }

    @Test
    public void afterTheNetworkComesBackTheMainScreenLogsInAgainAndRequestsGoThrough() throws Exception {
        StandInServer server = StandIn.start();
        StandIn.host();
        StandIn.connect();
        String[] account = NetSession.register(server);
        NetSession.login(account);
        PreferenceUtil.saveMessageWithLoginType(new SelfLoginMessage(account[0], "_" + account[1], null), false);
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.pump(500);

        network(false);
        SocketConnector.getInstance().disconnect();
        StandIn.pump(500);
        network(true);
        NetSession.Reply<MedalListResponse> medals = new NetSession.Reply<>();
        MedalApi.getMedals(0, medals);
        NetSession.await(medals);
        assertNotNull(medals.response);
        assertEquals(0, medals.response.getErrCode());
    }
}
