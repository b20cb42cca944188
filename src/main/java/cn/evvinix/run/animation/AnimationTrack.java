/*
 * Holds one named animation as a circular doubly linked list of frames read from the stream, plus
 * size extents and total duration gathered while reading. The constructor registers the track in
 * its data's name index, track list and group. updateFrames recomputes texture coordinates for
 * each frame once the group's texture size is known.
 */
package cn.evvinix.run.animation;

import cn.evvinix.run.message.ByteBuffer2;

import java.util.List;

public class AnimationTrack {
	public String name;
	public boolean mirrored;
	public int totalWidth;
	public int maxLeft;
	public AnimationFrame currentFrame;
	public TaskGroup group;
	public boolean enabled = true;
	public boolean compressed = false;

	public int maxHeight = 0;
	public int maxWidth = 0;
	public int maxHeightOffsetY = 0;
	public int maxWidthOffsetX = 0;

	private AnimationFrame pendingFrame;
	private boolean updating = false;
	private AnimationData data;

	public AnimationTrack(AnimationData data, boolean mirrored, TaskGroup group, String name) {
		this.data = data;
		this.mirrored = mirrored;
		this.group = group;
		this.name = name;
		// The stored index is the list size before adding, i.e. the track's position in tracks; a
		// repeated name maps to the later track.
		data.trackIndexByName.put(this.name, data.tracks.size());
		data.tracks.add(this);
		group.items.add(this);
	}

	public void updateFrames(int textureWidth, int textureHeight) {
		if (pendingFrame != null) {
			currentFrame = pendingFrame;
			pendingFrame = null;
		}
		if (updating) {
			return;
		}
		updating = true;
		AnimationFrame frame = currentFrame;
		while (frame != null) {
			frame.computeUVs(textureWidth, textureHeight);
			// The walk stops on coming back to currentFrame, so each node of the ring is visited
			// once.
			if (frame.next == currentFrame) {
				frame = null;
			} else {
				frame = frame.next;
			}
		}
	}

	public void readFrom(ByteBuffer2 stream, List<SpriteFrameData> frameDataList) {
		compressed = stream.readBoolean();
		int size = stream.readInt();
		maxLeft = 0;
		totalWidth = 0;
		AnimationFrame frame = null;
		int index = 0;
		while (index < size) {

			// Each record is an index into the shared frame table, then the frame's duration; the
			// loop counter becomes the frame's slot.
			AnimationFrame newFrame = new AnimationFrame(this, frameDataList.get(stream.readInt()), stream.readInt(), index);
			newFrame.computeOffsets();

			if (newFrame.sourceFrame.width > maxHeight) {
				maxHeight = newFrame.sourceFrame.width;
				maxHeightOffsetY = newFrame.sourceFrame.offsetX;
			}
			if (newFrame.sourceFrame.height > maxWidth) {
				maxWidth = newFrame.sourceFrame.height;
				maxWidthOffsetX = newFrame.sourceFrame.offsetY;
			}

			maxLeft = Math.max(maxLeft, -newFrame.sourceX);
			totalWidth += newFrame.frameIndex + 0;
			if (frame == null) {
				currentFrame = newFrame;
			} else {
				frame.next = newFrame;
				newFrame.prev = frame;
			}
			frame = newFrame;
			++index;
		}
		// Closes the ring, so a one-frame track links to itself; a track with no frames keeps
		// currentFrame null.
		if (frame != null) {
			frame.next = currentFrame;
			currentFrame.prev = frame;
		}
	}
}
