package cn.evvinix.run.training;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.trainingplan.ui.JoinedClassListActivity;
import cn.evvinix.run.app.trainingplan.ui.MakeTrainingPlanActivity2;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassDetailActivity;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.customviews.NumberPickerView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joining a class opens the plan form, which refuses to submit until complete, then creates the plan;
 * the joined classes show it with its end day, and today's run as done once a finished run lasted 0.8 of it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanFormTest {

    private static View joinedRow() throws Exception {
        Activity joined = Robolectric.buildActivity(JoinedClassListActivity.class).setup().get();
        Session.pump(1000);
        ListView list = (ListView) joined.findViewById(R.id.lv_history_trainings);
        return list.getAdapter().getView(0, null, list);
    }

    /** A training run of the plan's first day, finished after the given seconds. */
    private static void run(String trainId, int seconds) throws Exception {
        long id = StandIn.call(new CreateActivityRequest((byte) 1, trainId, 1), CreateActivityResponse.class).getActivityID();
        long now = System.currentTimeMillis();
        StandIn.call(new ActivityUploadRequest(new ActivityDetailBean(id, null, null, new ActivityMetricsBean(seconds * 3f,
                seconds, 0, 0, 0, 0), null, (byte) 1, (byte) 0, now - seconds * 1000L, now, 0L, (byte) 8, 0L, false,
                (short) 0, (byte) 0, trainId, 1, 0, null, null, (byte) 0), 0, true, 0, 0), ActivityUploadResponse.class);
    }

    @Test
    public void incompleteFormIsRefusedAndFullOneCreatesThePlan() throws Exception {
        Programs.syncClock();
        Session.newUser(175f, 72f);
        TrainingBiz.clearState();
        PreferenceUtil.removeKey(PreferenceUtil.currentTrainingProgramIdKey);

        Intent detail = new Intent(RuntimeEnvironment.getApplication(), TrainingClassDetailActivity.class);
        detail.putExtra("intent_training_class_id", 1);
        Activity classDetail = Robolectric.buildActivity(TrainingClassDetailActivity.class, detail).setup().get();
        Session.pump(1000);
        classDetail.findViewById(R.id.btn_join).performClick();
        Intent form = shadowOf(classDetail).getNextStartedActivity();
        assertEquals(MakeTrainingPlanActivity2.class.getName(), form.getComponent().getClassName());

        Activity plan = Robolectric.buildActivity(MakeTrainingPlanActivity2.class, form).setup().get();
        Session.pump(300);
        // body figures come from the profile; start day and the answers are still missing
        assertFalse(plan.findViewById(R.id.btn_complete).isEnabled());
        plan.findViewById(R.id.btn_complete).performClick();
        Session.pump(500);
        assertNull(shadowOf(plan).getNextStartedActivity());

        plan.findViewById(R.id.btn_set_height).performClick();
        Dialog heights = ShadowDialog.getLatestDialog();
        ((NumberPickerView) heights.findViewById(R.id.number_picker)).setValue(180);
        heights.findViewById(R.id.btn_confirm).performClick();
        plan.findViewById(R.id.btn_set_starttime).performClick();
        Session.chooseAction(0);
        ViewGroup issues = (ViewGroup) plan.findViewById(R.id.issues_layout);
        for (int i = 0; i < issues.getChildCount(); i++) {
            issues.getChildAt(i).performClick();
            Session.chooseAction(0);
        }
        Session.pump(1000);
        assertTrue(plan.findViewById(R.id.btn_complete).isEnabled());

        plan.findViewById(R.id.btn_complete).performClick();
        Session.pump(1500);

        Intent next = shadowOf(plan).getNextStartedActivity();
        assertEquals(TrainingScheduleActivity.class.getName(), next.getComponent().getClassName());
        TrainingProgramInfo created = TrainingBiz.getTrainingProgram();
        assertEquals(1, created.trainGroup);
        assertEquals(180f, created.startHeight, 0.01f);
        assertEquals(72f, created.startWeight, 0.01f);
        assertTrue(DateUtils.isToday(created.startTime));
        assertEquals(created.currentTrainId, PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, ""));

        // 8 weeks from today, to its last training day; today's 20 minutes count once a finished run lasted 16 of them
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 53);
        assertTrue(Session.shows(joinedRow(), TimeHelper.formatDate(created.startTime) + " ~ " + TimeHelper.formatDate(end.getTimeInMillis())));
        run(created.currentTrainId, 900);
        assertTrue(Session.shows(joinedRow(), "完成度 : 0 %"));
        run(created.currentTrainId, 960);
        assertTrue(Session.shows(joinedRow(), "完成度 : 4 %"));
    }
}
