/*
 * View contract through which a presenter hands the home screen its medals, grouped as a
 * SparseArray of lists.
 */
package cn.evvinix.run.app.medal.callback;

import android.util.SparseArray;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.medal.model.MedalItem;

import java.util.List;

public interface MedalHomeView extends ViewActions {
  void setData(SparseArray<List<MedalItem>> medalList);
}
