/*
 * Shows a training program's schedule: a list of day items through TrainingScheduleAdapter, a
 * header ViewPager with one or two summary pages, and a title-bar menu for sharing or concluding
 * the plan. Each onResume2 builds a TrainingSchedulePresenterImpl with the program id from the
 * host activity's intent and calls its onRecordStart. The presenter answers through setClassList,
 * through onRetry and refreshData for the progress dialog, through getClassName for the
 * joined-plan dialog and through onRecordStart for the guide overlay. The header is built only
 * once, in initViews when TrainingBiz already has a program and otherwise on the first
 * setClassList, and headerInitialized records that it has been built.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.app.trainingsummary.adapter.TrainingScheduleAdapter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.entity.TrainingScheduleInfo;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingInfoView;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingSchedulePresenterImpl;
import cn.evvinix.run.app.trainingsummary.view.TrainingListView;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class TrainingScheduleFragment extends BaseFragment implements TrainingListView {

    private TrainingScheduleAdapter adapter;

    private TrainingInfoView presenter;

    /**
     * Backing list handed to the adapter; setClassList clears and refills this same instance, so
     * the adapter sees the new rows.
     */
    private ArrayList<TrainingScheduleInfo> schedules = new ArrayList<>();

    private ListView listView;

    private LinearLayout indicatorLayout;

    private ViewPager headerPager;

    /**
     * Set at the start of setupHeader, so later setClassList calls do not build the header again.
     */
    private boolean headerInitialized;

    /**
     * This title and the content below are sent unchanged to every share target.
     */
    private final String shareTitle = "我在用示例运动APP进行［5KM训练跑］/ [燃脂训练跑] ";

    private final String shareContent = "点击查看我的训练计划，加入示例运动一起训练吧！";

    /**
     * Builds a two-row action sheet whose shared click listener picks the action by the tapped
     * row's index in menuLayout. The rows must therefore be added in menuItems order, and the
     * sheet is dismissed after either action.
     */
    private void showShareMenu() {
        final ActionSheetDialog dialog = new ActionSheetDialog(getActivity());
        final LinearLayoutCompat menuLayout = new LinearLayoutCompat(getActivity());
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundResource(R.color.Cbg);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = menuLayout.indexOfChild(v);

                if (idx == 0) {
                    // share this plan
                    showShareDialog();
                } else if (idx == 1) {
                    // conclude current plan
                    showConcludeDialog();
                }

                dialog.dismiss();
            }
        };

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        String[] menuItems = { getString(R.string.share_training_plan), getString(R.string.complete_training_plan) };
        for (String item : menuItems) {
            TextView layout = (TextView) layoutInflater
                    .inflate(R.layout.layout_default_action, menuLayout, false);
            layout.setText(item);
            LinearLayoutCompat.LayoutParams lp = (LinearLayoutCompat.LayoutParams) layout.getLayoutParams();
            // Margins are in pixels; the 1 px gap lets the Cbg background of menuLayout show
            // between rows as a divider line.
            lp.topMargin = 1;
            layout.setOnClickListener(clickListener);
            menuLayout.addView(layout);
        }

        // The last row, the conclude action, gets the Cassist_2 color.
        TextView lastView = (TextView) menuLayout.getChildAt(menuItems.length - 1);
        lastView.setTextColor(getResources().getColor(R.color.Cassist_2));

        dialog.setContentView(menuLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    private void showShareDialog() {
        final ShareDialog mShareDialog = new ShareDialog(getActivity(), false);
        mShareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onTargetSelected(int which) {
                // The presenter's getTitle supplies the link that is shared; when it is null,
                // choosing a target does nothing.
                String url = presenter.getTitle();
                if (url == null) {
                    return;
                }

                // Target indexes map as 0 Weixin chat (tv_weixin; shareWebpageTimeline sends to the
                // session), 1 Weixin timeline (shareWebpageSession), 2 Weibo, 3 QQ; each image
                // target decodes its own 200x200 thumbnail.
                if (which == 3) {
                    // QQ gets no thumbnail; the cast requires the host activity to be a
                    // BaseActivity, which TrainingScheduleActivity is.
                    QqHelper.shareWebPageToQq((BaseActivity) getActivity(), url, shareTitle,
                            shareContent);
                } else if (which == 2) {
                    Bitmap thumb = BitmapUtil.decodeResourceScaled(getResources(),
                            R.drawable.icon_share, 200, 200);
                    WeiboHelper.shareWebpage(getActivity(), url, shareTitle, shareContent, thumb);
                } else if (which == 0) {
                    WeixinHelper.shareWebpageTimeline(url, shareTitle, shareContent,
                            BitmapUtil.decodeResourceScaled(getResources(),
                                    R.drawable.icon_share, 200, 200));
                } else if (which == 1) {
                    WeixinHelper.shareWebpageSession(url, shareTitle, shareContent,
                            BitmapUtil.decodeResourceScaled(getResources(),
                                    R.drawable.icon_share, 200, 200));
                }
            }
        });
        mShareDialog.show();
    }

    private void showConcludeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sure_to_conclude_current_training);
        builder.setMessage(R.string.tips_of_conclude_current_training);
        // A null listener makes Cancel only close the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming hands the conclusion to the presenter's hideLoading.
                presenter.hideLoading();
            }
        });
        builder.create().show();
    }

    /**
     * Expects TrainingBiz.getTrainingProgram to return a program; initViews checks for one before
     * calling this.
     */
    private void setupHeader() {
        headerInitialized = true;
        // list view header
        TrainingProgramInfo program = TrainingBiz.getTrainingProgram();
        titleBar.setTitle(program.trainName);

        // With weight tracking, the pager holds the summary and weight pages and the indicator
        // follows the page. With noWeight, only the summary page exists and the indicator is
        // hidden but keeps its space.
        if (!program.noWeight) {
            // This local adapter shadows the list adapter field.
            SchedulePagerAdapter adapter = new SchedulePagerAdapter(getChildFragmentManager(),
                    false);
            headerPager.setAdapter(adapter);

            headerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        // The indicator is mirrored with scaleX -1 on page 1 and restored to 1 on
                        // page 0 instead of being redrawn.
                        indicatorLayout.setScaleX(1);
                    } else if (position == 1) {
                        indicatorLayout.setScaleX(-1);
                    }
                }
            });
        } else {
            indicatorLayout.setVisibility(View.INVISIBLE);
            SchedulePagerAdapter adapter = new SchedulePagerAdapter(getChildFragmentManager(),
                    true);
            headerPager.setAdapter(adapter);
        }
    }

    /**
     * Shows the guide overlay on today's exercise button, which is looked up in this fragment's
     * view tree, where the summary page inside the header pager places it. The method returns
     * without a dialog while the view or the button is not there.
     */
    @Override
    public void onRecordStart() {
        View root = getView();
        if (root == null) {
            return;
        }

        View view = root.findViewById(R.id.btn_today_exercise);
        if (view == null) {
            return;
        }

        // Using the child fragment manager ties the dialog to this fragment, with "guide_dialog"
        // as its tag.
        TrainingGuideDialog.newInstance((ImageView) view).show(getChildFragmentManager(),
                "guide_dialog");
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        listView = (ListView) root.findViewById(R.id.lv_day_trainings);
        adapter = new TrainingScheduleAdapter(schedules, getActivity());
        listView.setAdapter(adapter);
        // The adapter also serves as the row click handler.
        listView.setOnItemClickListener(adapter);

        indicatorLayout = (LinearLayout) root.findViewById(R.id.ll_train_indicator);
        headerPager = (ViewPager) root.findViewById(R.id.vp_training_header);

        // When a program is already known the header is built now; otherwise setClassList builds
        // it later.
        if (TrainingBiz.getTrainingProgram() != null) {
            setupHeader();
        }
    }

    @Override
    public void setClassList(List<TrainingScheduleInfo> scheduleInfos) {
        if (!headerInitialized) {
            setupHeader();
        }

        // Contents are replaced in place and the adapter is notified before the scroll target is
        // worked out.
        schedules.clear();
        schedules.addAll(scheduleInfos);
        adapter.notifyDataSetChanged();

        // get to current week
        int offset = -1;
        for (int i = 0; i < scheduleInfos.size(); i++) {
            TrainingScheduleInfo item = scheduleInfos.get(i);
            // Items whose isActive() is false are treated as ExerciseItem, and the cast fails on
            // any other kind.
            if (!item.isActive()) {
                TrainingScheduleInfo.ExerciseItem ex = (TrainingScheduleInfo.ExerciseItem) item;
                if (ex.isToday()) {
                    // Recoup mode is switched on only when today's exercise type is 1, and off
                    // otherwise.
                    adapter.setRecoupMode(ex.getExerciseType() == 1);
                    // The offset points at the first day of today's week: today's row at index 10
                    // with day of week 3 gives 10 - 3 + 1 = 8. Only the first item that is today
                    // counts.
                    offset = i - ex.getDayOfWeek() + 1;
                    break;
                }
            }
        }

        // An offset of 0 or less, including -1 when no item is today, leaves the list where it is.
        if (offset > 0) {
            // use delay to refresh the position
            final int position = offset;
            // The 800 ms wait gives the list time to lay out the new rows before scrolling; the
            // row at the offset then ends at the top edge.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(position, 0);
                }
            }, 800);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_training_schedule;
    }

    @Override
    protected void onStart2() {
        // Back finishes the host activity, and any menu item opens the share menu.
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        titleBar.setTitle(R.string.training_plan);
        titleBar.setMenuAction(R.menu.menu_more, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showShareMenu();
                return true;
            }
        });
    }

    @Override
    protected void onResume2() {
        // The id is the extra that TrainingScheduleActivity.start puts in the intent; a new
        // presenter replaces the old one on each resume.
        String trainingProgId = getActivity().getIntent().getStringExtra(
                "intent_training_program_id");
        presenter = new TrainingSchedulePresenterImpl(this, trainingProgId);

        presenter.onRecordStart();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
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
    public void getClassName() {
        // Shows a one-button dialog with the begin_train title and the join_train_success_check_it
        // message; the button only closes it.
        LogUtil2.debug("TrainingScheduleFragment", "showTrainCreatedView() called with: " + "");
        CustomAlertDialog
                .Builder builder = new CustomAlertDialog.Builder(getActivity())
                .setIcon(R.drawable.img_alert_dialog_top_train).setTitle(R.string.begin_train)
                .setMessage(R.string.join_train_success_check_it)
                .setPositiveButton(R.string.i_see, null);
        builder.create().show();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds its page fragments once in the constructor. Position 0 is always a
     * SimpleTrainingSummaryFragment and position 1, when present, a WeightSummaryFragment, so the
     * page count is the array length, 1 or 2.
     */
    private class SchedulePagerAdapter extends FragmentPagerAdapter {

        private Fragment[] fragments;

        public SchedulePagerAdapter(FragmentManager fm, boolean singleWeekSummary) {
            super(fm);
            if (singleWeekSummary) {
                fragments = new Fragment[] { new SimpleTrainingSummaryFragment() };
            } else {
                fragments = new Fragment[2];
                fragments[0] = new SimpleTrainingSummaryFragment();
                fragments[1] = new WeightSummaryFragment();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; positions outside 0 to count - 1 throw
            // ArrayIndexOutOfBoundsException.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }
}
