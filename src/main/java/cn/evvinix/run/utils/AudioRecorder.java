package cn.evvinix.run.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records voice from the microphone into a file and reports to the handler: what 0 started,
 * 1 finished, 9 cancelled, 10 volume in dB (obj Double, every 100 ms), 2 failure.
 */
public class AudioRecorder {
    public static final int MSG_STARTED = 0;
    public static final int MSG_FINISHED = 1;
    public static final int MSG_FAILED = 2;
    public static final int MSG_CANCELLED = 9;
    public static final int MSG_VOLUME = 10;
    private static final String TAG = "AudioRecorder";
    private static final long VOLUME_INTERVAL_MS = 100;

    private final String path;
    private final int sampleRate;
    private Handler handler;
    private MediaRecorder recorder;
    private long startTime;
    private long duration;

    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (recorder == null || handler == null) {
                return;
            }
            int amplitude = 0;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                LogUtil2.debug(TAG, "no amplitude");
            }
            double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
            handler.obtainMessage(MSG_VOLUME, Double.valueOf(db)).sendToTarget();
            handler.postDelayed(this, VOLUME_INTERVAL_MS);
        }
    };

    public AudioRecorder(String path, int sampleRate) {
        this.path = path;
        this.sampleRate = sampleRate;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            LogUtil2.error(TAG, "start", e);
            release();
            send(MSG_FAILED);
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        duration = 0;
        send(MSG_STARTED);
        if (handler != null) {
            handler.postDelayed(volumeTask, VOLUME_INTERVAL_MS);
        }
    }

    /** Ends the recording and keeps the file. */
    public void stop() {
        if (recorder == null) {
            return;
        }
        duration = SystemClock.elapsedRealtime() - startTime;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            LogUtil2.error(TAG, "stop", e);
            ok = false;
        }
        release();
        send(ok ? MSG_FINISHED : MSG_FAILED);
    }

    /** Ends the recording and deletes the file. */
    public void cancel() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            LogUtil2.debug(TAG, "cancel before any data");
        }
        release();
        duration = 0;
        new File(path).delete();
        send(MSG_CANCELLED);
    }

    /** Length of the last finished recording in milliseconds. */
    public long getDuration() {
        return duration;
    }

    private void release() {
        if (handler != null) {
            handler.removeCallbacks(volumeTask);
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void send(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
