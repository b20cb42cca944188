/*
 * Contract for the post-run share screen: load metrics and route, publish text and images or quit
 * without posting, and report whether the run is private.
 */
package cn.evvinix.run.app.run.presenter;

import android.content.Context;

import java.util.List;

import cn.evvinix.run.app.base.LifecycleListener;

public interface AfterRunSharePresenter extends LifecycleListener{
    void loadData();
    void quitShare(Context context, String publicMapShotImgPath, String privateMapShotImgPath);
    void stopActivity2(Context context, String textToPost, String publicMapShotImgPath, String privateMapShotImgPath, List<String> imgToPost);
    boolean isPrivate();
}
