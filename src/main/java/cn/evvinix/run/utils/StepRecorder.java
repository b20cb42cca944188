package cn.evvinix.run.utils;

import android.content.Context;

/**
 * Marks that the accelerometer waveform of a run is being kept for upload: once samples are
 * recorded, the run's data files are named as recorded (suffix 1), which AccelerometerUploader
 * sends.
 */
public class StepRecorder {
    private boolean recording;

    private StepRecorder() {
    }

    public static StepRecorder create(Context context) {
        return new StepRecorder();
    }

    public void record(float x, float y, float z, float gravityX, float gravityY, float gravityZ) {
        recording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public void release() {
        recording = false;
    }
}
