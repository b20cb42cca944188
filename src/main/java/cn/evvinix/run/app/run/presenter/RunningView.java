package cn.evvinix.run.app.run.presenter;

import android.support.v4.b.m;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.livingroom.message.ChatMessage;

/**
 * Implementers must also provide every LifecycleListener method.
 */
public interface RunningView extends LifecycleListener {
    void showFragment(m fragment);
    void setDelay(int delay);
    void showHint(CharSequence hintText);
    void showCountdown(String countdown, int expected);
    void refresh();
    void showMessage(ChatMessage msg);
    ChatMessage getMessage();
}
