/*
 * Classifies an activity as cycling or not from its duration, distance and step count, and returns
 * 2 for cycling and 0 otherwise. check2 logs its inputs and hands off to isBike2, which derives
 * speed and cadence and applies thresholds that depend on whether sensor data arrives while the
 * screen is off.
 */
package cn.evvinix.run.app.run.biz;

import cn.evvinix.run.utils.LogUtil2;

/**
 * <p>
 * used to check activity type
 */
public class ActivityTypeCheck {
    /**
     * 判断骑车记录
     */
    public static int check2(int timeCost, float distance, int step,
            boolean canGetSensorDataWhenScreenOff) {
        LogUtil2.debug("ActivityTypeCheckBiz",
                "check() called with: duration = [" + timeCost + "], distance = [" + distance
                        + "], steps = [" + step + "]");
        return isBike2(timeCost, distance, step, canGetSensorDataWhenScreenOff)
                ? 2
                : 0;
    }

    private static boolean isBike2(int timeCost, float distance, int step,
            boolean canGetSensorDataWhenScreenOff) {
        boolean isBike = false;
        float speed = distance / timeCost;

        // Integer cadence, truncated. For example, 300 steps in 120 s gives 60*300/120 = 150 per
        // minute. timeCost must be nonzero, because this integer division throws otherwise.
        int stepPerMin = 60 * step / timeCost;
        float stepLength = distance / step;
        LogUtil2.debug("ActivityTypeCheckBiz",
                "stepPerMin = " + stepPerMin + " stepLength = " + stepLength + " speed = " + speed +
                        " canGetSensorDataWhenScreenOff = " + canGetSensorDataWhenScreenOff);
        // With screen-off sensor data, only a cadence outside 100–240 combined with speed above
        // 2.5 counts as cycling. Without that data, speed alone decides, with a higher bar of 7.
        if (canGetSensorDataWhenScreenOff) {
            if (stepPerMin < 100 || stepPerMin > 240) {
                // 如果步频过高，或者过低，且速度较快，则为骑车
                // TODO 关于步频一直很低的情况，会被识别为骑车
                isBike = speed > 2.5;
            }
        } else {
            isBike = speed > 7.0f;
        }

        LogUtil2.debug("ActivityTypeCheckBiz", "isBike() returned: " + isBike);
        return isBike;
    }

}
