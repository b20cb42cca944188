/*
 * Receives EnterFrameRunner attach, per-frame tick and detach calls.
 */
package cn.evvinix.run.animation;

public interface EnterFrameListener {
	public void tick(long timeStamp);

	public void onAttach(EnterFrameRunner runner);

	public void onDetach(EnterFrameRunner runner);
}
