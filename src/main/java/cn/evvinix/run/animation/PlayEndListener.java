/*
 * Called when an AnimationPlayer's current play stops.
 */
package cn.evvinix.run.animation;

public interface PlayEndListener {
	public void onPlayEnd(AnimationPlayer animation);
}
