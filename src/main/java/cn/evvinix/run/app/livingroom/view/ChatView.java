package cn.evvinix.run.app.livingroom.view;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.livingroom.message.ChatMessage;

/**
 * Messages given to setReplyMessage may be server-backed or local emotion tallies, so both kinds must
 * render.
 */
public interface ChatView extends LifecycleListener {
    void showEmotion(String emotionID, int playEmotion);
    void setReplyMessage(final ChatMessage msg);

    void showToast(final String msg);

    boolean isMapShown();

    void setInputText(CharSequence text);

    ChatMessage getReplyMessage();
    void onEmotionPanelToggled();
    void sendEmotion(final int emotionId);

}
