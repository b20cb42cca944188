/*
 * Callback that receives the joined training programs; the fragment treats null as empty.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.TrainProgramResultBean;

import java.util.List;

public interface JoinedClassView extends ViewActions {

  void showClasses(List<TrainProgramResultBean> classes);
}
