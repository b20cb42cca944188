/*
 * Receives x and y positions from animators and reports when it is done.
 */
package cn.evvinix.run.gl.animation.animator;

public interface AnimationTarget {
	
	void setX(float value); 
	
	void setY(float value); 
	
	/*
	 * 如果完成一个动画时，需要和Opengl线程同步，就需要commit
	 */
	void commit();
	
	boolean isFinished();
}
