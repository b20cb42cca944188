/*
 * Callback contract for the running screen: switching fragments, showing progress and voice tips,
 * sending text, and setting or reading the live-room chat message.
 */
package cn.evvinix.run.app.run.presenter;

import android.support.v4.app.Fragment;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.livingroom.message.ChatMessage;

public interface RunningView extends LifecycleListener {
    void showFragment(Fragment fragment);
    void showProgress(int emotion);
    void sendText(CharSequence text);
    void showTips(String voicePath, int length);
    void dismissDialog();
    void showLiveRoom(ChatMessage msg);
    ChatMessage getLiveRoom();
}
