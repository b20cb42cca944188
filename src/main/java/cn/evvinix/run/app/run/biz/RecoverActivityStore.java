/*
 * Persists, through PreferenceUtil, a small record of an activity in progress so it can be
 * restored after the app exits unexpectedly. saveRecoverInfo writes a remaining ID, three offsets,
 * a distance and a user value taken from MyApplication.getSyncedAtUnused(). saveTrainingInfo2
 * writes the program and exercise IDs separately. loadRecoverInfo reads every key back into one
 * RecoverActivityInfo, and isRunningOrNeedRecover2 decides from two of those keys whether there is
 * anything to recover. deleteRecoverInfo clears the record.
 */
package cn.evvinix.run.app.run.biz;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

/**
 * <p> 可恢复活动配置
 * 保存如果APP闪退，可恢复的运动数据相关的配置
 * <p/>
 * 相关的静态方法
 */
public class RecoverActivityStore {

    /**
     * Plain value holder built only by loadRecoverInfo; the field initializers are always replaced
     * by constructor arguments, so the effective defaults are the ones passed in loadRecoverInfo.
     */
    public static class RecoverActivityInfo {

        public long remainingID = -1;
        public int wpOffset = 0;
        public int spOffset = 0;
        public int hrOffset = 0;
        public String programId = "";
        public long exerciseId = -1;
        public float distance = 0;
        public long userId;

        public RecoverActivityInfo(long remainingID, int wpOffset, int spOffset, int
                hrOffset, String programId, long exerciseId, float distance, long userId) {
            this.remainingID = remainingID;
            this.wpOffset = wpOffset;
            this.spOffset = spOffset;
            this.hrOffset = hrOffset;
            this.programId = programId;
            this.exerciseId = exerciseId;
            this.distance = distance;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "RecoverActivityInfo{" +
                    "remainingID = " + remainingID +
                    ", wpOffset = " + wpOffset +
                    ", spOffset = " + spOffset +
                    ", hrOffset = " + hrOffset +
                    ", programId = " + programId +
                    ", exerciseId = " + exerciseId +
                    ", distance = " + distance +
                    ", userId = " + userId;
        }

    }

    /**
     * Each key falls back to a value meaning "nothing saved": -1 for both IDs, 0 for the offsets
     * and distance, and an empty program ID. The result is therefore never null, even when no
     * activity was ever saved.
     */
    public static RecoverActivityInfo loadRecoverInfo() {
        long remainingID = PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_REMAINING_ID", -1);
        int wpOffset = PreferenceUtil.getInt("RECOVER_ACTIVITY_INFO_WP_OFFSET", 0);
        int spOffset = PreferenceUtil.getInt("RECOVER_ACTIVITY_INFO_SP_OFFSET", 0);
        int hrOffset = PreferenceUtil.getInt("RECOVER_ACTIVITY_INFO_HR_OFFSET", 0);
        String programId = PreferenceUtil.getString("RECOVER_ACTIVITY_INFO_PROGRAM_ID", "");
        long exerciseId = PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_EXERCISE_ID", -1);
        float distance = PreferenceUtil.getFloat("RECOVER_ACTIVITY_INFO_DISTANCE", 0f);
        // Unlike the other reads, this uses the overload without an explicit default, so an absent
        // key yields whatever PreferenceUtil itself returns.
        long userId = PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_USER_ID");
        RecoverActivityInfo info = new RecoverActivityInfo(remainingID, wpOffset, spOffset, hrOffset, programId, exerciseId, distance, userId);
        LogUtil2.debug("RunningOrToRecoverActiv", info.toString());
        return info;
    }


    /**
     * The program and exercise IDs are not touched here, so they keep whatever saveTrainingInfo2
     * last stored; the two writes can happen in either order.
     */
    public static void saveRecoverInfo(long remainingID, int wpOffset, int spOffset, int hrOffset, float
            distance) {
        LogUtil2.debug("RunningOrToRecoverActiv", "save() called with: " + "remainingID = [" + remainingID + "], wpOffset = [" + wpOffset + "], spOffset = [" + spOffset + "], hrOffset = [" + hrOffset + "], distance = [" + distance + "]");
        PreferenceUtil.putLong("RECOVER_ACTIVITY_INFO_REMAINING_ID", remainingID);
        PreferenceUtil.putInt("RECOVER_ACTIVITY_INFO_WP_OFFSET", wpOffset);
        PreferenceUtil.putInt("RECOVER_ACTIVITY_INFO_SP_OFFSET", spOffset);
        PreferenceUtil.putInt("RECOVER_ACTIVITY_INFO_HR_OFFSET", hrOffset);
        PreferenceUtil.putFloat("RECOVER_ACTIVITY_INFO_DISTANCE", distance);
        // The user key is stamped at save time from the same call that isRunningOrNeedRecover2
        // compares against later.
        PreferenceUtil.putLong("RECOVER_ACTIVITY_INFO_USER_ID", MyApplication.getSyncedAtUnused());
    }


    public static void saveTrainingInfo2(String programId, long exerciseId) {
        LogUtil2.debug("RunningOrToRecoverActiv", "saveTrainingInfo() called with: " + "programId = [" + programId + "], exerciseId = [" + exerciseId + "]");

        PreferenceUtil.putString("RECOVER_ACTIVITY_INFO_PROGRAM_ID", programId);
        PreferenceUtil.putLong("RECOVER_ACTIVITY_INFO_EXERCISE_ID", exerciseId);
    }

    /**
     * After this, loadRecoverInfo returns the defaults and the remaining ID reads -1. The user key
     * is not among the removed keys, but isRunningOrNeedRecover2 already returns false once the
     * remaining ID is gone.
     */
    public static void deleteRecoverInfo() {
        LogUtil2.debug("RunningOrToRecoverActiv", "delete() called with: " + "");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_REMAINING_ID");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_WP_OFFSET");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_SP_OFFSET");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_HR_OFFSET");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_PROGRAM_ID");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_EXERCISE_ID");
        PreferenceUtil.removeKey("RECOVER_ACTIVITY_INFO_DISTANCE");
    }

    /**
     * Reads the single key with the same default as loadRecoverInfo, without building the whole
     * record.
     */
    public static float getRecoverDistance() {
        return PreferenceUtil.getFloat("RECOVER_ACTIVITY_INFO_DISTANCE", 0f);
    }

    public static long getRemainingId() {
        return PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_REMAINING_ID", -1);
    }

    public static long getExerciseId() {
        return PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_EXERCISE_ID", -1);
    }

    /**
     * Recovery is reported only when a remaining ID was saved and the stored user value equals the
     * current one. For example, if 42 was saved with user value 7 and the call now returns 8, the
     * result is false.
     */
    public static boolean isRunningOrNeedRecover2() {

        long remainId = PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_REMAINING_ID", -1);
        long userId = PreferenceUtil.getLong("RECOVER_ACTIVITY_INFO_USER_ID");
        LogUtil2.debug("RunningOrToRecoverActiv", "isRunningOrNeedRecover() returned: " + "remainId = " + remainId + " userId = " + userId);
        return remainId != -1 && userId == MyApplication.getSyncedAtUnused();
    }
}
