/*
 * Message asking for an activity operation; the constructor tags it ACTIVITY_OPTION and stores the
 * given option code, which nothing here checks against the four OPTION_TYPE constants.
 */
package cn.evvinix.run.gear.message;

public class ActivityOptionMsg extends GearMessage {
    public static final int OPTION_TYPE_START = 0;
    public static final int OPTION_TYPE_PAUSE = 1;
    public static final int OPTION_TYPE_RESUME = 2;
    public static final int OPTION_TYPE_FINISH = 3;

    public int option;

    public ActivityOptionMsg(int option) {
        this.type = GearMessageType.ACTIVITY_OPTION;
        this.option = option;
    }

    public void setOption(int option) {
        this.option = option;
    }
}
