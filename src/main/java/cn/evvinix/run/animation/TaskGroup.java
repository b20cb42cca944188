/*
 * Holds a list of AnimationTrack items together with an int priority set at construction.
 */
package cn.evvinix.run.animation;

import java.util.LinkedList;
import java.util.List;

public class TaskGroup {
	
	public List<AnimationTrack> items = new LinkedList<AnimationTrack>();

	public int priority;
	
	public TaskGroup(int priority) {
		this.priority = priority;
	}
	
}
