/*
 * Shows a full-screen transparent dialog that places a highlight image over the spot a given
 * ImageView occupies. newInstance stores that view's rectangle, taken through
 * ViewUtil.getViewRect, and its drawable's intrinsic size in the arguments, and onCreateDialog
 * sets the dialog's layout. onActivityCreated then reads the arguments, scales the
 * btn_start_train_focus image by the same ratio the view applied to its own drawable and centres
 * it on the rectangle. The dialog dismisses itself when the root view or the location is missing.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

public class TrainingGuideDialog extends DialogFragment {

    public static TrainingGuideDialog newInstance(ImageView view) {
        Rect loc = new Rect();
        ViewUtil.getViewRect(view, loc);

        // The view must hold a drawable, since its intrinsic size is read without a null check.
        Drawable drawable = view.getDrawable();

        Bundle args = new Bundle();
        args.putParcelable("location", loc);
        args.putInt("intrinsic_width", drawable.getIntrinsicWidth());
        args.putInt("intrinsic_height", drawable.getIntrinsicHeight());
        TrainingGuideDialog dialog = new TrainingGuideDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        Rect loc = args.getParcelable("location");
        int drawableIW = args.getInt("intrinsic_width");
        int drawableIH = args.getInt("intrinsic_height");

        // The content view was set in onCreateDialog, which runs before this, so the root can be
        // looked up here.
        FrameLayout root = (FrameLayout) getDialog().findViewById(R.id.root_view);

        if (root != null && loc != null) {
            ImageView shadow = (ImageView) root.findViewById(R.id.iv_start_train_shadow);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(loc.width(), loc.height());
            Drawable drawable = getResources().getDrawable(R.drawable.btn_start_train_focus);

            if (drawable != null) {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();

                // Float division keeps the fraction: a 120 px wide rectangle over a drawable 100
                // px wide gives 1.2, so a 140 px focus image becomes 168 px.
                width = (int) ((float) loc.width() / drawableIW * width);
                height = (int) ((float) loc.height() / drawableIH * height);

                // Centres the larger image on the rectangle: with 168 against 120 the left margin
                // is loc.left - 24, so the image overhangs by 24 px on each side.
                lp.leftMargin = loc.left - (width - loc.width()) / 2;
                lp.topMargin = loc.top - (height - loc.height()) / 2;
                lp.width = width;
                lp.height = height;
            } else {
                // Without a drawable, the layout params keep the rectangle's own size and
                // position.
                lp.leftMargin = loc.left;
                lp.topMargin = loc.top;
            }
            shadow.setLayoutParams(lp);
            shadow.setImageDrawable(drawable);

            LogUtil2.debug(TrainingGuideDialog.class.getSimpleName(), "loc = " + loc);

            root.findViewById(R.id.tv_roger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullTransparentDialog);
        // requestFeature must come before setContentView, because Android throws if a window
        // feature is requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_training_schedule_guide);
        // A touch outside the dialog or the back key both close the guide.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        return dialog;
    }
}
