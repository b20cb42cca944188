package cn.evvinix.run.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;

/**
 * A bottom sheet: a full-width dialog at the bottom of the screen whose content slides up on
 * show and down on dismiss, with the interpolators the caller sets.
 */
public class ActionSheetDialog extends Dialog {
    private static final long DURATION_MS = 250;
    private View contentView;
    private Interpolator showInterpolator;
    private Interpolator dismissInterpolator;
    private boolean dismissing;

    public ActionSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public void setShowInterpolator(Interpolator interpolator) {
        this.showInterpolator = interpolator;
    }

    public void setDismissInterpolator(Interpolator interpolator) {
        this.dismissInterpolator = interpolator;
    }

    public void setContentLayout(int layoutResId) {
        setContentView(layoutResId);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentView = view;
        super.setContentView(view, params);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void show() {
        super.show();
        dismissing = false;
        if (contentView != null) {
            final View view = contentView;
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setTranslationY(view.getHeight());
                    view.animate().translationY(0).setDuration(DURATION_MS)
                            .setInterpolator(showInterpolator).start();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (contentView == null || dismissing || !isShowing()) {
            super.dismiss();
            return;
        }
        dismissing = true;
        contentView.animate().translationY(contentView.getHeight()).setDuration(DURATION_MS)
                .setInterpolator(dismissInterpolator).start();
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionSheetDialog.super.dismiss();
            }
        }, DURATION_MS);
    }
}
