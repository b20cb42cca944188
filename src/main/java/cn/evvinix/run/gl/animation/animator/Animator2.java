/*
 * Common contract for animators: start one on a target, then call update() once per frame until
 * isRunning() turns false.
 */
package cn.evvinix.run.gl.animation.animator;

public interface Animator2 {
	
	interface AnimatorListener{
		/*
		 * 动画完成事件
		 */
		void onFinished(Animator2 animator,AnimationTarget target);
		
	}
	
	void setListener(Animator2.AnimatorListener listener);
	
	void start(AnimationTarget target);
	
	void start(AnimationTarget target,boolean autoFinish);
	
	void update();
	
	boolean isRunning();
	
	long getDuration();
	
	void detach();
	
}
