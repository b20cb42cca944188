/*
 * Shows an overlay that points at a given button. newInstance records the button's rectangle and
 * size in the arguments, and onCreateDialog builds a transparent dialog with no title.
 * onActivityCreated then positions a pointer image, a copy of the button and a hint text from that
 * rectangle. Tapping the overlay or outside it dismisses the dialog.
 */
package cn.evvinix.run.app.run.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

public class GuideDialogFragment extends DialogFragment {


    public static GuideDialogFragment newInstance(ImageView btn) {
        Rect subLoc = new Rect();
        // Measured when the fragment is created, so btn must already be laid out; keeping the
        // values in the arguments lets them survive fragment recreation.
        ViewUtil.getViewRect(btn, subLoc);

        Bundle args = new Bundle();
        args.putParcelable("location", subLoc);
        args.putInt("width", btn.getWidth());
        args.putInt("height", btn.getHeight());

        GuideDialogFragment fragment = new GuideDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullTransparentDialog);
        // requestFeature must come before setContentView, and Android throws if it is called
        // afterwards.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pre_run_guide);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle data = getArguments();

        Rect loc = (Rect) data.getParcelable("location");
        float paddingLeft = data.getInt("width");
        float paddingTop = data.getInt("height");

        FrameLayout layout =
                (FrameLayout) getDialog().findViewById(R.id.root_view);

        // Without the root view or the saved rectangle nothing can be placed, so the guide closes
        // at once.
        if(layout == null || loc == null) {
            this.dismiss();
            return;
        }
        ImageView iv = (ImageView)layout.findViewById(R.id.iv);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The pointer sits up and to the left of the button, e.g. a button at (300, 800) with a
        // 200 by 150 drawable gives a left margin of 120 and a top margin of 630.
        params.leftMargin = loc.left - iv.getDrawable().getIntrinsicWidth() + 20;
        params.topMargin = loc.top - iv.getDrawable().getIntrinsicHeight() - 20;
        iv.setLayoutParams(params);

        ImageView btn = (ImageView) layout.findViewById(R.id.btn_run_settings);
        FrameLayout.LayoutParams btnParams = (FrameLayout.LayoutParams) btn.getLayoutParams();
        // The copy of the button is placed at the real button's position, so it appears in the
        // same spot inside the overlay.
        btnParams.leftMargin = loc.left;
        btnParams.topMargin = loc.top;
        btn.setLayoutParams(btnParams);

        TextView tv = (TextView) layout.findViewById(R.id.tv);
        FrameLayout.LayoutParams tvParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
        // The hint sits 50 px above the pointer's top, e.g. 580 in the example above.
        tvParams.topMargin = loc.top - iv.getDrawable().getIntrinsicHeight() - 70;
        tv.setLayoutParams(tvParams);

        LogUtil2.debug(GuideDialogFragment.class.getSimpleName(), "loc = " + loc + "iv width = " + iv.getDrawable
                ().getIntrinsicWidth() + " iv height = " + iv.getDrawable().getIntrinsicHeight());

        layout.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuideDialogFragment.this.dismiss();
            }
        });
    }

    public static void showGuide(FragmentManager fm, ImageView btn) {
        GuideDialogFragment fragment = newInstance(btn);
        fragment.show(fm, "guide");
    }


}
