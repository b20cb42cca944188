/*
 * Animates a point between two PointF values, writing each evaluated point to the target's x and
 * y.
 */
package cn.evvinix.run.gl.animation.animator;

import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class PointFAnimator extends AbstractAnimator<PointF>{

	
	public PointFAnimator(TypeEvaluator<PointF> evaluator,
			TimeInterpolator interpolator, PointF start, PointF end,
			long durition) {
		super(evaluator, interpolator, start, end, durition);
	}
	
	@Override
	protected void applyValue(PointF value, AnimationTarget target) {
		target.setX(value.x);
		target.setY(value.y);
	}
     
}
