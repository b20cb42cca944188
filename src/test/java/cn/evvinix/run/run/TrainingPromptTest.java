package cn.evvinix.run.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.run.biz.TrainingVoiceReminder;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.SectionInfoBean;
import cn.evvinix.run.message.SpeechBean;
import cn.evvinix.run.message.SpeechContentBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A training section's prompts: heart rate and pace outside the section's bounds are spoken. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPromptTest {

    private static SpeechBean prompt(int type, int min, int max, String clip) {
        return new SpeechBean(type, min, max, Collections.singletonList(new SpeechContentBean((byte) 0, clip)));
    }

    @Test
    public void heartRateAndPaceOutOfBoundsAreSpoken() {
        List<SpeechBean> speeches = Arrays.asList(
                prompt(3, 120, 160, "female_current_heart_rate"),
                prompt(2, 300, 300, "female_current_pace"));
        SectionInfoBean section = new SectionInfoBean("慢跑", new Integer[]{0}, 600, speeches, (byte) 1);
        TrainingVoiceReminder reminder = new TrainingVoiceReminder(new ExerciseInfoBean(1, 0L, "燃脂跑", 0, 0L, "", "", 0,
                600, Collections.singletonList(section), null, 0, 1f));
        List<DataSource> clips = Recording.listenToClips();

        reminder.reportHeartRate(140, 0);
        Recording.idle(2);
        assertEquals("a heart rate within bounds was spoken", 0, clips.size());
        reminder.reportHeartRate(170, 0);
        Recording.idle(2);
        assertTrue(clips.contains(Recording.clip(R.raw.female_current_heart_rate)));

        // One pace bound (300 s/km, 1 km in 400 s is slower).
        reminder.reportSpeed(400, 1000f, 0);
        Recording.idle(2);
        assertTrue(clips.contains(Recording.clip(R.raw.female_current_pace)));
    }
}
