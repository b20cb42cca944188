package cn.evvinix.run.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One voice prompt scheduled by AudioUtil: a single raw clip (speech) or a list of clips played
 * back to back, with the priority AudioUtil's conflict table reads. Each play() starts it from
 * the first clip again.
 */
public class AudioPlayer {
    public final int priority;
    private final List<String> files;
    private AudioUtil.PlayerListener listener;
    private SequenceAudioPlayer sequence;

    public AudioPlayer(String speech, List<String> files, int priority) {
        this.priority = priority;
        if (speech != null) {
            this.files = Collections.singletonList(speech);
        } else {
            this.files = files != null ? new ArrayList<String>(files) : new ArrayList<String>();
        }
    }

    public void setListener(AudioUtil.PlayerListener listener) {
        this.listener = listener;
    }

    public void play() {
        stop();
        sequence = new SequenceAudioPlayer(files);
        sequence.setFinishListener(new SequenceAudioPlayer.OnFinishListener() {
            @Override
            public void onFinished(SequenceAudioPlayer player) {
                if (player == sequence) {
                    sequence = null;
                    if (listener != null) {
                        listener.onComplete(AudioPlayer.this);
                    }
                }
            }
        });
        sequence.play();
    }

    public void stop() {
        if (sequence != null) {
            SequenceAudioPlayer s = sequence;
            sequence = null;
            s.stop();
        }
    }
}
