package cn.evvinix.run.training;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.AddWeightActivity;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.app.trainingsummary.ui.WeightRecordHistoryActivity;
import cn.evvinix.run.customviews.RulerView;
import cn.evvinix.run.message.TrainingProgramInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weights added from the schedule's weight card reach the server, the card's chart and the history. */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    private static Activity addWeight(Activity schedule, int kg) throws Exception {
        StandIn.tap(schedule.findViewById(R.id.btn_record_weight));
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(AddWeightActivity.class, intent).setup().get();
        ((RulerView) add.findViewById(R.id.rv_ruler)).setSelectedValue(kg);
        StandIn.tap(add.findViewById(R.id.btn_complete));
        for (int i = 0; i < 60 && !add.isFinishing(); i++) {
            Session.pump(50);
        }
        return add;
    }

    /** Opens the schedule at the given size and swipes its header to the weight card. */
    private static ActivityController<TrainingScheduleActivity> weightCard(String size) throws Exception {
        RuntimeEnvironment.setQualifiers(size);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingScheduleActivity.class);
        intent.putExtra("intent_training_program_id", "w1");
        ActivityController<TrainingScheduleActivity> screen = Robolectric.buildActivity(TrainingScheduleActivity.class, intent).setup();
        Session.pump(1500);
        View pager = screen.get().findViewById(R.id.vp_training_header);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() * 0.9f, y = at[1] + pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = pager.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - pager.getWidth() * 0.1f * i, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        // the page slides as frames are drawn, which Robolectric leaves to the test
        for (int i = 0; i < 20 && pager.getScrollX() != pager.getWidth(); i++) {
            StandIn.drawn(screen.get());
            Session.pump(50);
        }
        assertEquals(size, pager.getWidth(), pager.getScrollX());
        return screen;
    }

    private static boolean green(int c) {
        return Color.green(c) > Color.red(c) + 40 && Color.green(c) > Color.blue(c) + 20;
    }

    /**
     * Checks the chart as the window draws it: its one point (the green centre) stands right of
     * where the dashed green target line starts, above the line for a weight over the target and
     * below it for one under, and the top scale label has strokes at 4.5:1 against the chart.
     */
    private static void assertChart(Activity schedule, String size, boolean overTarget) throws Exception {
        StandIn.shot(schedule, "weight-" + size);
        View chart = schedule.findViewById(R.id.weight_control);
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        int right = at[0] + chart.getWidth(), bottom = at[1] + chart.getHeight();
        Bitmap b = StandIn.drawn(schedule);
        int lineY = at[1], most = 0;
        for (int y = at[1]; y < bottom; y++) {
            int n = 0;
            for (int x = at[0]; x < right; x++) {
                n += green(b.getPixel(x, y)) ? 1 : 0;
            }
            if (n > most) {
                most = n;
                lineY = y;
            }
        }
        // the dashes run to the chart's right edge, with gaps of 2 px
        int lineX = right;
        for (int x = right - 1, gap = 0; x >= at[0] && gap <= 3; x--) {
            gap = green(b.getPixel(x, lineY)) ? 0 : gap + 1;
            lineX = gap == 0 ? x : lineX;
        }
        float pointY = 0;
        int n = 0;
        for (int y = at[1]; y < bottom; y++) {
            for (int x = lineX; x < right && Math.abs(y - lineY) > 3; x++) {
                if (green(b.getPixel(x, y))) {
                    pointY += y;
                    n++;
                }
            }
        }
        assertTrue(size + ": no point right of the target line's start " + lineX, n > 0);
        assertTrue(size + ": point at " + pointY / n + ", target line at " + lineY, overTarget == pointY / n < lineY);
        int back = b.getPixel(right - 2, at[1] + 1), strokes = 0;
        for (int y = at[1]; y < (at[1] + lineY) / 2; y++) {
            for (int x = at[0]; x < lineX; x++) {
                strokes += ColorUtils.calculateContrast(b.getPixel(x, y), back) >= 4.5 ? 1 : 0;
            }
        }
        assertTrue(size + ": top label strokes " + strokes, strokes > 20);
    }

    @Test
    public void newWeightsShowInTheCardItsChartAndTheHistory() throws Exception {
        Programs.syncClock();
        Session.newUser(170f, 70f);
        TrainingBiz.clearState();
        TrainingProgramInfo plan = Programs.program("w1", 0.8f, new int[]{0, 2}, new boolean[]{false, false});
        plan.targetWeight = 66.37f;
        TrainingBiz.handleNewTrainingProgramCreated2(plan);
        Session.pump(500);
        ActivityController<TrainingScheduleActivity> screen = weightCard("w320dp-h470dp");
        Activity schedule = screen.get();

        assertTrue(addWeight(schedule, 72).isFinishing());
        assertTrue(addWeight(schedule, 71).isFinishing());
        Session.pump(500);
        // today's newest weight, 71 kg, over the 66.37 kg target
        assertChart(schedule, "w320dp-h470dp", true);

        // the card: 70 kg start, 66.37 kg target
        assertTrue(Session.shows(schedule.getWindow().getDecorView(), "目标减重3.6kg"));
        Activity history = Robolectric.buildActivity(WeightRecordHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.lv_history_weights);
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Session.pump(50);
        }
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertTrue(Session.shows(newest, "71.0 kg"));
        assertTrue(Session.shows(newest, "-1.0 kg"));
        // its weight card loads in the background: closed, so it doesn't answer in later tests
        screen.pause().stop().destroy();

        // one under the target, on the larger screen
        screen = weightCard("w360dp-h640dp");
        assertTrue(addWeight(screen.get(), 65).isFinishing());
        Session.pump(500);
        assertChart(screen.get(), "w360dp-h640dp", false);
        screen.pause().stop().destroy();
    }
}
