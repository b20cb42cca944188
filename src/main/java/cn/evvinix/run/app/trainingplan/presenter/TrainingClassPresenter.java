package cn.evvinix.run.app.trainingplan.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;

/**
 * Saves and loads plan settings; saving needs a Context.
 */
public interface TrainingClassPresenter extends LifecycleListener {

    void saveSettings(Context context, PlanSettings settings);

    void loadSettings();
}
