package cn.evvinix.run.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import cn.evvinix.run.app.record.adapter.RunRecordAdapter;
import cn.evvinix.run.app.record.model.RecordSummary;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityOutline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The history's rows: a month summary before each month's runs, with its count and distance. */
@RunWith(RobolectricTestRunner.class)
public class RunRecordListTest {

    private static ActivityOutline run(long id, int month, int day, float meters, int seconds) {
        Calendar c = Calendar.getInstance();
        c.set(2026, month, day, 7, 0, 0);
        return new ActivityOutline(id, (byte) 0, (byte) 0, c.getTimeInMillis(), c.getTimeInMillis() + seconds * 1000L,
                0L, (byte) 8, 39.9f, 116.4f, new ActivityMetricsBean(meters, seconds, 0, 0, 0, 0),
                (byte) 0, (byte) 1, (byte) 0, id == 3 ? "plan" : "", 0, 0);
    }

    @Test
    public void monthsAreSummedAheadOfTheirRuns() {
        // Newest first: two runs in December, one in November, the last not yet uploaded.
        List<RecordSummary> rows = RunRecordAdapter.buildRunRecords2(Arrays.asList(
                run(3, Calendar.DECEMBER, 10, 5000f, 1500), run(2, Calendar.DECEMBER, 3, 3000f, 1000),
                run(-1, Calendar.NOVEMBER, 20, 2000f, 700)), null);

        assertEquals(5, rows.size());
        RecordSummary.LapRecordSummary december = (RecordSummary.LapRecordSummary) rows.get(0);
        assertTrue(december.isSummary());
        assertEquals(2, december.getRunCount());
        assertEquals(8000f, december.getDistance(), 0.01f);
        RecordSummary.DetailedRecordSummary newest = (RecordSummary.DetailedRecordSummary) rows.get(1);
        assertFalse(newest.isSummary());
        assertEquals(3L, newest.getPauseTime());
        assertEquals(1, newest.getRunType());
        assertTrue(newest.isSynced());
        RecordSummary.LapRecordSummary november = (RecordSummary.LapRecordSummary) rows.get(3);
        assertEquals(1, november.getRunCount());
        RecordSummary.DetailedRecordSummary offline = (RecordSummary.DetailedRecordSummary) rows.get(4);
        assertFalse(offline.isSynced());
        assertEquals(0, offline.getRunType());
    }
}
