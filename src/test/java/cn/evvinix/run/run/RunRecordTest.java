package cn.evvinix.run.run;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.message.ActivityDetailBean;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Recording a run from GPS fixes, and the stop of a run too short to keep. */
@RunWith(RobolectricTestRunner.class)
public class RunRecordTest {

    /** Collects the RunStopEvents the running screen posts. */
    public static class StopEvents {
        RunStopEvent last;

        public void onEvent(RunStopEvent event) {
            last = event;
        }
    }

    @Test
    public void gpsFixesRecordDistanceAndSplits() throws Exception {
        MyApplication.setActivityId(-System.currentTimeMillis());
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Recording run = new Recording(host);
        // 3 m/s: 200 s, a pause, then 200 s more make 1.2 km.
        run.run(200, 3.0);
        run.presenter.pauseRun();
        Recording.idle(30);
        assertTrue(run.service.get().isPaused2());
        run.presenter.resumeRun();
        run.run(200, 3.0);
        // The start, the pause and the resume are each spoken with their own clip.
        assertTrue(run.clips.contains(Recording.clip(R.raw.female_beginning_workout)));
        assertTrue(run.clips.contains(Recording.clip(R.raw.female_pausing_workout)));
        assertTrue(run.clips.contains(Recording.clip(R.raw.female_resuming_workout)));

        assertTrue(run.service.get().isActivityValid());
        ActivityDetailBean detail = run.service.get().stopActivity3();
        assertEquals(1200f, detail.metrics.totalDistance, 60f);
        List<RecordMeta> splits = ActivityBiz.getKmDetails(detail);
        assertEquals(1, splits.size());
        // The one whole kilometre took about 1000 / 3 s of running.
        assertEquals(333, splits.get(0).getTime(), 15);
    }

    @Test
    public void tooShortRunIsRefused() throws Exception {
        MyApplication.setActivityId(-System.currentTimeMillis());
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Recording run = new Recording(host);
        run.run(5, 3.0);
        StopEvents events = new StopEvents();
        EventBus.getDefault().register(events);
        try {
            run.presenter.finishRun(host, true);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull("no confirm for an invalid run", dialog);
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            assertEquals("无效的跑步数据，将不会被保存", message.getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Recording.idle(1);
            assertNotNull(events.last);
            assertFalse(events.last.finished);
            assertEquals(0L, MyApplication.getActivityId());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }
}
