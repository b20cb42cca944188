package cn.evvinix.run.utils;

import android.os.SystemClock;

/**
 * Step detection from accelerometer samples (linear acceleration and gravity, m/s^2).
 */
public class PedometerUtil {
    public static final int TYPE_NORMAL = 0;

    /** Takes one sample and returns the steps it completes (0 or 1). */
    public interface StepCalculator {
        int input(double x, double y, double z, double gravityX, double gravityY, double gravityZ);
    }

    public static StepCalculator getPedometer(int type) {
        return new PeakPedometer();
    }

    /**
     * Counts a step each time the vertical acceleration (the part along gravity) rises above the
     * threshold after having fallen below zero, at most one step per MIN_STEP_MS.
     */
    static class PeakPedometer implements StepCalculator {
        private static final double THRESHOLD = 1.5;
        private static final long MIN_STEP_MS = 250;
        private boolean armed = true;
        private long lastStepTime;

        @Override
        public int input(double x, double y, double z, double gravityX, double gravityY, double gravityZ) {
            double g = Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);
            if (g == 0) {
                return 0;
            }
            double vertical = (x * gravityX + y * gravityY + z * gravityZ) / g;
            if (vertical < 0) {
                armed = true;
                return 0;
            }
            long now = SystemClock.elapsedRealtime();
            if (armed && vertical > THRESHOLD && now - lastStepTime >= MIN_STEP_MS) {
                armed = false;
                lastStepTime = now;
                return 1;
            }
            return 0;
        }
    }
}
