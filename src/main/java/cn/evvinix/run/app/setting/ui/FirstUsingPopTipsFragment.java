/*
 * Shows one tip page made of a title and an image. newInstance packs both values into the fragment
 * arguments, and onCreate reads them back into fields. initViews binds the two views, and
 * onResume2 copies the stored values into them on every resume.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;

/**
 * 首次跑步界面弹出的提示
 */
public class FirstUsingPopTipsFragment extends BaseFragment {
    private TextView emotionNameView;
    private ImageView tipsImage;
    private String title;
    private int imageId;

    /**
     * The keys "title" and "img_id" must match the ones onCreate reads. The fragment must be built
     * through this method, because onCreate reads the arguments without a null check.
     */
    public static BaseFragment newInstance(String title, int imgId) {
        FirstUsingPopTipsFragment tipsFragment = new FirstUsingPopTipsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("img_id", imgId);
        tipsFragment.setArguments(bundle);
        return tipsFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_first_using_pop_tips;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        emotionNameView = (TextView) root.findViewById(R.id.tv_emotion_name);
        tipsImage = (ImageView) root.findViewById(R.id.iv_tips);
    }

    @Override
    protected void onStart2() {
    }

    @Override
    protected void onResume2() {
        // A null or empty title leaves the layout's own text in place. The image is set in every
        // case.
        if (!TextUtils.isEmpty(title)) {
            emotionNameView.setText(title);
        }
        tipsImage.setImageResource(imageId);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read in onCreate, before initViews and onResume2 run, so both fields are
        // ready when the views are filled.
        Bundle arguments = getArguments();
        title = arguments.getString("title");
        imageId = arguments.getInt("img_id");
    }
}
