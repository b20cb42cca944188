/*
 * Shows the list of training classes and forwards taps on them to a presenter. Each time the
 * fragment resumes, the presenter fetches the plans and hands them back through
 * showTrainingClasses into the list adapter. The presenter can also call back setSelectedGroup,
 * which opens a finished-training dialog that leads to the class detail screen, or showMessage,
 * which opens the completion screen. onRetry and refreshData show and dismiss a progress dialog.
 * The title bar's navigation icon is swapped on pause and on stop.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.record.ui.TrainingProjectCompletionActivity;
import cn.evvinix.run.app.trainingplan.adapter.ClassFullAdapter;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;
import cn.evvinix.run.app.trainingplan.presenter.TrainingClassListPresenterImpl;
import cn.evvinix.run.app.trainingplan.presenter.TrainingClassPresenter;
import cn.evvinix.run.app.trainingplan.view.TrainingClassListView;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.utils.DialogUtil;

import java.util.List;

public class TrainingClassListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        TrainingClassListView {
    private static final String TAG = TrainingClassListFragment.class.getSimpleName();
    /**
     * Built when the field is initialised, with this fragment as its view and the class tag;
     * getPresenter returns this same instance as the LifecycleListener.
     */
    TrainingClassPresenter presenter = new TrainingClassListPresenterImpl(this, TrainingClassListFragment.TAG);
    private ClassFullAdapter adapter;

    public static BaseFragment newInstance() {
        return new TrainingClassListFragment();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        ListView unauthorizedGroupList = (ListView) rootView.findViewById(R.id.lv_all_class_list);
        // The adapter is created and assigned inline here, so showTrainingClasses and onItemClick
        // depend on initViews having run first.
        unauthorizedGroupList.setAdapter(adapter = new ClassFullAdapter(getActivity()));
        unauthorizedGroupList.setOnItemClickListener(this);
    }

    @Override
    public void showTrainingClasses(List<PlanSettings> classes) {
        adapter.setClasses(classes);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_training_class_list;
    }

    @Override
    public void setSelectedGroup(final int classId) {
        // The dialog has only a positive button; pressing it opens the class detail screen for the
        // classId the presenter supplied.
        new CustomAlertDialog.Builder(getActivity())
                .setIcon(R.drawable.img_alert_dialog_top_2)
                .setTitle(R.string.training_is_over)
                .setMessage(R.string.msg_training_is_over_tks_for_taking)
                .setPositiveButton(R.string.restart_training, new CustomAlertDialog.DialogListeners.OnButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        Intent intent = new Intent(getActivity(), TrainingClassDetailActivity.class);
                        // The captured classId travels in the intent under the extra key
                        // intent_training_class_id.
                        intent.putExtra("intent_training_class_id", classId);
                        getActivity().startActivity(intent);

                    }
                })
                .create()
                .show();
    }

    @Override
    public void showMessage(String message) {
        TrainingProjectCompletionActivity.start(getActivity(), message);
    }

    @Override
    protected void onStart2() {
        titleBar.setTitle(R.string.training_plan);
        titleBar.setNavigationView(R.drawable.img_main_menu_level, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.START);
            }
        });
    }

    @Override
    protected void onResume2() {
        // Plans are fetched again on every resume, so the list reloads after the user returns from
        // another screen.
        presenter.fetchPlans();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void onPause2() {
        // The title bar may still be null here; pause shows the icon with a dot, and the stop that
        // follows replaces it with the plain icon.
        if (titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    @Override
    public void onStop2() {
        if (titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is resolved to an item through the adapter, and the presenter decides
        // what the tap does.
        presenter.onItemClick(getActivity(), adapter.getItemAt(position));
    }

}
