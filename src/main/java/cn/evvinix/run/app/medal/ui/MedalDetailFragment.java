/*
 * Shows the detail page of one medal and lets the user share it as a picture. newInstance puts the
 * MedalItem in the arguments and onCreate reads it back. Every onResume2 builds a fresh
 * MedalDetailPresenter, which fills the screen through the MedalDetailView setters.
 * onVisibilityChanged stores whether the medal is obtained; that flag picks the strap drawable,
 * and the hosting gallery reads it through onRecordStart to show or hide its share menu. share2
 * opens a ShareDialog, and each target renders the fragment's root view into a bitmap and hands it
 * to a platform helper.
 */
package cn.evvinix.run.app.medal.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.app.medal.callback.MedalDetailView;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.medal.presenter.MedalDetailPresenter;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

public class MedalDetailFragment extends BaseFragment implements MedalDetailView {
    private MedalItem medal;
    private ImageView ivMedal;
    private TextView tvObtainInfo;
    private TextView tvMedalName;
    private TextView tvDescription;
    private TextView tvSignature;
    private TextView tvDate;
    private ImageView ivStrap;
    private TextView tvSignaturePrefix;
    private ImageView ivBgLight;
    /**
     * Defaults to false until onVisibilityChanged sets it; setStrap and onRecordStart both read
     * it.
     */
    private boolean obtained;

    /**
     * Replaced on every onResume2 and null before the first one, so getPresenter returns null to
     * the base class until then.
     */
    private MedalDetailPresenter presenter;

    public static MedalDetailFragment newInstance(MedalItem medalItem) {
        Bundle args = new Bundle();
        args.putSerializable("medal", medalItem);
        MedalDetailFragment fragment = new MedalDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been made through newInstance; without arguments
        // getArguments() returns null and this line throws.
        medal = (MedalItem) getArguments().getSerializable("medal");
    }

    /**
     * Saves the image under the user's nickname followed by the medal time, as the QQ and WeChat
     * paths also do. The bitmap is recycled right after the call, so BitmapUtil.saveToAlbum must
     * be finished with it when it returns.
     */
    private void saveToAlbum2() {
        LogUtil2.debug("MedalDetailFragment", "saveToAlbum() called with: ");

        View v = getView();
        // getView() is null once the view is destroyed, and a view that has not been laid out has
        // zero width and height, so each capture path expects the page to be on screen.
        Bitmap b = BitmapUtil.createBitmapFromView(v, v.getWidth(), v.getHeight());
        BitmapUtil.saveToAlbum((BaseActivity) getActivity(), b, MyApplication.getUserProfile().nickname + medal.getTime());
        b.recycle();
    }

    private void shareToQq() {
        LogUtil2.debug("MedalDetailFragment", "shareToQQ() called with: ");

        View v = getView();
        Bitmap b = BitmapUtil.createBitmapFromView(v, v.getWidth(), v.getHeight());
        QqHelper.shareImageToQq((BaseActivity) getActivity(), b, MyApplication.getUserProfile().nickname + medal.getTime());
    }

    private void shareToWeiXinTimeline2() {
        LogUtil2.debug("MedalDetailFragment", "shareToWeiXinTimeline() called with: ");

        View v = getView();
        Bitmap b = BitmapUtil.createBitmapFromView(v, v.getWidth(), v.getHeight());
        // Same capture as the other targets; the int passed to WeixinHelper is 0 here and 1 in
        // shareToWeiXinSession2, and only that value separates the two WeChat paths.
        WeixinHelper.shareImage((BaseActivity) getActivity(), b, 0, MyApplication.getUserProfile().nickname + medal.getTime());
    }

    private void shareToWeiXinSession2() {
        LogUtil2.debug("MedalDetailFragment", "shareToWeiXinSession() called with: ");

        View v = getView();
        Bitmap b = BitmapUtil.createBitmapFromView(v, v.getWidth(), v.getHeight());
        WeixinHelper.shareImage((BaseActivity) getActivity(), b, 1, MyApplication.getUserProfile().nickname + medal.getTime());
    }

    private void shareToWeiBo2() {
        LogUtil2.debug("MedalDetailFragment", "shareToWeiBo() called with: ");

        View v = getView();
        Bitmap b = BitmapUtil.createBitmapFromView(v, v.getWidth(), v.getHeight());
        // Weibo receives the medal time and the summary as separate arguments instead of a name
        // built from the nickname.
        WeiboHelper.shareImageInBackground((BaseActivity) getActivity(), b, medal.getTime(), medal.getSummary());
    }

    @Override
    public void setDate(long item) {
        tvDate.setText(TimeHelper.formatDate(item));
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        ivMedal = (ImageView) rootView.findViewById(R.id.iv_medal);
        tvObtainInfo = (TextView) rootView.findViewById(R.id.tv_obtain_info);
        tvMedalName = (TextView) rootView.findViewById(R.id.tv_medal_name);
        tvDescription = (TextView) rootView.findViewById(R.id.tv_description);
        tvSignature = (TextView) rootView.findViewById(R.id.tv_signature);
        tvDate = (TextView) rootView.findViewById(R.id.tv_date);
        ivStrap = (ImageView) rootView.findViewById(R.id.iv_strap);
        tvSignaturePrefix = (TextView) rootView.findViewById(R.id.tv_signature_prefix);
        ivBgLight = (ImageView) rootView.findViewById(R.id.iv_bg_light);
    }

    @Override
    public void onVisibilityChanged(boolean obtained) {
        this.obtained = obtained;
        if (obtained) {
            ivBgLight.setVisibility(View.VISIBLE);
        } else {
            tvDate.setVisibility(View.INVISIBLE);
            tvSignature.setVisibility(View.INVISIBLE);
            tvSignaturePrefix.setVisibility(View.INVISIBLE);
            tvMedalName.setTextColor(getResources().getColor(R.color.Cf));
            ivBgLight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the obtained flag; the gallery uses it to decide whether the share menu item shows
     * for this page.
     */
    public boolean onRecordStart() {
        return obtained;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_medal_detail;
    }

    @Override
    public void setStrap(String url) {
        // The drawable depends only on obtained, so onVisibilityChanged must be called first for
        // the strap to match the medal's state.
        if (obtained)
            ivStrap.setImageResource(R.drawable.strap_selected);
        else
            ivStrap.setImageResource(R.drawable.strap_unselected);
    }

    /**
     * Writes straight into the MedalItem held from the arguments; the gallery clears it when a
     * highlighted page is selected, so it posts only once for that page.
     */
    public void setNewState(boolean state) {
        medal.setHighlighted(state);
    }

    @Override
    protected void onStart2() {

    }

    @Override
    public void loadMedalImage(String url) {
        MyApplication.displayImage(url, ivMedal, MyApplication.getNoPlaceholderOptions());
    }

    @Override
    protected void onResume2() {
        // Because a new presenter is built and loadMedalInfo rerun on every resume, the page is
        // refilled each time it returns to the foreground.
        presenter = new MedalDetailPresenter(this, medal);
        presenter.loadMedalInfo();
    }

    @Override
    public void setObtainInfo(String s) {
        tvObtainInfo.setText(s);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void setMedalName(String medalName) {
        tvMedalName.setText(medalName);
    }

    @Override
    public void setDescription(String summary) {
        tvDescription.setText(summary);
    }

    @Override
    public void setSignature(String signature) {
        tvSignature.setText(signature);
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {

    }

    public boolean isHighlighted() {
        return medal.isHighlighted();
    }

    /**
     * The dialog callback dispatches by target type to one of the five private share methods; any
     * type outside 0 to 4 falls through every check and nothing happens.
     */
    public void share2() {
        LogUtil2.debug("MedalDetailFragment", "share() called with: ");

        ShareDialog shareDialog = new ShareDialog(getActivity(), true);
        shareDialog.setTitleRes(R.string.share);
        shareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onTargetSelected(int type) {
                // 2: Weibo, 0: WeChat session, 1: WeChat timeline, 3: QQ, 4: save to album
                if (type == 2)
                    shareToWeiBo2();
                else if (type == 0)
                    shareToWeiXinSession2();
                else if (type == 1)
                    shareToWeiXinTimeline2();
                else if (type == 3)
                    shareToQq();
                else if (type == 4)
                    saveToAlbum2();
            }
        });

        shareDialog.show();
    }

    /**
     * Together with getMedalType, it builds the MedalTimestamp the gallery posts when a
     * highlighted page is selected.
     */
    public long getMedalId() {
        return medal.getMedalId();
    }

    public int getMedalType() {
        return medal.getType();
    }
}
