/*
 * Declares the callbacks a moments screen offers on top of LifecycleListener: emotion picking and
 * display, comment and share dialogs, cancelling a like, and signals for loading and its outcome.
 */
package cn.evvinix.run.app.moments.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.message.LiveMessageBean;

public interface MomentsView extends LifecycleListener {
    void showEmotionPicker(Context context);
    void showEmotion(Context context, LiveMessageBean bean);
    void showCommentDialog(Context context, String userId);
    void showShareDialog(Context context, String activityUrl, long liveMsgId, String title, String content);
    void onEmotionSelected(LiveMessageBean bean);
    void hideLoading();

    void cancelLikeMoment();

    void onLoadFailed();
    void onLoadComplete();
}
