package cn.evvinix.run.app.livingroom.view;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.livingroom.message.ChatMessage;

/**
 * Messages given to showMessage may be server-backed or local emotion tallies, so both kinds must
 * render.
 */
public interface ChatView extends LifecycleListener {
    void showEmotion(String emotionID, int playEmotion);
    void showMessage(final ChatMessage msg);

    void showToast(final String msg);

    boolean isInputEnabled();

    void setInputText(CharSequence text);

    ChatMessage getCurrentMessage();
    void clearInput();
    void setGroupIndex(final int lastCount2playInOneGroup);

}
