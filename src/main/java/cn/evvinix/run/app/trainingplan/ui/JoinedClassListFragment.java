/*
 * Shows the training programs the user has joined, as delivered by the presenter through
 * showClasses. A null list swaps the list for an empty view. A long press opens a dialog built
 * from the operation_delete items; choosing the first item passes that row's train id to the
 * presenter. Progress is shown in onRetry and dismissed in refreshData.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.support.v7.app.AlertDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.adapter.ClassJoinedAdapter;
import cn.evvinix.run.app.trainingplan.presenter.JoinedClassPresenter;
import cn.evvinix.run.app.trainingplan.presenter.ToastView;
import cn.evvinix.run.app.trainingplan.view.JoinedClassView;
import cn.evvinix.run.message.TrainProgramResultBean;
import cn.evvinix.run.utils.DialogUtil;

import java.util.List;

public class JoinedClassListFragment extends BaseFragment implements JoinedClassView {

  private ListView listView;
  private View emptyView;
  private ClassJoinedAdapter classAdapter;

  private ToastView presenter = new JoinedClassPresenter(this, "JoinedClassListFragment");

  @Override
  protected void initViews(View rootView, Bundle savedInstanceState) {
    listView = (ListView) rootView.findViewById(R.id.lv_history_trainings);
    // The adapter is created here, so showClasses can only fill rows after initViews has run.
    listView.setAdapter(classAdapter = new ClassJoinedAdapter());
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Taken from the adapter by position; the cast assumes every row is a
        // TrainProgramResultBean.
        final TrainProgramResultBean trainResult =
            (TrainProgramResultBean) classAdapter.getItem(position);

        new AlertDialog.Builder(getActivity())
            .setItems(R.array.operation_delete,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Only the first dialog item acts; tapping any other item just closes the
                    // dialog.
                    if (which == 0) {
                      presenter.showToast(trainResult.trainId);
                    }
                  }
                })
            .create()
            .show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
      }
    });
    emptyView = rootView.findViewById(R.id.empty_view);
  }

  @Override
  public void showClasses(List<TrainProgramResultBean> classes) {
    // An empty but non-null list still shows the list view, with no rows, rather than the empty
    // view.
    if (classes != null) {
      listView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      classAdapter.setClasses(classes);
    }else {
      listView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_joined_class_list;
  }

  @Override
  protected void onStart2() {
    titleBar.setLeftViewAsBack(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        JoinedClassListFragment.this.getActivity().finish();
      }
    });
    titleBar.setTitle(R.string.history_trainings);
  }

  @Override protected void onResume2() {
    // Called on every resume, not just the first.
    presenter.hideProgress();
  }

  @Override public void onClick(View v) {
  }

  @Override public void onRetry() {
    DialogUtil.showProgress(getActivity());
  }

  @Override public void refreshData() {
    DialogUtil.dismissProgress();
  }

  @Override protected LifecycleListener getPresenter() {
    return presenter;
  }
}
