package cn.evvinix.run.app.trainingplan.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;

/**
 * Opens a plan's page from its settings, which needs a Context, and fetches the plans.
 */
public interface TrainingClassPresenter extends LifecycleListener {

    void onItemClick(Context context, PlanSettings settings);

    void fetchPlans();
}
