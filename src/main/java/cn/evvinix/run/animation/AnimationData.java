/*
 * Parses an animation file from a byte buffer: first a count-prefixed table of sprite frame
 * records, then a count-prefixed list of tracks, each with a mirror flag and a group byte. Each
 * track registers itself by name and in its group while it is built, then reads its frame sequence
 * as indexes into the shared table. updateGroup later recomputes texture coordinates for one
 * group's tracks once that group's texture size is known.
 */
package cn.evvinix.run.animation;

import cn.evvinix.run.message.ByteBuffer2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AnimationData {
	public HashMap<String, Integer> trackIndexByName = new HashMap<String, Integer>();
	public List<AnimationTrack> tracks = new LinkedList<AnimationTrack>();
	public HashMap<Integer, TaskGroup> groups = new HashMap<Integer, TaskGroup>();
	public List<SpriteFrameData> frameData = null;
	public boolean ready = false;
	public String path;

	public AnimationData(String path, ByteBuffer2 data) throws UnsupportedEncodingException {
		this.path = path;
		int size = data.readInt();
        int frameDataCount = size;
		this.frameData = new ArrayList<SpriteFrameData>(frameDataCount);
		for (int i = 0; i < size; i++) {
			SpriteFrameData fd = new SpriteFrameData(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
					data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(),
					data.readInt(), data.readInt(), data.readInt(), data.readInt());
			frameData.add(fd);
		}
		size = data.readInt();
		for (int i = 0; i < size; i++) {
			boolean mirrored = data.readBoolean();
			// The group byte is read unsigned, so keys run 0..255, and tracks with the same byte
			// share one TaskGroup.
			int groupPriority = data.readByte() & 0xFF;
			if (groups.get(groupPriority) == null) {
				groups.put(groupPriority, new TaskGroup(groupPriority));
			}
			AnimationTrack track = new AnimationTrack(this, mirrored, groups.get(groupPriority), data.readString());
			track.readFrom(data, frameData);
		}
	}

	/**
	 * group must already be a key of groups, or the lookup yields null and the loop throws.
	 */
	public void updateGroup(int group, int textureWidth, int textureHeight) {
		for (AnimationTrack track : groups.get(group).items) {
			track.updateFrames(textureWidth, textureHeight);
		}
	}
}
