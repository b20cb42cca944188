package cn.evvinix.run.net;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.record.cache.RecordDetailCache;
import cn.evvinix.run.app.record.model.Interval;
import cn.evvinix.run.app.record.presenter.RunDetailPresenterImpl;
import cn.evvinix.run.app.record.view.RecordDetailView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.service.UploadOfflineDataService;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A run saved while offline is uploaded once logged in: it gets its server id and its file moves.
 * The signed-in user's own run, fetched for its detail, is kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest {
    private ServiceController<SocketStatusService> service;

    public static class IdChanges {
        public final List<Interval> events = new ArrayList<>();

        public void onEvent(Interval e) {
            events.add(e);
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void savedRunIsUploadedAndGetsItsServerId() throws Exception {
        service = NetSession.connect();
        NetSession.login(NetSession.register(StandIn.start()));
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis() - 600000;
        ActivityDetailBean run = new ActivityDetailBean(-5, null, null, new ActivityMetricsBean(1500f, 600, 90, 2000, 0, 0),
                null, (byte) 1, (byte) 0, start, start + 600000, 0, (byte) 8, MyApplication.getUserProfile().userid, false,
                (short) 1, (byte) 1, "", 0, 0, "", "", (byte) 0);
        File saved = new File(app.getFilesDir(), "offline/run.dat");
        saved.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(saved);
        run.writeTo(out);
        out.close();

        IdChanges changes = new IdChanges();
        EventBus.getDefault().register(changes);
        try {
            shadowOf(app).clearStartedServices();
            UploadOfflineDataService.startUpload(app, saved.getPath());
            Intent intent = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(UploadOfflineDataService.class, intent).create().handleIntent();
            for (int i = 0; i < 100 && changes.events.isEmpty(); i++) {
                StandIn.settle(100);
            }
            assertEquals(1, changes.events.size());
            assertEquals(-5, changes.events.get(0).oriActivityID);
            assertTrue(changes.events.get(0).newActivityID > 0);
            assertFalse(saved.exists());
        } finally {
            EventBus.getDefault().unregister(changes);
        }
    }

    @Test
    public void ownRunFetchedForItsDetailIsKeptOnTheDevice() throws Exception {
        service = NetSession.connect();
        NetSession.login(NetSession.register(StandIn.start()));
        long me = MyApplication.getUserProfile().userid;
        MyApplication.setUserId(me + 7);  // the server's time stamp of the run list, as a sync stores it
        long start = System.currentTimeMillis() - 600000;
        ActivityDetailBean run = new ActivityDetailBean(0, null, null, new ActivityMetricsBean(1500f, 600, 90, 2000, 0, 0),
                null, (byte) 1, (byte) 0, start, start + 600000, 0, (byte) 8, me, false,
                (short) 1, (byte) 1, "", 0, 0, "", "", (byte) 0);
        long id = StandIn.call(new ActivityUploadRequest(run, 0, true, 0, 0), ActivityUploadResponse.class).getActivityID();

        final ActivityDetailBean[] shown = new ActivityDetailBean[1];
        Intent intent = new Intent().putExtra("uid", me).putExtra("activity_id", id);
        RunDetailPresenterImpl detail = new RunDetailPresenterImpl(new RecordDetailView() {
            public void showRecordDetail(ActivityDetailBean record) {
                shown[0] = record;
            }

            public void refreshData() {
            }

            public void onRetry() {
            }
        }, intent);
        detail.loadDetail();
        for (int i = 0; i < 100 && (shown[0] == null || RecordDetailCache.readCache2(id, -1) == null); i++) {
            StandIn.settle(100);
        }
        assertNotNull(shown[0]);
        assertNotNull("the own run was not kept", RecordDetailCache.readCache2(id, -1));
        detail.onDestroy2();
    }
}
