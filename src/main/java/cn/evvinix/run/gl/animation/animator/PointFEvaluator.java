/*
 * Interpolates linearly between two PointF values and returns the same cached PointF on every
 * call.
 */
package cn.evvinix.run.gl.animation.animator;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class PointFEvaluator implements TypeEvaluator {
	
	private PointF cachedResult = new PointF();

	/** 
	 * @param t 动画百分占比[0.0,1.0] 
	 * @return 当前坐标
	 */
	public PointF interpolate(float t, PointF startValue, PointF endValue) {
		// E.g. start (0,0), end (10,20) and t 0.25 give (2.5,5); callers must copy the result to
		// keep it past the next call.
		float x = startValue.x +((endValue.x - startValue.x)*t);
		float y = startValue.y +((endValue.y - startValue.y)*t);
	
		PointF pf;
		if (cachedResult != null) {
			pf = cachedResult;
			pf.set(x, y);
		}else{
			pf = new PointF(x, y);
		}
		return pf;
	}
	
	@Override
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		return interpolate(fraction, (PointF)startValue, (PointF)endValue);
	}

}
