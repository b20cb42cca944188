/*
 * Holds one frame of a track as a node in a circular doubly linked list. Its geometry is copied
 * from a shared SpriteFrameData and negated on the horizontal axis when the track is mirrored.
 * computeOffsets derives the draw bounds, computeUVs turns the source region into four normalized
 * texture corners once the texture size is known, and applyTo pushes those corners to a sprite
 * renderer.
 */
package cn.evvinix.run.animation;

import cn.evvinix.run.gl.SpriteBase;

public class AnimationFrame {
	public AnimationFrame prev;
	public AnimationFrame next;
	public AnimationTrack track;
	public SpriteFrameData sourceFrame;
	public float texU0;
	public float texV0;
	public float texU1;
	public float texV1;
	public float texU2;
	public float texV2;
	public float texU3;
	public float texV3;
	public int sourceX;
	public int sourceY;
	public int drawOffsetX;
	public int sourceWidth;
	public int slot;
	public int offsetX;
	public int offsetY;
	public int offsetZ;
	public int width;
	public int originX;
	public int originY;
	public int originZ;
	public int depth;
	public int frameIndex;

	public AnimationFrame(AnimationTrack track, SpriteFrameData sourceFrame, int frameIndex, int slot) {
		this.track = track;
		this.sourceFrame = sourceFrame;
		this.slot = slot;
		this.offsetX = track.mirrored ? -sourceFrame.point0X : sourceFrame.point0X;
		this.offsetY = sourceFrame.point0Y;
		this.offsetZ = track.mirrored ? -sourceFrame.point1X : sourceFrame.point1X;
		this.width = sourceFrame.point1Y;
		this.originX = track.mirrored ? -sourceFrame.point2X : sourceFrame.point2X;
		this.originY = sourceFrame.point2Y;
		this.originZ = track.mirrored ? -sourceFrame.point3X : sourceFrame.point3X;
		this.depth = sourceFrame.point3Y;
		// AnimationPlayer uses frameIndex as this frame's duration, scheduling the next step
		// frameIndex ms later, and AnimationTrack sums it into totalWidth.
		this.frameIndex = frameIndex + 0;
	}

	public void computeOffsets() {
		this.sourceX = sourceFrame.offsetY;
		this.sourceY = sourceFrame.width;
		this.sourceWidth = sourceFrame.height;
		if (track.mirrored) {
			// A mirrored frame's x offset is flipped across its extent: with sourceY 40 and
			// offsetX 5, drawOffsetX becomes -45.
			drawOffsetX = -sourceY - sourceFrame.offsetX;
		} else {
			drawOffsetX = sourceFrame.offsetX;
		}
	}

	/**
	 * Divides region pixels by texture size to get 0..1 coordinates, e.g. regionLeft 64 on a
	 * 256-wide texture gives 0.25; mirroring swaps which corners take left and right, and rotated
	 * changes which corner pairs share coordinates.
	 */
	public void computeUVs(float textureWidth, float textureHeight) {
		if (track.mirrored) {
			texU3 = sourceFrame.regionLeft / textureWidth;
			texV3 = sourceFrame.regionTop / textureHeight;
			texU1 = sourceFrame.regionRight / textureWidth;
			texV1 = sourceFrame.regionBottom / textureHeight;
			if (sourceFrame.rotated) {
				texU2 = texU1;
				texV2 = texV3;
				texU0 = texU3;
				texV0 = texV1;
			} else {
				texU0 = texU1;
				texV0 = texV3;
				texU2 = texU3;
				texV2 = texV1;
			}
		} else {
			texU0 = sourceFrame.regionLeft / textureWidth;
			texV0 = sourceFrame.regionTop / textureHeight;
			texU2 = sourceFrame.regionRight / textureWidth;
			texV2 = sourceFrame.regionBottom / textureHeight;
			if (sourceFrame.rotated) {
				texU1 = texU2;
				texV1 = texV0;
				texU3 = texU0;
				texV3 = texV2;
			} else {
				texU1 = texU0;
				texV1 = texV2;
				texU3 = texU2;
				texV3 = texV0;
			}
		}
	}

	public void applyTo(SpriteBase renderer) {
		renderer.setVertices(texU0, texV0, texU1, texV1, texU2, texV2, texU3, texV3);
	}
}
