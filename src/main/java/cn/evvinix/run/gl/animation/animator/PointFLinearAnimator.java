/*
 * Holds a target at one fixed PointF for a given duration, because the start and end values are
 * the same point.
 */
package cn.evvinix.run.gl.animation.animator;

import android.graphics.PointF;
import android.view.animation.LinearInterpolator;

//固定点动画
public class PointFLinearAnimator extends AbstractAnimator<PointF>{

	public PointFLinearAnimator(PointF target, int durition) {
		
		super(new PointFEvaluator(), new LinearInterpolator(), 
				target, target, durition);
	}
	
	@Override
	protected void applyValue(PointF value, AnimationTarget target) {
		target.setX(value.x);
		target.setY(value.y);
	}

}
