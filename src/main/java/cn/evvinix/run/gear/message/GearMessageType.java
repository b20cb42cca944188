/*
 * Integer codes for Gear message kinds, numbered 0 through 6; the private constructor prevents
 * instances, so the class only holds these constants.
 */
package cn.evvinix.run.gear.message;

/**
 * gear消息类型
 */
public class GearMessageType {

    /**
     * 活动操作
     */
    public static final int ACTIVITY_OPTION = 0;

    /**
     * 摘要数据
     */
    public static final int ACTIVITY_SUMMARY_DATA = 1;

    /**
     * 当前行为的运动数据
     */
    public static final int RUNNING_DATA = 2;

    /**
     * 表情消息
     */
    public static final int EMOTION_MSG = 3;

    public static final int HEART_RATE_DATA = 4;

    /**
     * 操作结果
     */
    public static final int OPTION_RESULT = 5;

    public static final int RUN_STATE = 6;

    /**
     * 不允许实例化。
     */
    private GearMessageType() {
    }
}
