/*
 * Wraps an integer device kind: 0 means not set, 1 and 2 are the two recognised kinds, and -1
 * means unsupported.
 */
package cn.evvinix.run.heartrate.model;

public class DeviceType {

    public DeviceType(int t) {
        type = t;
    }

    public int getType() {
        return type;
    }

    private int type;

    public static int TYPE_UNKNOWN=0;       // 未设定
    public static int TYPE_MINDRAY=1;        // 迈瑞设备
    public static int TYPE_STANDARD=2;       // 标准设备
    public static int TYPE_UNSUPPORTED=-1;   // 不支持的设备
}
