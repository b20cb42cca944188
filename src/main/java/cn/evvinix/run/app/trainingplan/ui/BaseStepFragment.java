/*
 * Base class for the plan-setup step fragments: it keeps a PlanNavigation callback and a ready
 * flag set by onVisibilityChanged, and forwards onEnabled only while onRecordStart is true and
 * onSkipped only when getClassName returns true.
 */
package cn.evvinix.run.app.trainingplan.ui;

import cn.evvinix.run.app.base.BaseFragment;

public abstract class BaseStepFragment extends BaseFragment {

    private PlanNavigation callback;

    private boolean ready = false;

    public void setCallback(PlanNavigation navigation) {
        this.callback = navigation;
    }

    public void onVisibilityChanged(boolean visible) {
        this.ready = visible;
    }

    public boolean onRecordStart() {
        return ready;
    }

    public boolean getClassName() {
        return true;
    }

    public void notifyEnabled() {
        if (onRecordStart()) {
            callback.onEnabled();
        }
    }

    public void notifySkipped() {
        if (getClassName()) {
            callback.onSkipped();
        }
    }

}
