/*
 * Drives a value of type T from a start to an end over a duration, one step per update() call, and
 * hands each value to the subclass's applyValue. start() records the wall-clock start time and the
 * target. update() turns elapsed milliseconds into a fraction, passes it through the interpolator
 * and then the evaluator, and stops once the duration has passed. With autoFinish the target is
 * committed and the listener notified at the end; without it, the animator only clears its running
 * flag.
 */
package cn.evvinix.run.gl.animation.animator;

import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;

public abstract class AbstractAnimator<T> implements Animator2 {
	
    private Animator2.AnimatorListener listener;
    private AnimationTarget target;
    private long startTime;
    
    private TypeEvaluator<T> evaluator;
    private TimeInterpolator interpolator;
    
    private T startValue;
    private T endValue;
    
    private long duration;
    
    private boolean autoFinish = true;
    private boolean running;

    
    /*
     * 由子类实现具体动画
     */
    protected abstract void applyValue(T value, AnimationTarget target);
    
    public AbstractAnimator(
    		TypeEvaluator<T> evaluator,TimeInterpolator interpolator,
    		T start,T end,long duration){
    	if (evaluator==null
    			||interpolator==null
    			||start ==null
    			||end==null){
    		throw new NullPointerException("argument can't be null");
    	}
    	this.evaluator = evaluator;
    	this.interpolator = interpolator;
    	this.startValue = start;
    	this.endValue = end;
    	// Negative durations are clamped to 0, so the zero-duration branches in update() cover
    	// them.
    	this.duration = duration < 0 ? 0 : duration;
    }
    
    @Override
    public void update() {
        // Without autoFinish, a null target does not block the step.
        boolean available = autoFinish?target!=null:true;
        if (!running || !available) {return;}
        if (interpolator == null || evaluator == null ) {return;};

        long now = System.currentTimeMillis()-startTime;
        //如果动画还没有完成
        if (now <= duration) {
            // E.g. a duration of 400 with 100 ms elapsed gives p = 0.25.
            float p = (float)now/(float)duration;
            if (p>1.0f) p=1.0f;
            //使用插值器获取每一个跃点的值
            float value = interpolator.getInterpolation(p);
            /*
             * 传递给设置时间的参数, value的范围是从 0 - 1
             * 但可以超出这个值, 比如使用了回弹的动画
             * 如果这个值超出了 0 到 1, 还是可以计算出相应的位置 
             */
            applyValue(evaluator.evaluate(value, startValue, endValue), target);
        } else if (now != 0 && duration == 0) {
        	// With a zero duration only the start value is applied, and completion waits on
        	// target.isFinished().
        	applyValue(startValue, target);
        }
        
        /* 判断动画停止的条件：到达停止时间 或者 目标已经完成了 */
        boolean finish = (duration>0 && now >= duration) ||
                            (duration<=0 && target.isFinished());       
        // Without autoFinish there is no commit and no listener call; SequentialAnimator watches
        // isRunning() instead.
        if(finish){
            AnimationTarget temp = this.target;
            if(autoFinish){
            	temp.commit();
            }
            running = false;
            if (listener != null && autoFinish) listener.onFinished(this, temp);
        }
    }
    
    
    
    @Override
    public void setListener(Animator2.AnimatorListener l){
    	listener = l;
    }
    
    @Override
    public final void start(AnimationTarget target){
    	start(target,true);
    }
    
    @Override
    public final void start(AnimationTarget target,boolean autoFinish){
		startTime = System.currentTimeMillis();
		this.autoFinish = autoFinish;
		running = true;
		this.target = target;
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
