package cn.evvinix.run.training;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.AddWeightActivity;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.app.trainingsummary.ui.WeightRecordHistoryActivity;
import cn.evvinix.run.customviews.RulerView;
import cn.evvinix.run.message.TrainingProgramInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weights added from the schedule's weight card reach the server, the card and the history. */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    private static Activity addWeight(Activity schedule, int kg) throws Exception {
        schedule.findViewById(R.id.btn_record_weight).performClick();
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(AddWeightActivity.class, intent).setup().get();
        ((RulerView) add.findViewById(R.id.rv_ruler)).setSelectedValue(kg);
        add.findViewById(R.id.btn_complete).performClick();
        for (int i = 0; i < 60 && !add.isFinishing(); i++) {
            Session.pump(50);
        }
        return add;
    }

    @Test
    public void twoWeightsShowInTheCardAndTheHistory() throws Exception {
        Programs.syncClock();
        Session.newUser(170f, 70f);
        TrainingBiz.clearState();
        TrainingProgramInfo plan = Programs.program("w1", 0.8f, new int[]{0, 2}, new boolean[]{false, false});
        plan.targetWeight = 66.37f;
        TrainingBiz.handleNewTrainingProgramCreated2(plan);
        Session.pump(500);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TrainingScheduleActivity.class);
        intent.putExtra("intent_training_program_id", "w1");
        ActivityController<TrainingScheduleActivity> screen = Robolectric.buildActivity(TrainingScheduleActivity.class, intent).setup();
        Activity schedule = screen.get();
        Session.pump(1500);

        assertTrue(addWeight(schedule, 72).isFinishing());
        assertTrue(addWeight(schedule, 71).isFinishing());
        Session.pump(500);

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
    }
}
