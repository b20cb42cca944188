/*
 * Callbacks a step fragment uses to report it is enabled or skipped.
 */
package cn.evvinix.run.app.trainingplan.ui;

public interface PlanNavigation {

    void onEnabled();

    void onSkipped();
}
