package cn.evvinix.run.training;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.app.trainingplan.event.RecordEvent;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.model.ToggleState;
import cn.evvinix.run.utils.PreferenceUtil;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current program's state that the splash screen, the run screens and this part read. */
@RunWith(RobolectricTestRunner.class)
public class TrainingBizTest {
    private final List<Object> events = new ArrayList<>();

    public void onEvent(RecordEvent e) {
        events.add(e);
    }

    public void onEvent(ToggleState e) {
        events.add(e);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        Programs.syncClock();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private void createAndWait(String id, float ratio, int[] days, boolean[] done) throws Exception {
        TrainingBiz.handleNewTrainingProgramCreated2(Programs.program(id, ratio, days, done));
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.get(0) instanceof RecordEvent);
    }

    @Test
    public void newProgramSetsTodaysRunProgressAndStoredId() throws Exception {
        createAndWait("p1", 0.5f, new int[]{-2, -1, 0, 1}, new boolean[]{true, false, false, false});

        assertEquals("p1", PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, ""));
        assertTrue(TrainingBiz.hasExerciseToday());
        assertEquals(3, TrainingBiz.getToDoExerciseId());
        assertEquals(25, TrainingBiz.getExerciseProgress2());
        assertEquals(1, TrainingBiz.getUnfinishedExerciseCount());
        // 0.8 of the 1000 s run
        assertFalse(TrainingBiz.isExerciseCompleted2(799));
        assertTrue(TrainingBiz.isExerciseCompleted2(800));
        assertNotNull(TrainingBiz.getExerciseInfo2());
    }

    @Test
    public void lastRunDoneJudgesSuccessByTheProgramsOwnRatio() throws Exception {
        // 3 of 4 done after today's run: 0.75 passes the program's 0.7 (not the 0.8 default)
        createAndWait("p2", 0.7f, new int[]{-3, -2, -1, 0}, new boolean[]{true, true, false, false});
        events.clear();

        TrainingBiz.updateTrainingProgramInfo2(42L);

        assertTrue(((ToggleState) events.get(0)).enabled);
        assertEquals("", PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, ""));
    }
}
