package cn.evvinix.run.training;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.trainingplan.ui.JoinedClassListActivity;
import cn.evvinix.run.app.trainingsummary.adapter.DailyTrainingPagerAdapter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.TrainingDetailActivity;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.message.ChoiceBean;
import cn.evvinix.run.message.GenerateTrainingProgramRequest;
import cn.evvinix.run.message.GenerateTrainingProgramResponse;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.utils.TimeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day detail opens on the page of the day asked for: a plan from a Sunday, the server's plan from a Friday,
 * whose days are named by the weeks they are listed under, describe their walk, run and walk, and which ends on the
 * same day on its card and in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class DayDetailTest {

    @Test
    public void sundayStartOpensTheAskedDaysPage() throws Exception {
        Programs.syncClock();
        Calendar now = Calendar.getInstance();
        int sunday = -((now.get(Calendar.DAY_OF_WEEK) + 5) % 7) - 1;
        TrainingBiz.clearState();
        TrainingBiz.saveProgram(Programs.program("d1", 0.8f, new int[]{sunday, sunday + 1, sunday + 2},
                new boolean[]{true, true, false}));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingDetailActivity.class);
        intent.putExtra("intent_target_date", Programs.noonOf(sunday + 2));
        TrainingDetailActivity activity = Robolectric.buildActivity(TrainingDetailActivity.class, intent).setup().get();
        StandIn.settle(300);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_daily_trainings);
        DailyTrainingPagerAdapter pages = (DailyTrainingPagerAdapter) pager.getAdapter();
        assertEquals(3, pages.getDayItem(pager.getCurrentItem()).exerciseId);
    }

    @Test
    public void serverPlanFromFridayShowsRestDaysAndOpensEachTappedDay() throws Exception {
        Programs.syncClock();
        Session.newUser(170f, 70f);
        TrainingBiz.clearState();
        // three days a week (the first option) from the latest Friday, as the plan form sends it
        int friday = -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7);
        TrainingProgramInfo plan = StandIn.call(new GenerateTrainingProgramRequest(1, 170f, 70f, 30,
                Collections.singletonList(new ChoiceBean("", null, 1, 1, new Integer[]{0})), null, Programs.noonOf(friday),
                (short) 1990, (byte) 1, (byte) 1), GenerateTrainingProgramResponse.class).getTrainingProgram();
        TrainingBiz.handleNewTrainingProgramCreated2(plan);
        Session.pump(300);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingScheduleActivity.class);
        ActivityController<TrainingScheduleActivity> screen = Robolectric.buildActivity(TrainingScheduleActivity.class,
                intent.putExtra("intent_training_program_id", plan.currentTrainId)).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.lv_day_trainings);
        Session.pump(500);

        // its last training day is 53 days on (the last of week 8's three)
        String end = new SimpleDateFormat("MM月dd日").format(Programs.noonOf(friday + 53));
        assertTrue(Session.shows(screen.get().findViewById(R.id.tv_training_period), "-" + end));
        Activity joined = Robolectric.buildActivity(JoinedClassListActivity.class).setup().get();
        Session.pump(1000);
        ListView classes = (ListView) joined.findViewById(R.id.lv_history_trainings);
        assertTrue(Session.shows(classes.getAdapter().getView(0, null, classes),
                " ~ " + TimeHelper.formatDate(Programs.noonOf(friday + 53))));

        int rest = 0;
        String week = "";
        for (int i = 0; i < 20; i++) {
            if (!list.getAdapter().isEnabled(i)) {
                week = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString();
                continue;
            }
            View row = list.getAdapter().getView(i, null, list);
            String shown = ((TextView) row.findViewById(R.id.tv_exercise_content)).getText().toString();
            rest += shown.equals("休息") ? 1 : 0;
            assertTrue(week + " " + shown, shown.equals("休息") || shown.startsWith(week + " "));
            list.performItemClick(row, i, i);
            TrainingDetailActivity day = Robolectric.buildActivity(TrainingDetailActivity.class,
                    shadowOf(screen.get()).getNextStartedActivity()).setup().get();
            StandIn.settle(300);
            ViewPager pager = (ViewPager) day.findViewById(R.id.vp_daily_trainings);
            View page = null;
            for (int c = 0; c < pager.getChildCount(); c++) {
                page = pager.getChildAt(c).getLeft() == pager.getScrollX() ? pager.getChildAt(c) : page;
            }
            assertTrue("row " + i + " " + shown, Session.shows(page, shown));
            if (i == 1) {
                // the first day's 20 minutes, as the running screen's sections play them
                assertTrue(Session.shows(page, "热身走4分钟 跑步12分钟 放松走4分钟"));
            }
        }
        assertTrue(rest >= 6);
        screen.pause().stop().destroy();
    }
}
