/*
 * GL view that draws a side-scrolling running scene: a full-screen background, the parallax layers
 * back, fore, an optional newer fore and road, each as two copies placed end to end, the runner,
 * an optional runner-state icon, and emotion animations that follow generated paths.
 * setResourcePaths builds the layer sprites and the runner. Once every layer texture is loaded,
 * onFrame moves each layer left by runnerSpeed times its own factor, wraps the copies, stacks the
 * road under the back layer and places the runner on the road. startTransition animates
 * zeroPoint.y between -transitionHeight and 0; PersonAnimation adds zeroPoint to every coordinate
 * it is given, so the runner and emotion animations move with the transition.
 */
package cn.evvinix.run.app.living.animation;

import android.animation.FloatEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import cn.evvinix.run.animation.PlayEndListener;
import cn.evvinix.run.animation.AnimationPlayer;
import cn.evvinix.run.gl.animation.animator.Animator2;
import cn.evvinix.run.gl.animation.animator.AnimationTarget;
import cn.evvinix.run.gl.GLView;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LiveResourceManager;

public class AnimationView extends GLView implements Animator2.AnimatorListener, PlayEndListener {

    /**
     * Shared origin offset, read by PersonAnimation.setX/setY; only its y is changed here, by the
     * transition in onFrame.
     */
    private Point zeroPoint = new Point(0, 0);

    private int transitionHeight;

    /**
     * Transition length in milliseconds, the divisor of elapsed time in onFrame.
     */
    private int transitionDuration = 300;
    /**
     * transitioning is the request made by startTransition, animating means the timer has started,
     * and reverseTransition selects the 0 to -transitionHeight direction.
     */
    private boolean transitioning = false;
    private boolean reverseTransition = false;
    private boolean animating = false;

    private long transitionStartTime;

    private int viewWidth, viewHeight;
    /**
     * Top of the back layer. It starts at viewHeight, below the screen, and after the first ready
     * frame becomes viewHeight - backHeight - roadHeight.
     */
    private int baseY;

    private int backHeight;
    private int roadHeight;

    private TimeInterpolator interpolator;
    private FloatEvaluator evaluator;

    private ZeroOffsetAnimation sceneSprite;
    private ZeroOffsetAnimation backSpriteA, backSpriteB, roadSpriteA, roadSpriteB, foreSpriteA, foreSpriteB, newForeSpriteA, newForeSpriteB;

    private PersonAnimation personAnimation;

    private ZeroOffsetAnimation runnerStateSprite;

    private boolean resourcesReady = false;

    private float runnerSpeed = 0.0f;

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Sizes come from the screen, converted from dp to px, not from this view's layout size.
        Point point = DisplayUtils.getScreenSizeDp(getContext());
        viewWidth = DisplayUtils.dpToPx(getContext(), point.x);
        viewHeight = DisplayUtils.dpToPx(getContext(), point.y);
        baseY = viewHeight;

        LiveResourceManager manager = LiveResourceManager.getInstance();
        String shaderBgPath = manager.getShaderBgPath();
        sceneSprite = new ZeroOffsetAnimation(shaderBgPath, this);
        // -1 is the lowest priority set in this class, so the background stays under the layers,
        // the runner (3) and the state icon (4).
        sceneSprite.setPriority(-1);
        sceneSprite.setBounds(0, 0, viewWidth, viewHeight);
        addSprite(sceneSprite);


        // Fixes the drawing surface to the screen size computed above.
        getHolder().setFixedSize(viewWidth, viewHeight);

        interpolator = new DecelerateInterpolator();
        evaluator = new FloatEvaluator();
    }

    /**
     * Only this check tests the fields for null; isAllReady evaluates it before the fore and road
     * checks.
     */
    private boolean isBackReady() {
        return (backSpriteA != null && backSpriteB != null && backSpriteA.isAttached()
                && backSpriteB.isAttached() && backSpriteA.getTexture() != null
                && backSpriteB.getTexture() != null);
    }

    private boolean isForeReady() {
        return (foreSpriteA.isAttached() && foreSpriteB.isAttached()
                && foreSpriteA.getTexture() != null && foreSpriteB.getTexture() != null);
    }

    private boolean isRoadReady() {
        return (roadSpriteA.isAttached() && roadSpriteB.isAttached()
                && roadSpriteA.getTexture() != null && roadSpriteB.getTexture() != null);
    }

    private boolean isAllReady() {
        return isBackReady() && isForeReady() && isRoadReady();
    }

    /**
     * Swapping keeps A as the copy that is further left, which is the copy onFrame moves and tests
     * for wrapping.
     */
    private void swapBackSprites() {
        ZeroOffsetAnimation t = backSpriteA;
        backSpriteA = backSpriteB;
        backSpriteB = t;
    }

    private void swapForeSprites() {
        ZeroOffsetAnimation t = foreSpriteA;
        foreSpriteA = foreSpriteB;
        foreSpriteB = t;
    }

    private void swapNewForeSprites() {
        ZeroOffsetAnimation t = newForeSpriteA;
        newForeSpriteA = newForeSpriteB;
        newForeSpriteB = t;
    }

    private void swapRoadSprites() {
        ZeroOffsetAnimation t = roadSpriteA;
        roadSpriteA = roadSpriteB;
        roadSpriteB = t;
    }

    private void setBackPath(String backPath) {
        if (backSpriteA != null) {
            removeSprite(backSpriteA);
            backSpriteA = null;
        }
        if (backSpriteB != null) {
            removeSprite(backSpriteB);
            backSpriteB = null;
        }

        backSpriteA = new ZeroOffsetAnimation(backPath, this);
        backSpriteB = new ZeroOffsetAnimation(backPath, this);

        // Parks the copies off-screen until the first ready frame positions them.
        backSpriteA.setY(-1000f);
        backSpriteB.setY(-1000f);
        // Scale is half the scaled density; for example, a scaledDensity of 3 gives a scale of
        // 1.5.
        backSpriteA.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
        backSpriteB.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
        addSprite(backSpriteA);
        addSprite(backSpriteB);
    }

    private void setForePath(String backPath) {
        if (foreSpriteA != null) {
            removeSprite(foreSpriteA);
            foreSpriteA = null;
        }
        if (foreSpriteB != null) {
            removeSprite(foreSpriteB);
            foreSpriteB = null;
        }

        foreSpriteA = new ZeroOffsetAnimation(backPath, this);
        foreSpriteB = new ZeroOffsetAnimation(backPath, this);

        // Fore layers (1) draw above back and road, below the newer fore (2) and the runner (3).
        foreSpriteA.setPriority(1);
        foreSpriteB.setPriority(1);

        foreSpriteA.setY(-1000f);
        foreSpriteB.setY(-1000f);
        foreSpriteA.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
        foreSpriteB.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
        addSprite(foreSpriteA);
        addSprite(foreSpriteB);
    }

    private void setNewForePath(String newForePath) {
        if (newForeSpriteA != null) {
            removeSprite(newForeSpriteA);
            newForeSpriteA = null;
        }
        if (newForeSpriteB != null) {
            removeSprite(newForeSpriteB);
            newForeSpriteB = null;
        }

        // The newer fore layer is optional: with an empty path both fields stay null and onFrame
        // skips the layer.
        if (!TextUtils.isEmpty(newForePath)) {
            newForeSpriteA = new ZeroOffsetAnimation(newForePath, this);
            newForeSpriteB = new ZeroOffsetAnimation(newForePath, this);

            newForeSpriteA.setPriority(2);
            newForeSpriteB.setPriority(2);

            newForeSpriteA.setY(-1000f);
            newForeSpriteB.setY(-1000f);
            newForeSpriteA.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
            newForeSpriteB.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
            addSprite(newForeSpriteA);
            addSprite(newForeSpriteB);
        }
    }

    private void setPersonPath(String personPath) {
        if (personAnimation != null) {
            // The runner is registered as a command, not a sprite, so it is removed and added with
            // the command calls.
            removeCommand(personAnimation);
            personAnimation = null;
        }
        personAnimation = new PersonAnimation(this);
        personAnimation.loadFile(personPath);
        // This x is relative; PersonAnimation.setX adds zeroPoint.x.
        personAnimation.setX((float) (viewWidth / 2));
        personAnimation.setY(-1000f);
        personAnimation.setPriority(3);
        personAnimation.setSpeed(1 * getResources().getDisplayMetrics().scaledDensity / 2);
        addCommand(personAnimation);
    }

    private void setRoadPath(String roadPath) {
        if (roadSpriteA != null) {
            removeSprite(roadSpriteA);
            roadSpriteA = null;
        }
        if (roadSpriteB != null) {
            removeSprite(roadSpriteB);
            roadSpriteB = null;
        }
        roadSpriteA = new ZeroOffsetAnimation(roadPath, this);
        roadSpriteB = new ZeroOffsetAnimation(roadPath, this);
        roadSpriteA.setY(-1000f);
        roadSpriteB.setY(-1000f);
        roadSpriteA.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
        roadSpriteB.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
        addSprite(roadSpriteA);
        addSprite(roadSpriteB);
    }

    @Override
    public void onFrame() {
        // The timer starts on the first frame after startTransition, not when startTransition is
        // called.
        if (transitioning && !animating) {
            transitionStartTime = System.currentTimeMillis();
            animating = true;
        }
        if (animating) {
            float currentTime = System.currentTimeMillis() - transitionStartTime;
            // Elapsed time over duration gives the progress. With duration 300 and 150 ms elapsed,
            // the input is 0.5, and the default DecelerateInterpolator returns 1-(1-0.5)^2 = 0.75.
            // With transitionHeight 400 going forward, y = round(-400 + 0.75*400) = -100.
            float factor = interpolator.getInterpolation(currentTime / transitionDuration);
            if (reverseTransition) {
                zeroPoint.y = Math.round(evaluator.evaluate(factor, 0, -transitionHeight));
                // Reaching the target snaps y to it exactly and ends both flags.
                if (zeroPoint.y <= -transitionHeight) {
                    zeroPoint.y = -transitionHeight;
                    animating = false;
                    transitioning = false;
                }
            } else {
                zeroPoint.y = Math.round(evaluator.evaluate(factor, -transitionHeight, 0));
                if (zeroPoint.y >= 0) {
                    zeroPoint.y = 0;
                    animating = false;
                    transitioning = false;
                }
            }
            // Any y outside [-transitionHeight, 0] ends the transition with y snapped to 0.
            if (zeroPoint.y > 0 || zeroPoint.y < -transitionHeight) {
                zeroPoint.y = 0;
                animating = false;
                transitioning = false;
            }
        }

        // The background is pinned to the origin once its texture is loaded and attached.
        if (sceneSprite.getTexture() != null && !sceneSprite.getTexture().isUnloaded() && sceneSprite.isAttached()) {
            sceneSprite.setX(0f);
            sceneSprite.setY(0f);
        }

        // Nothing is laid out until every layer texture is loaded.
        if (isAllReady()) {
            backHeight = backSpriteA.getScaledHeight();
            // each layer is drawn twice side by side; once the first copy leaves the screen it wraps behind the second
            {
                float backSpriteAX = backSpriteA.getPosX();
                // The step factors are 0.1 for back, 0.3 for fore, 0.36 for the newer fore and 0.4
                // for road, so nearer layers scroll faster.
                backSpriteAX -= runnerSpeed * 0.1f;
                int backWidth = backSpriteA.getScaledWidth();
                // Example: backWidth 500, A at -498 and a step of 3 gives -501. A moves to 1000 -
                // 501 = 499, B moves to -1, and after the swap A is at -1 and B at 499, so there
                // is no gap.
                if (backSpriteAX < -backWidth) {
                    backSpriteA.setX(backWidth * 2 + backSpriteAX);
                    backSpriteB.setX(backSpriteAX + backWidth);
                    swapBackSprites();
                } else {
                    backSpriteA.setX(backSpriteAX);
                    backSpriteB.setX(backSpriteAX + backWidth);
                }
                backSpriteA.setY(baseY);
                backSpriteB.setY(baseY);
            }
            {
                float foreSpriteAX = foreSpriteA.getPosX();
                foreSpriteAX -= runnerSpeed * 0.3f;
                int foreSpriteAW = foreSpriteA.getScaledWidth();
                if (foreSpriteAX < -foreSpriteAW) {
                    foreSpriteA.setX(foreSpriteAW * 2 + foreSpriteAX);
                    foreSpriteB.setX(foreSpriteAX + foreSpriteAW);
                    swapForeSprites();
                } else {
                    foreSpriteA.setX(foreSpriteAX);
                    foreSpriteB.setX(foreSpriteAX + foreSpriteAW);
                }
                foreSpriteA.setY(baseY);
                foreSpriteB.setY(baseY);
            }

            // Skipped when the scene has no newer fore layer.
            if (newForeSpriteA != null) {
                float newForeSpriteAX = newForeSpriteA.getPosX();
                newForeSpriteAX -= runnerSpeed * 0.36f;
                int newForeSpriteAW = newForeSpriteA.getScaledWidth();
                if (newForeSpriteAX < -newForeSpriteAW) {
                    newForeSpriteA.setX(newForeSpriteAW * 2 + newForeSpriteAX);
                    newForeSpriteB.setX(newForeSpriteAX + newForeSpriteAW);
                    swapNewForeSprites();
                } else {
                    newForeSpriteA.setX(newForeSpriteAX);
                    newForeSpriteB.setX(newForeSpriteAX + newForeSpriteAW);
                }
                newForeSpriteA.setY(baseY);
                newForeSpriteB.setY(baseY);
            }

            roadHeight = roadSpriteA.getScaledHeight();
            {
                float roadSpriteAX = roadSpriteA.getPosX();
                roadSpriteAX -= runnerSpeed * 0.4f;
                int roadSpriteAW = roadSpriteA.getScaledWidth();
                if (roadSpriteAX < -roadSpriteAW) {
                    roadSpriteA.setX(roadSpriteAW * 2 + roadSpriteAX);
                    roadSpriteB.setX(roadSpriteAX + roadSpriteAW);
                    swapRoadSprites();
                } else {
                    roadSpriteA.setX(roadSpriteAX);
                    roadSpriteB.setX(roadSpriteAX + roadSpriteAW);
                }
                // The road sits directly under the back layer.
                roadSpriteA.setY(baseY + backHeight);
                roadSpriteB.setY(baseY + backHeight);
            }

            {
                float x = viewWidth / 2;
                // The runner stands 0.206 of the road's height below the road's top edge,
                // horizontally centred.
                float y = baseY + backHeight + (float) roadHeight * 0.206f;
                personAnimation.setY(y);
                personAnimation.setX(x);

                // The state icon follows the runner here only while a transition runs; otherwise
                // it keeps the position setRunnerState gave it.
                if (runnerStateSprite != null && transitioning) {
                    runnerStateSprite.setX(x);
                    runnerStateSprite.setY(
                            y - personAnimation.getWidth()
                                    + runnerStateSprite.getScaledHeight() / 2
                    );
                }
            }

            // Computed after the layers are placed, so the new value takes effect on the next
            // frame. For example, viewHeight 1920, back 800 and road 400 give 720.
            baseY = viewHeight - backHeight - roadHeight;

        }

    }

    /**
     * Ignored while a transition is pending or running; a null interpolator keeps the current one.
     */
    public synchronized void startTransition(TimeInterpolator interpolator, boolean reverse) {
        if (!transitioning) {
            if (interpolator != null) {
                if (this.interpolator != interpolator) {
                    this.interpolator = interpolator;
                }
            }
            this.transitioning = true;
            this.reverseTransition = reverse;
            LogUtil2.debug("AnimationView", "startTransition");
        }
    }

    @Override
    public void onFinished(Animator2 animator, AnimationTarget target) {
        // Removes the finished emotion animation that addEmotionAnimation registered as a command.
        PersonAnimation removeAni = (PersonAnimation) target;
        if (removeAni != null) {
            removeCommand(removeAni);
            LogUtil2.debug("AnimationView", "onAnimatorEnd.removeAnimation");
        }
    }

    @Override
    public void onPlayEnd(AnimationPlayer animation) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("AnimationView", "animation ended, loaded = " + animation.hasData());
        }
    }

    public synchronized void playPersonAction(String action) {
        // Nothing happens when the requested animation is already the runner's current one, so
        // repeated calls do not restart it.
        if (personAnimation != null && action != null && !action.equals(personAnimation.getAnimationName())) {
            personAnimation.play(action);
            LogUtil2.debug("AnimationView", "playPersonAction");
        }
    }


    /**
     * Needs the runner from setResourcePaths, since its depth sets the emotion's height. The
     * animation starts off-screen at x -1000, runs 1.6 times the runner's speed, and follows a
     * path from the factory whose end callback removes it in onFinished.
     */
    public synchronized void addEmotionAnimation(final String aniPath, int animationRule, final String action, boolean selfLoop, int trackIndex) {
        PersonAnimation animation = new PersonAnimation(this);
        animation.setY(personAnimation.getDepth());
        animation.setPriority(3);

        animation.loadFile(aniPath);
        animation.setX(-1000.0f);
        animation.setSpeed(1.6f * getResources().getDisplayMetrics().scaledDensity / 2);
        animation.play(action, selfLoop, trackIndex, false, this);
        Animator2 path = AnimationPathFactory.getInstance().createAnimation(animationRule,
                viewWidth,
                (int) (personAnimation.getDepth() - zeroPoint.y),
                trackIndex);
        path.setListener(this);
        animation.setAction(path);
        addCommand(animation);
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("AnimationView", "addEmotionAnimation, aniPath[" + aniPath
                    + "], animationRule[" + animationRule
                    + "], action[" + action
                    + "], selfLoop[" + selfLoop + "]");
        }
    }

    /**
     * Each setter removes the sprites it replaces, so calling this again swaps the scene without
     * leaving old layers attached.
     */
    public synchronized void setResourcePaths(String backgroundPath, String backgroundFore, String backgroundForeNew, String roadPath, String playerPath) {
        LogUtil2.debug("AnimationView", "setResourcePaths, bgPath[" + backgroundPath + "], fgPath[" + backgroundFore + "], roadPath[" + roadPath + "], personPath[" + playerPath + "]");
        setBackPath(backgroundPath);
        setForePath(backgroundFore);
        setNewForePath(backgroundForeNew);
        setRoadPath(roadPath);
        setPersonPath(playerPath);
        resourcesReady = true;
    }

    public boolean isResourcesReady() {
        return resourcesReady;
    }

    public Point getZeroPoint() {
        return zeroPoint;
    }

    /**
     * Takes the scene, the runner and every emotion animation off the view, for a screen that is
     * going away.
     */
    public void destroy() {
        // Removes the sprites but leaves the fields set; resourcesReady is reset so callers can
        // see that setResourcePaths is needed again.
        ZeroOffsetAnimation[] sprites = {sceneSprite, backSpriteA, backSpriteB, roadSpriteA, roadSpriteB, foreSpriteA,
                foreSpriteB, newForeSpriteA, newForeSpriteB, runnerStateSprite};
        for (ZeroOffsetAnimation sprite : sprites) {
            if (sprite != null) {
                removeSprite(sprite);
            }
        }
        if (personAnimation != null) {
            removeCommand(personAnimation);
        }
        resourcesReady = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil2.debug("AnimationView", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil2.debug("AnimationView", "onResume");
    }

    public synchronized void setRunnerSpeed(float value) {
        runnerSpeed = value;
        LogUtil2.debug("AnimationView", "setRunnerSpeed");
    }

    /**
     * Shows the runner state icon next to the person: 1 = happy, 2 = tired, anything else hides it.
     */
    public synchronized void setRunnerState(int state) {
        switch (state) {
            case 0:
                if (runnerStateSprite != null) {
                    removeSprite(runnerStateSprite);
                    runnerStateSprite = null;
                }
                break;
            case 1:
                // The icon is rebuilt only when the current one shows a different image, so
                // repeated calls with the same state keep the existing sprite.
                if (runnerStateSprite != null
                        && !TextUtils.equals(runnerStateSprite.getName(), "runner_state/run_happy.png")) {
                    removeSprite(runnerStateSprite);
                    runnerStateSprite = null;
                }
                if (runnerStateSprite == null) {
                    runnerStateSprite = new ZeroOffsetAnimation("runner_state/run_happy.png", this);
                    // The happy and tired icons use different anchors, so they sit differently
                    // relative to the runner.
                    runnerStateSprite.setAnchor(-0.2f, 1f);
                    runnerStateSprite.setPriority(4);
                    runnerStateSprite.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
                    addSprite(runnerStateSprite);
                }
                break;
            case 2:
                if (runnerStateSprite != null
                        && !TextUtils.equals(runnerStateSprite.getName(), "runner_state/run_tired.png")) {
                    removeSprite(runnerStateSprite);
                    runnerStateSprite = null;
                }

                if (runnerStateSprite == null) {
                    runnerStateSprite = new ZeroOffsetAnimation("runner_state/run_tired.png", this);
                    runnerStateSprite.setAnchor(1.2f, 1f);
                    runnerStateSprite.setPriority(4);
                    runnerStateSprite.setScale(getResources().getDisplayMetrics().scaledDensity / 2);
                    addSprite(runnerStateSprite);
                }
                break;
            default:
                if (runnerStateSprite != null) {
                    removeSprite(runnerStateSprite);
                    runnerStateSprite = null;
                }
                break;
        }
        // This places the icon once; while a transition runs, onFrame keeps moving it with the
        // runner.
        if (runnerStateSprite != null) {
            float x = personAnimation.getHeight() - zeroPoint.x;
            float y = personAnimation.getDepth() - zeroPoint.y - personAnimation.getWidth()
                    + runnerStateSprite.getScaledHeight() / 2;

            runnerStateSprite.setX(x);
            runnerStateSprite.setY(y);
        }
    }


    public void setTransitionDuration(int transitionDuration) {
        // Read by onFrame when computing progress, so a change also affects a transition that is
        // already running.
        this.transitionDuration = transitionDuration;
    }

    public synchronized void setTransitionHeight(int transitionHeight) {
        this.transitionHeight = transitionHeight;
    }
}
