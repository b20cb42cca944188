package cn.evvinix.run.net;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.api.MedalApi;
import cn.evvinix.run.message.MedalListResponse;
import cn.evvinix.run.service.SocketStatusService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** An app/api request needs a login: made before it, it waits and goes out once the login succeeds. */
@RunWith(RobolectricTestRunner.class)
public class ApiAfterLoginTest {
    private ServiceController<SocketStatusService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void medalListAskedBeforeLoginArrivesAfterLogin() throws Exception {
        service = NetSession.connect();
        NetSession.Reply<MedalListResponse> medals = new NetSession.Reply<>();
        MedalApi.getMedals(0, medals);
        StandIn.settle(1000);
        assertNull(medals.response);

        NetSession.login(NetSession.register(StandIn.start()));
        NetSession.await(medals);
        assertNotNull(medals.response);
        assertEquals(0, medals.response.getErrCode());
    }
}
