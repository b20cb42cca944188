/*
 * Fills a medal detail view from the one MedalItem passed in at construction. loadMedalInfo pushes
 * its fields to the view, choosing the bright image, date, signature and detail text for an
 * obtained medal, and the gray image with a fixed message otherwise. The lifecycle callbacks do
 * nothing.
 */
package cn.evvinix.run.app.medal.presenter;

import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.utils.LogUtil2;

/**
 * Description: 勋章详情 presenter
 */
public class MedalDetailPresenter extends BasePresenter<cn.evvinix.run.app.medal.callback.MedalDetailView> implements cn.evvinix.run.app.medal.presenter.MedalDetailView {

    private MedalItem medalItem;

    public MedalDetailPresenter(cn.evvinix.run.app.medal.callback.MedalDetailView view, MedalItem medalItem) {
        super(view);
        this.medalItem = medalItem;
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public void onCreate2(Bundle bundle) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onDestroy2() {

    }

    @Override
    public void loadMedalInfo() {
        LogUtil2.debug("MedalDetailPresenterImpl", "getMedalInfo");

        // Per MedalItem.fromBean, getSummary holds the bean's condition, getTime its medal name,
        // getIconUrl its big bright image and getName its big gray image, so both image branches
        // receive a URL.
        boolean obtained = medalItem.isObtained();
        view.onVisibilityChanged(obtained);

        view.setDescription(medalItem.getSummary());
        view.setMedalName(medalItem.getTime());

        view.setStrap("");
        if (obtained) {
            // 已经获得
            view.setDate(medalItem.getObtainTime());
            // The nickname comes from MyApplication's user profile, not from the medal item.
            view.setSignature("@" + MyApplication.getUserProfile().nickname);
            // use detail text
            view.setObtainInfo(medalItem.getDetailText());
            view.loadMedalImage(medalItem.getIconUrl());
        } else {
            view.setObtainInfo(MyApplication.getInstance().getString(R.string.msg_not_obtain_medal));
            // not obtain
            view.loadMedalImage(medalItem.getName());
        }
    }
}
