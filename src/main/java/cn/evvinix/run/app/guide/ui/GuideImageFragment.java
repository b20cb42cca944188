/*
 * One guide page that shows a single drawable: newInstance stores the resource id in the
 * fragment's arguments, onCreate reads it back, and onResume2 sets it on the image view. Keeping
 * the id in the arguments lets it survive the system re-creating the fragment.
 */
package cn.evvinix.run.app.guide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;

public class GuideImageFragment extends BaseFragment {
    private ImageView imageView;

    public static BaseFragment newInstance(int imgResId) {
        BaseFragment fragment = new GuideImageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("img_id", imgResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private int imageResId;

    @Override
    protected void initViews(View viewHierachy, Bundle savedInstanceState) {
        imageView = (ImageView) viewHierachy.findViewById(R.id.img);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_img;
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the "img_id" key is missing, so the page has to be created through
        // newInstance.
        imageResId = getArguments().getInt("img_id");
    }
}
