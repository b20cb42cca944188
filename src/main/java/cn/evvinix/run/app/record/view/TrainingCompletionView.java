/*
 * Single-callback contract that TrainingProjectCompletionActivity implements to display the
 * completion text.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;

public interface TrainingCompletionView extends ViewActions {

    void setCompletionText(String completionText);
}
