package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;

import java.util.Calendar;
import java.util.Date;

/**
 * Collects the distance, cycle length, per-day answers and date range needed before a plan can be
 * submitted.
 */
public interface PlanFormPresenter extends LifecycleListener {

    void submitPlan();

    void setDistance(float distance);

    void setCycleDays(int cycleDays);

    void setDayItem(int index, int value);

    void setPlanDetails(TrainingPlanDetailsResponse planDetails);

    void setStartDate(Date startDate);

    Calendar getStartDate();

    void setEndDate(Date endDate);



}
