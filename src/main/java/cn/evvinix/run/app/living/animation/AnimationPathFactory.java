/*
 * Builds horizontal movement animations for a point that stays on row zeroY, picking one by an
 * integer rule in createAnimation. One lazily created instance holds a single decelerate,
 * accelerate and linear interpolator and one PointFEvaluator, and every animator it builds shares
 * them. Off-screen positions sit 150 beyond either edge (-150 or viewWidth + 150) and the centre
 * is viewWidth / 2 in integer division. Moves take 3000 or 6000, while the two stay builders use
 * the caller's duration instead.
 */
package cn.evvinix.run.app.living.animation;

import android.graphics.PointF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import cn.evvinix.run.gl.animation.animator.Animator2;
import cn.evvinix.run.gl.animation.animator.PointFAnimator;
import cn.evvinix.run.gl.animation.animator.PointFEvaluator;
import cn.evvinix.run.gl.animation.animator.PointFLinearAnimator;
import cn.evvinix.run.gl.animation.animator.SequentialAnimator;

/**
 * 功能描述:创建动画
 */
public class AnimationPathFactory {

    private DecelerateInterpolator decelerateInterpolator;
    private AccelerateInterpolator accelerateInterpolator;
    private LinearInterpolator linearInterpolator;
    private PointFEvaluator evaluator;

    private static AnimationPathFactory instance = null;

    /**
     * The first call creates the instance and fills its four helpers; every later call returns
     * that same object, so animators from different calls share one set of interpolators and
     * evaluator.
     */
    public static AnimationPathFactory getInstance() {
        if (instance == null) {
            instance = new AnimationPathFactory();
            instance.decelerateInterpolator = new DecelerateInterpolator();
            instance.accelerateInterpolator = new AccelerateInterpolator();
            instance.linearInterpolator = new LinearInterpolator();
            instance.evaluator = new PointFEvaluator();
        }

        return instance;
    }

    private AnimationPathFactory() {

    }


    /**
     * Linear move from right off-screen to centre in 3000; with viewWidth 1081 it runs from 1231
     * to 540, since 1081 / 2 truncates.
     */
    private Animator2 moveRightToCenter(int viewWidth, int zeroY) {
        return new PointFAnimator(evaluator, linearInterpolator, new PointF(viewWidth + 150, zeroY),new PointF(viewWidth / 2, zeroY), 3 * 1000);
    }

    /**
     * Built from one point and a duration only, unlike the two-point PointFAnimator moves, and the
     * only builders that use the caller's duration.
     */
    private Animator2 stayAtCenter(int viewWidth, int zeroY, int duration){
        return new PointFLinearAnimator(new PointF(viewWidth / 2, zeroY), duration);
    }

    /**
     * Crosses the whole width, 150 past each edge, in 6000, twice the time of a half-width move,
     * so the speed stays about the same.
     */
    private Animator2 moveRightToLeftEdge(int viewWidth, int zeroY) {
        return new PointFAnimator(evaluator, linearInterpolator, new PointF(viewWidth + 150,zeroY), new PointF(-150, zeroY), 2 * 3 * 1000);
    }

    /**
     * Same construction as stayAtCenter; createAnimation uses it for rule 7 and for any unknown
     * rule.
     */
    private Animator2 stayAtCenter2(int viewWidth, int zeroY, int duration){
        return new PointFLinearAnimator(new PointF(viewWidth / 2, zeroY), duration);
    }

    /**
     * Decelerates in from the right to 30 right of centre, then accelerates back out;
     * SequentialAnimator chains the two 3000 legs. With viewWidth 1000 the path is 1150 to 530 and
     * back to 1150.
     */
    private Animator2 turnBackFromRight(int viewWidth, int zeroY) {
        PointFAnimator animator1 = new PointFAnimator(evaluator, decelerateInterpolator, new PointF(viewWidth + 150,zeroY), new PointF(viewWidth / 2 + 30, zeroY), 3 * 1000);
        PointFAnimator animator2 = new PointFAnimator(evaluator, accelerateInterpolator, new PointF(viewWidth / 2 + 30, zeroY), new PointF(viewWidth + 150, zeroY), 3 * 1000);
        return new SequentialAnimator(animator1, animator2);
    }

    /**
     * Mirror of moveRightToCenter: linear from -150 to viewWidth / 2 in 3000.
     */
    private Animator2 moveLeftToCenter(int viewWidth, int zeroY) {
        return new PointFAnimator(evaluator, linearInterpolator, new PointF(-150, zeroY), new PointF(viewWidth / 2, zeroY), 3 * 1000);
    }

    private Animator2 moveLeftToRight(int viewWidth, int zeroY) {
        return new PointFAnimator(evaluator, linearInterpolator, new PointF(-150, zeroY), new PointF(viewWidth + 150, zeroY), 2 * 3 * 1000);
    }

    /**
     * Mirror of turnBackFromRight: in from -150 to 30 left of centre, then back out to -150;
     * viewWidth 1000 gives -150, 470, -150.
     */
    private Animator2 turnBackFromLeft(int viewWidth, int zeroY) {
        PointFAnimator animator1 = new PointFAnimator(evaluator, decelerateInterpolator, new PointF(-150, zeroY), new PointF(viewWidth / 2 - 30, zeroY), 3 * 1000);
        PointFAnimator animator2 = new PointFAnimator(evaluator, accelerateInterpolator, new PointF(viewWidth / 2 - 30, zeroY), new PointF(-150, zeroY), 3 * 1000);
        return new SequentialAnimator(animator1, animator2);
    }

    /**
     * Rules 1 to 3 start off the left edge, 4 to 6 off the right edge, and 7 and 8 stay at centre;
     * duration only matters for rules 7, 8 and the fallback.
     */
    public Animator2 createAnimation(int animationRule, int viewWidth, int zeroY, int duration) {
        switch (animationRule) {
            case 1:
                return turnBackFromLeft(viewWidth, zeroY);
            case 2:
                return moveLeftToRight(viewWidth, zeroY);
            case 3:
                return moveLeftToCenter(viewWidth, zeroY);
            case 4:
                return turnBackFromRight(viewWidth, zeroY);
            case 5:
                return moveRightToLeftEdge(viewWidth, zeroY);
            case 6:
                return moveRightToCenter(viewWidth, zeroY);
            case 7:
                return stayAtCenter2(viewWidth, zeroY, duration);
            case 8:
                return stayAtCenter(viewWidth, zeroY, duration);
        }
        // Any other rule, such as 0 or a negative value, falls back to the centre stay with the
        // caller's duration instead of failing.
        return stayAtCenter2(viewWidth, zeroY, duration);

    }
}
