package cn.evvinix.run.net;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.run.event.AfterRunShareEvent;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.service.StopRunningService;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing a run: StopRunningService sends the stop for the live run and reports the share result. */
@RunWith(RobolectricTestRunner.class)
public class StopRunTest {
    private ServiceController<SocketStatusService> service;

    public static class ShareResults {
        public final List<Boolean> results = new ArrayList<>();

        public void onEvent(AfterRunShareEvent e) {
            results.add(e.success);
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void stoppingAStartedRunReportsSuccess() throws Exception {
        service = NetSession.connect();
        NetSession.login(NetSession.register(StandIn.start()));
        NetSession.Reply<CreateActivityResponse> created = new NetSession.Reply<>();
        CreateActivityRequest create = new CreateActivityRequest((byte) 1, "", 0);
        create.setListener(created);
        create.submit();
        NetSession.await(created);
        String liveId = created.response.getLiveID();
        NetSession.Reply<StartActivityResponse> started = new NetSession.Reply<>();
        StartActivityRequest start = new StartActivityRequest(liveId, "", "", true, false);
        start.setListener(started);
        start.submit();
        NetSession.await(started);
        assertEquals(0, started.response.getErrCode());

        ShareResults share = new ShareResults();
        EventBus.getDefault().register(share);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            StopRunningService.startActionStopRunning(RuntimeEnvironment.getApplication(), liveId, "Nice run", null, null, null);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(StopRunningService.class, intent).create().startCommand(0, 1);
            for (int i = 0; i < 100 && share.results.isEmpty(); i++) {
                StandIn.settle(100);
            }
            assertEquals(1, share.results.size());
            assertTrue(share.results.get(0));
        } finally {
            EventBus.getDefault().unregister(share);
        }
    }
}
