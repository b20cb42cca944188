/*
 * Implements the step-calculator contract as a no-op that reports zero steps for every sample and
 * ignores its constructor flags.
 */
package cn.evvinix.run.utils;

public class NullPedometer implements PedometerUtil.StepCalculator {
    public NullPedometer(boolean recordSteps, boolean recordSensors) {

    }


    @Override
    public int input(double x, double y, double z, double gravityX, double gravityY, double gravityZ) {
        return 0;
    }

}
