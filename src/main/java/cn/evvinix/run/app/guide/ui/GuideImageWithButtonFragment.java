/*
 * A guide page with an image and an action button: the image resource id travels through the
 * arguments under "img_id", is restored in onCreate and applied in onResume2. Tapping the button
 * finishes the hosting activity, ending the guide.
 */
package cn.evvinix.run.app.guide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;

public class GuideImageWithButtonFragment extends BaseFragment {
    private ImageView imageView;

    public static BaseFragment newInstance(int imgResId) {
        BaseFragment fragment = new GuideImageWithButtonFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("img_id", imgResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private int imageResId;

    @Override
    protected void initViews(View viewHierachy, Bundle savedInstanceState) {
        imageView = (ImageView) viewHierachy.findViewById(R.id.img);
        // The fragment itself is the listener, and onClick acts only for this button's id.
        viewHierachy.findViewById(R.id.btn_action).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_img_with_button;
    }

    @Override
    protected void onStart2() {
    }

    @Override
    protected void onResume2() {
        imageView.setImageResource(imageResId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_action) {
            // Finishing the activity closes the whole guide, not only this page.
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageResId = getArguments().getInt("img_id");
    }
}
