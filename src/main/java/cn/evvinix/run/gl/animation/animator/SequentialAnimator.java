/*
 * Plays child animators one after another on a shared target, and its duration is the sum of
 * theirs. Each child is started with autoFinish false, so it neither commits nor notifies. This
 * animator does both once all children have stopped.
 */
package cn.evvinix.run.gl.animation.animator;

/**把动画顺次连接起来依次播放
 */
public class SequentialAnimator implements Animator2{
	
	private Animator2[] animators = null;
	private AnimationTarget target = null;
	private int index = 0;
	private boolean running = false;
	private boolean autoFinish = true;
	
	private long duration = 0;
	private Animator2.AnimatorListener listener = null;
	
	public SequentialAnimator(Animator2... anis){
		if (anis == null) {
			throw new NullPointerException("animators can't be null");
		}
		animators = anis;
		for (Animator2 ani : animators) {
			duration +=	ani.getDuration();
		}
	}
	
	@Override
	public void setListener(
			Animator2.AnimatorListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void start(AnimationTarget target){
		start(target, true);
	}
	
	@Override
	public void start(AnimationTarget target,boolean autoFinish){
		this.target = target;
		this.autoFinish = autoFinish;
		running = true;
		index = 0;
	}
	
	@Override
	public void update() {
		if (target==null || animators == null) return;
		// One update() steps only the current child; when that child stops, the next one begins on
		// the following call.
		if (running && index < animators.length) {
			Animator2 ani = animators[index];
			if (!ani.isRunning()) {
				ani.start(target,false);
			}
			ani.update();
			if (!ani.isRunning()) {
				index ++;
			}
		} else {
			// Reached once index passes the last child, or on the first update for an empty array.
			running = false;
			AnimationTarget tmpTarget= target;
			if (autoFinish) {
				target.commit();
			}
			if (listener != null) {
				listener.onFinished(this, tmpTarget);
			}
		}
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}
	
	@Override
	public long getDuration() {
		return duration;
	}
	
	@Override
	public void detach() {
		target = null;
	}
	
}
