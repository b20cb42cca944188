package cn.evvinix.run.app.record.model;

/**
 * One bar of the splits chart: a kilometre's pace in seconds with its fill and border colours.
 */
public class RunSegment {

    private long paceSeconds;
    private int color;
    private int borderColor;

    public RunSegment(long paceSeconds, int color, int borderColor) {
        this.paceSeconds = paceSeconds;
        this.color = color;
        this.borderColor = borderColor;
    }

    public long getPaceSeconds() {
        return paceSeconds;
    }

    public int getColor() {
        return color;
    }

    public int getBorderColor() {
        return borderColor;
    }
}
