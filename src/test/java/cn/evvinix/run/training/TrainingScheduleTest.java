package cn.evvinix.run.training;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.main.data.PrestartRunEvent;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule lists each week (number, minutes to run) and its days; its today card starts today's run. */
@RunWith(RobolectricTestRunner.class)
public class TrainingScheduleTest {

    private static String text(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    private final List<PrestartRunEvent> started = new ArrayList<>();

    public void onEvent(PrestartRunEvent e) {
        started.add(e);
    }

    @Test
    public void todayCardStartsTodaysRunOnTheMainScreen() throws Exception {
        Programs.syncClock();
        TrainingBiz.clearState();
        TrainingBiz.handleNewTrainingProgramCreated2(Programs.program("s2", 0.8f, new int[]{-1, 0, 1},
                new boolean[]{true, false, false}));
        cn.evvinix.run.StandIn.settle(500);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the whole header card shows, and its button takes a touch where drawn, on both screens
        for (String size : new String[]{"", "w360dp-h640dp"}) {
            if (!size.isEmpty()) {
                RuntimeEnvironment.setQualifiers(size);
            }
            Intent intent = new Intent(app, TrainingScheduleActivity.class);
            intent.putExtra("intent_training_program_id", "s2");
            ActivityController<TrainingScheduleActivity> screen = Robolectric.buildActivity(TrainingScheduleActivity.class, intent).setup();
            TrainingScheduleActivity activity = screen.get();
            cn.evvinix.run.StandIn.settle(500);
            TextView hint = (TextView) activity.findViewById(R.id.tv_click_to_exercise);
            Rect drawn = new Rect();
            assertTrue(size, hint.getGlobalVisibleRect(drawn) && drawn.height() == hint.getHeight());
            assertEquals("点击开始训练", hint.getText().toString());
            EventBus.getDefault().register(this);
            try {
                cn.evvinix.run.StandIn.tap(activity.findViewById(R.id.btn_today_exercise));
            } finally {
                EventBus.getDefault().unregister(this);
            }

            assertEquals("s2", started.get(0).trainId);
            assertEquals(2, started.get(0).exerciseId);
            started.clear();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // its weight card loads in the background: closed, so it doesn't answer in later tests
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void showsWeeksWithTheirMinutesAndDays() throws Exception {
        Programs.syncClock();
        Calendar now = Calendar.getInstance();
        int monday = -((now.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        // three 1000 s runs this week, two the next
        TrainingBiz.clearState();
        TrainingBiz.handleNewTrainingProgramCreated2(Programs.program("s1", 0.8f,
                new int[]{monday, monday + 2, monday + 4, monday + 7, monday + 9},
                new boolean[]{false, false, false, false, false}));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingScheduleActivity.class);
        intent.putExtra("intent_training_program_id", "s1");
        ActivityController<TrainingScheduleActivity> screen = Robolectric.buildActivity(TrainingScheduleActivity.class, intent).setup();
        TrainingScheduleActivity activity = screen.get();
        ListView list = (ListView) activity.findViewById(R.id.lv_day_trainings);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(7, list.getAdapter().getCount());
        assertEquals("第1周", text(list, 0, R.id.tv_title));
        assertEquals("跑步50分钟", text(list, 0, R.id.tv_sub_title));
        assertEquals("第2周", text(list, 4, R.id.tv_title));
        assertEquals("跑步33分钟", text(list, 4, R.id.tv_sub_title));
        assertEquals("run 4", text(list, 5, R.id.tv_exercise_content));
        screen.pause().stop().destroy();
    }

    @Test
    public void todayRowReusedFromAnotherDayShowsNoDate() throws Exception {
        Programs.syncClock();
        TrainingBiz.clearState();
        TrainingBiz.handleNewTrainingProgramCreated2(Programs.program("s3", 0.8f, new int[]{-1, 0},
                new boolean[]{false, false}));
        cn.evvinix.run.StandIn.settle(500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingScheduleActivity.class);
        intent.putExtra("intent_training_program_id", "s3");
        ActivityController<TrainingScheduleActivity> screen = Robolectric.buildActivity(TrainingScheduleActivity.class, intent).setup();
        cn.evvinix.run.StandIn.settle(500);
        ListView list = (ListView) screen.get().findViewById(R.id.lv_day_trainings);
        ListAdapter adapter = list.getAdapter();
        // the list hands today's row (last) a view it had bound to yesterday (after the first header)
        View row = adapter.getView(adapter.getCount() - 1, adapter.getView(1, null, list), list);

        assertEquals("", ((TextView) row.findViewById(R.id.tv_day_of_month)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tv_day_of_week)).getText().toString());
        screen.pause().stop().destroy();
    }
}
