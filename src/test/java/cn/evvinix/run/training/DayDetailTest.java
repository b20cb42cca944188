package cn.evvinix.run.training;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingsummary.adapter.DailyTrainingPagerAdapter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.TrainingDetailActivity;

import static org.junit.Assert.assertEquals;

/** The day detail opens on the page of the day asked for, also for a plan that starts on a Sunday. */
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
        cn.evvinix.run.StandIn.settle(300);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_daily_trainings);
        DailyTrainingPagerAdapter pages = (DailyTrainingPagerAdapter) pager.getAdapter();
        assertEquals(3, pages.getDayItem(pager.getCurrentItem()).exerciseId);
    }
}
