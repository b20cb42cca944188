/*
 * Immutable set of four blend factors, source and destination for colour and then for alpha, which
 * DepthBuffer passes to glBlendFuncSeparate in that order.
 */
package cn.evvinix.run.gl;

public class BlendMode {
	public static final BlendMode NORMAL = new BlendMode(770, 771, 1, 771);
	public static final BlendMode PREMULTIPLIED_ALPHA = new BlendMode(1, 771, 1, 771);
	public final int srcRgb;
	public final int dstRgb;
	public final int srcAlpha;
	public final int dstAlpha;

	public BlendMode(final int srcRgb, final int dstRgb, final int srcAlpha, final int dstAlpha) {
		this.srcRgb = srcRgb;
		this.dstRgb = dstRgb;
		this.srcAlpha = srcAlpha;
		this.dstAlpha = dstAlpha;
	}
}
