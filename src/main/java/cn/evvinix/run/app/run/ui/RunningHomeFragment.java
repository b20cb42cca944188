/*
 * Controls for a run in progress: a pause button, a resume button and a long-press finish button,
 * plus a long-press unlock panel shown while locked. Pause and resume call the parent
 * RunningFragment and switch layouts: onRetry gives the paused layout, with resume and finish slid
 * apart, and refreshData gives the running layout, with only the pause button. The paused flag
 * records which layout to restore after unlocking. Neither layout change does anything while the
 * parent reports the screen locked.
 */
package cn.evvinix.run.app.run.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.customviews.LongPressToProgressLayout;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.ViewUtil;

public class RunningHomeFragment extends BaseFragment {

    private ImageView resumeButton;
    private ImageView pauseButton;
    private LongPressToProgressLayout finishButton;

    private LinearLayout finishPanel;
    private LinearLayout unlockPanel;

    private TextView finishTips;
    private TextView unlockTips;

    private LongPressToProgressLayout resumeLockButton;

    /**
     * Set only in onClick, and read after unlocking to pick which layout to restore.
     */
    private boolean paused;

    /**
     * Assigned in onResume2 from the parent fragment, so every listener assumes the fragment has
     * resumed and sits inside a RunningFragment.
     */
    private RunningFragment callback;
    private ViewPropertyAnimator finishTipsAnimator;
    private ViewPropertyAnimator unlockTipsAnimator;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_running_home;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        pauseButton = (ImageView) rootView.findViewById(R.id.btn_pause);
        resumeButton = (ImageView) rootView.findViewById(R.id.btn_resume);
        finishButton = (LongPressToProgressLayout) rootView.findViewById(R.id.btn_finish);
        finishButton.setProgressColor(Color.parseColor("#ea3b19"));
        resumeLockButton = (LongPressToProgressLayout) rootView.findViewById(R.id.btn_lock);
        resumeLockButton.setProgressColor(Color.parseColor("#f05c0f"));
        finishPanel = (LinearLayout) rootView.findViewById(R.id.ll_finish_pannel);
        unlockPanel = (LinearLayout) rootView.findViewById(R.id.ll_unlock_pannel);
        unlockTips = (TextView) rootView.findViewById(R.id.tv_unlock_tips);
        finishTips = (TextView) rootView.findViewById(R.id.tv_finish_tips);
        pauseButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        // Holding finish until the progress completes calls onVisibilityChanged(true) on the
        // parent; letting go early shows a hint instead.
        finishButton.setCompleteListener(new LongPressToProgressLayout.CompleteListener() {
            @Override
            public void onComplete() {
                callback.onVisibilityChanged(true);
            }

            @Override
            public void onCancel() {
                // Cancelling the previous fade lets each early release restart the hint at full
                // opacity instead of continuing from a half-faded value.
                if (finishTipsAnimator != null) finishTipsAnimator.cancel();
                finishTips.setAlpha(1f);
                finishTips.setVisibility(View.VISIBLE);
                finishTipsAnimator = finishTips.animate();
                finishTipsAnimator.alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        finishTips.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                    }
                }).start();
            }
        });
        // After unlocking, restore the layout for the current pause state. refreshData is the
        // running (pause button) layout.
        resumeLockButton.setCompleteListener(new LongPressToProgressLayout.CompleteListener() {
            @Override
            public void onComplete() {
                callback.unlock();
                if (paused) {
                    onRetry();
                } else {
                    refreshData();
                }
            }

            @Override
            public void onCancel() {
                if (unlockTipsAnimator != null) unlockTipsAnimator.cancel();
                unlockTips.setAlpha(1f);
                unlockTips.setVisibility(View.VISIBLE);
                unlockTipsAnimator = unlockTips.animate();
                unlockTipsAnimator.alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        unlockTips.setVisibility(View.INVISIBLE);
                    }
                }).start();

            }
        });
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        callback = (RunningFragment) getParentFragment();
    }

    /**
     * Hides every run control and zooms the unlock panel in from double size and full
     * transparency, using the default animation duration.
     */
    public void lock() {
        pauseButton.setVisibility(View.GONE);
        finishPanel.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);

        unlockPanel.setVisibility(View.VISIBLE);
        unlockPanel.setScaleX(2);
        unlockPanel.setScaleY(2);
        unlockPanel.setAlpha(0);

        unlockPanel.animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1)
                .start();
    }

    public void onRetry() {
        // While locked, the unlock panel owns the screen, so layout changes are ignored; the
        // unlock listener calls this again after callback.unlock().
        if (callback.isLocked()) return;
        pauseButton.setVisibility(View.GONE);
        unlockPanel.setVisibility(View.GONE);
        // All three buttons stay disabled until the slide ends, so a tap cannot start a second
        // transition in the middle of one; the shared listener re-enables them as each of the two
        // animations ends.
        resumeButton.setEnabled(false);
        finishButton.setEnabled(false);
        pauseButton.setEnabled(false);
        resumeButton.setVisibility(View.VISIBLE);
        finishPanel.setVisibility(View.VISIBLE);

        OvershootInterpolator interpolator = new OvershootInterpolator();
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resumeButton.setEnabled(true);
                finishButton.setEnabled(true);
                pauseButton.setEnabled(true);
            }
        };
        // Resume slides 70 dp to the right and the finish panel 70 dp to the left, converted to
        // pixels for the screen density, and both overshoot slightly at the end.
        resumeButton.animate().translationX(ViewUtil.dipToPxInt(getContext(), 70)).setInterpolator(interpolator)
                .setListener(listener).start();
        finishPanel.animate().translationX(ViewUtil.dipToPxInt(getContext(), -70)).setInterpolator(interpolator)
                .setListener(listener).start();
    }

    public void refreshData() {
        // Reverse of onRetry: both views slide back to 0 before being hidden and the
        // pause button returns.
        if (callback.isLocked()) return;
        unlockPanel.setVisibility(View.GONE);
        resumeButton.setEnabled(false);
        finishButton.setEnabled(false);
        pauseButton.setEnabled(false);

        // This interpolator pulls back slightly before sliding the views home, and overshoots
        // before settling.
        AnticipateOvershootInterpolator interpolator = new AnticipateOvershootInterpolator();
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The views are hidden only after the slide, so the motion stays visible, and the
                // pause button reappears at the same moment.
                resumeButton.setVisibility(View.GONE);
                finishPanel.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                resumeButton.setEnabled(true);
                finishButton.setEnabled(true);
                pauseButton.setEnabled(true);
            }
        };

        resumeButton.animate().translationX(0).setInterpolator(interpolator).setListener(listener).start();
        finishPanel.animate().translationX(0).setInterpolator(interpolator).setListener(listener).start();
    }

    @Override
    public void onClick(View view) {
        if (view == pauseButton) {
            // paused is set before the layout change, so an unlock that happens later restores the
            // right layout.
            callback.pauseRun2();
            paused = true;
            onRetry();
        } else if (view == resumeButton) {
            callback.resumeRun2();
            paused = false;
            refreshData();
        }
    }

}
