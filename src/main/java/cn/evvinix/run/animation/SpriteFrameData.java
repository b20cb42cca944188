package cn.evvinix.run.animation;

/**
 * One sprite frame of an animation file: its size, draw offset, its region in the texture atlas
 * (left/top corner, extent = width x height) and four anchor points (x, y) that frames use for
 * offsets, origin and depth. Read as 14 ints: width, height, offsetX, offsetY, regionX, regionY,
 * point0X, point0Y, point1X, point1Y, point2X, point2Y, point3X, point3Y. Regions are stored
 * unrotated.
 */
public class SpriteFrameData {
    public final int width;
    public final int height;
    public final int offsetX;
    public final int offsetY;
    public final float regionLeft;
    public final float regionTop;
    public final float regionRight;
    public final float regionBottom;
    public final int point0X;
    public final int point0Y;
    public final int point1X;
    public final int point1Y;
    public final int point2X;
    public final int point2Y;
    public final int point3X;
    public final int point3Y;
    public final boolean rotated = false;

    public SpriteFrameData(int width, int height, int offsetX, int offsetY, int regionX, int regionY,
                           int point0X, int point0Y, int point1X, int point1Y,
                           int point2X, int point2Y, int point3X, int point3Y) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.regionLeft = regionX;
        this.regionTop = regionY;
        this.regionRight = regionX + width;
        this.regionBottom = regionY + height;
        this.point0X = point0X;
        this.point0Y = point0Y;
        this.point1X = point1X;
        this.point1Y = point1Y;
        this.point2X = point2X;
        this.point2Y = point2Y;
        this.point3X = point3X;
        this.point3Y = point3Y;
    }
}
