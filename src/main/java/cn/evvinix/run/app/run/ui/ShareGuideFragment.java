/*
 * Shows a full-screen transparent guide dialog whose parts are placed over two views of the
 * calling screen. newInstance measures the screen rectangle of each view with ViewUtil and stores
 * it, along with the view's size, in the arguments. onActivityCreated reads them back and uses
 * margins to place the indicator image, hint text, time label and share panel. Any tap on the root
 * view or outside the dialog closes it.
 */
package cn.evvinix.run.app.run.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

public class ShareGuideFragment extends DialogFragment {

    /**
     * The sizes are read when this is called, so both views should already be laid out or they
     * report zero.
     */
    public static ShareGuideFragment newInstance(View textView, View shareImageView) {

        Rect loc1 = new Rect();
        ViewUtil.getViewRect(textView, loc1);

        Rect loc2 = new Rect();
        ViewUtil.getViewRect(shareImageView, loc2);

        Bundle args = new Bundle();
        args.putParcelable("location1", loc1);
        args.putInt("width1", textView.getWidth());
        args.putInt("height1", textView.getHeight());

        args.putParcelable("location2", loc2);
        args.putInt("width2", shareImageView.getWidth());
        args.putInt("height2", shareImageView.getHeight());

        ShareGuideFragment fg = new ShareGuideFragment();
        fg.setArguments(args);
        return fg;
    }

    /**
     * Shows the dialog under the fixed tag "guide".
     */
    public static void show(FragmentManager manager, View textView, View shareImageView) {
        ShareGuideFragment fg = newInstance(textView, shareImageView);
        fg.show(manager, "guide");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments come from newInstance; the stored sizes are read here but do not change
        // the layout.
        Bundle bundle = getArguments();
        Rect loc1 = bundle.getParcelable("location1");
        Rect loc2 = bundle.getParcelable("location2");
        float width1 = bundle.getInt("width1");
        float height1 = bundle.getInt("height1");

        FrameLayout dialogView = (FrameLayout) getDialog().findViewById(R.id.root_view);
        // If the layout has no root view or the first rectangle is missing, the dialog closes
        // before anything is placed.
        if (dialogView == null || loc1 == null) {
            dismiss();
            return;
        }

        ImageView indicatorImageView = (ImageView) dialogView.findViewById(R.id.iv);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The indicator sits left of and slightly above the first view's bottom edge, e.g. left
        // 300 with a 60 px drawable gives a margin of 220, and bottom 500 gives a top margin of
        // 480.
        lp3.leftMargin = loc1.left - indicatorImageView.getDrawable().getIntrinsicWidth() - 20;
        lp3.topMargin = loc1.bottom - 20;
        indicatorImageView.setLayoutParams(lp3);

        TextView hintTextView = (TextView) dialogView.findViewById(R.id.tv);
        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) hintTextView.getLayoutParams();
        // The hint goes below the indicator: bottom 500 plus an 80 px drawable plus 20 gives 600.
        lp2.topMargin = (loc1.bottom + indicatorImageView.getDrawable().getIntrinsicHeight() + 20);
        hintTextView.setLayoutParams(lp2);


        TextView time = (TextView) dialogView.findViewById(R.id.tv_time);
        FrameLayout.LayoutParams lb = (FrameLayout.LayoutParams) time.getLayoutParams();
        // Aligns the time label with the top of the first view.
        lb.topMargin = loc1.top;
        time.setLayoutParams(lb);

        View shareView = dialogView.findViewById(R.id.ll_share_panel);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) shareView.getLayoutParams();
        // Places the share panel at the top-left corner of the second view.
        lp.leftMargin = loc2.left;
        lp.topMargin = loc2.top;
        shareView.setLayoutParams(lp);

        LogUtil2.debug(ShareGuideFragment.class.getSimpleName(), "loc1 = " + loc1 + "loc2 = " + loc2
                + "iv width = " + indicatorImageView.getDrawable().getIntrinsicWidth() + " iv height = " +
                indicatorImageView.getDrawable().getIntrinsicHeight());
        dialogView.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built here with its content view, so getDialog().findViewById works once
        // onActivityCreated runs.
        Dialog dialog = new Dialog(getActivity(), R.style.FullTransparentDialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share_run_guide);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
