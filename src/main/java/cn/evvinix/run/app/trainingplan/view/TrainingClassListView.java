/*
 * Callbacks for the class list: mapped PlanSettings rows, a selected group id, and a message that
 * the presenter fills with the program id.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;

import java.util.List;

public interface TrainingClassListView extends ViewActions {

  void showTrainingClasses(List<PlanSettings> classes);

  void setSelectedGroup(int selectedItemId);

  void showMessage(String msg);
}
