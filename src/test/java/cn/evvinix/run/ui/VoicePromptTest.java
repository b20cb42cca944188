package cn.evvinix.run.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.SequenceAudioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A spoken distance ("3.25 km") is built from raw clips that all exist, and the clips play one
 * after another to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePromptTest {

    @Test
    public void distanceAnnouncementPlaysAllItsClips() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        List<String> clips = SequenceAudioPlayer.buildDistancePaths(3.25);
        assertTrue(clips.size() > 3);
        for (String clip : clips) {
            assertTrue(clip, AudioUtil.getRawResourceId(clip) > 0);
        }

        final List<SequenceAudioPlayer> finished = new ArrayList<>();
        SequenceAudioPlayer player = new SequenceAudioPlayer(clips);
        player.setFinishListener(new SequenceAudioPlayer.OnFinishListener() {
            @Override
            public void onFinished(SequenceAudioPlayer p) {
                finished.add(p);
            }
        });
        player.play();
        ShadowLooper.idleMainLooper(clips.size() * 200L, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, finished.size());
    }
}
