/*
 * Declares a lifecycle-aware form presenter: setters for a float, an int, a per-index choice, plan
 * details and two dates, a Calendar getter for one date, and submit.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;

import java.util.Calendar;
import java.util.Date;

public interface PlanFormPresenter extends LifecycleListener {

    void submit();

    void setWeight(float distance);

    void setHeight(int cycleDays);

    void setIssueChoice(int index, int value);

    void setPlanDetails(TrainingPlanDetailsResponse planDetails);

    void setBirthDate(Date startDate);

    Calendar getBirthDate();

    void setStartDate(Date endDate);



}
