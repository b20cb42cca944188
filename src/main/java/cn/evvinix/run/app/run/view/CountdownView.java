/*
 * View contract for the countdown screen: a presenter can pass it a hint text and the starting
 * number of seconds.
 */
package cn.evvinix.run.app.run.view;

import cn.evvinix.run.app.base.ViewActions;

public interface CountdownView extends ViewActions {

    void showHint(String hint);
    void setCountdown(int second);
}
