/*
 * Contract for a moments presenter that mirrors the host's lifecycle callbacks, each taking the
 * host Context, and adds image loading plus loading and empty state display on top of
 * BaseMomentPresenter.
 */
package cn.evvinix.run.app.moments.presenter;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

public interface MomentActions extends BaseMomentPresenter {
    void onCreate(Context hostActivity);

    void onAttach(Context activity);
    void onResume(Context hostActivity);
    void onPause(Context hostActivity);

    void onStart(Context hostActivity);
    void onStop(Context hostActivity);
    void onDestroy(Context hostActivity);

    void loadImage(Activity context, ImageView imageView);

    void showLoading();

    void showEmpty();

    void hideLoading();
}
