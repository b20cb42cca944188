/*
 * Shows one training class and lets the user start a plan from it. initData reads the class id
 * from the launching intent and finishes the activity if it is absent; otherwise it asks the
 * presenter to load details. showPlanDetail fills the texts, images and overlapping avatar row,
 * enables the join button and stores canMake in joinable. Clicking join shows an info dialog when
 * joinable is true. Otherwise it opens MakeTrainingPlanActivity2 with the loaded response and
 * reports an analytics event.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.presenter.TrainingDetailPresenter;
import cn.evvinix.run.app.trainingplan.presenter.TrainingDetailPresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingDetailView;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.DialogUtil;

public class TrainingClassDetailFragment extends BaseFragment implements
        TrainingDetailView {

    private final TrainingDetailPresenter presenter = new TrainingDetailPresenterImpl(this, TAG);

    private static final String TAG = TrainingClassDetailFragment.class.getSimpleName();
    private TextView  makeTrainingPlanButton;
    private ImageView postImage;
    private TextView nameText;
    private TextView titleText;
    private ImageView coachAvatar;
    private TextView coachText;
    private TextView collegeText;
    private ViewGroup joinedUsersPanel;
    private TextView joinedCountText;
    private TextView descriptionText;
    /**
     * Null until showPlanDetail runs; onClick checks it before starting the next activity.
     */
    private TrainingPlanDetailsResponse trainingClass;

    private String shareTitle = "我在示例APP上发现了一项 [燃脂跑训练]";
    private String shareContent = "快来加入训练计划， 跟我一起燃脂塑身吧!";
    /**
     * Holds canMake from the latest showPlanDetail and stays false before any load.
     */
    private boolean joinable;

    @Override
    public void showPlanDetail(TrainingPlanDetailsResponse trainingClass, boolean canMake) {
        MyApplication app = MyApplication.getInstance();
        this.trainingClass = trainingClass;
        collegeText.setText(trainingClass.getCoachFrom());
        joinedCountText.setText(app.getString(R.string.tip_of_joined_users,
                trainingClass.getParticipantNum()));
        coachText.setText(String.format("%s%s", app.getString(R.string.training_coach),
                trainingClass.getCoachName()));
        nameText.setText(trainingClass.getTrainName());
        titleText.setText(trainingClass.getTrainTitle());
        descriptionText.setText(trainingClass.getTrain());
        MyApplication.displayWithDefaults(trainingClass.getCoachIcon(), coachAvatar);
        MyApplication.displayWithDefaults(trainingClass.getBackUrl(), postImage);
        showJoinedUsers(trainingClass.getParticipantIcon());
        makeTrainingPlanButton.setEnabled(true);
        joinable = canMake;
    }

    /**
     * Draws up to as many overlapping round avatars as fit in the panel. With density 3, panel
     * height 120 and width 900: size = min(120, 96) = 96, maxIcons = 900 / 96 = 9, and each icon
     * starts 84 px after the previous one, overlapping by 12 px (4 dp).
     */
    private void showJoinedUsers(String[] icons) {
        joinedUsersPanel.removeAllViews();
        if (icons == null || icons.length <= 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        int userIconSize = (int) Math.min(joinedUsersPanel.getMeasuredHeight(), 32.0f * density);

        // An unmeasured panel gives height 0, so returning here also avoids dividing by zero on
        // the next line.
        if (userIconSize <= 0) {
            return;
        }
        int maxIcons = joinedUsersPanel.getMeasuredWidth() / userIconSize;
        float viewWidth = userIconSize - 4.0f * density;

        // maxIcons is counted with the full icon size while icons are placed at the smaller step,
        // so the last icon ends within the panel width.
        int numberOfIcons = Math.min(icons.length, maxIcons);
        for (int i = 0; i < numberOfIcons; i++) {
            RoundedImageView userIconView = addAvatarView(density, userIconSize, viewWidth, i);
            MyApplication.displayThumbnail(icons[i], userIconView);
        }
    }

    private RoundedImageView addAvatarView(float density, int userIconSize, float viewWidth,
                                           int i) {
        RoundedImageView userIconView = new RoundedImageView(getActivity());
        userIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        userIconView.setBorderColor(Color.WHITE);
        userIconView.setBorderWidth(1.0f * density);
        // A radius of just over half the size turns the square view into a circle.
        userIconView.setCornerRadius(userIconSize / 2 + 1.0f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(userIconSize,
                userIconSize, Gravity.CENTER_VERTICAL);
        // Each icon is offset by a multiple of viewWidth, less than the icon size, which creates
        // the overlap.
        params.leftMargin = (int) (i * viewWidth);
        joinedUsersPanel.addView(userIconView, params);
        return userIconView;
    }

    @Override
    public void onRecordStart() {
        // Disables join so it cannot be pressed again before the next showPlanDetail enables it.
        makeTrainingPlanButton.setEnabled(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_training_class_detail;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        postImage = (ImageView) rootView.findViewById(R.id.iv_training_post);
        nameText = (TextView) rootView.findViewById(R.id.tv_training_name);
        titleText = (TextView) rootView.findViewById(R.id.tv_training_title);
        coachAvatar = (ImageView) rootView.findViewById(R.id.iv_coach_avatar);
        coachText = (TextView) rootView.findViewById(R.id.tv_training_coach);
        collegeText = (TextView) rootView.findViewById(R.id.tv_coach_college);
        joinedUsersPanel = (ViewGroup) rootView.findViewById(R.id.fl_joined_users_panel);
        joinedCountText = (TextView) rootView.findViewById(R.id.tv_joined_users_count);
        descriptionText = (TextView) rootView.findViewById(R.id.tv_training_description);
        makeTrainingPlanButton = (TextView) rootView.findViewById(R.id.btn_join);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        titleBar.setTitle(R.string.training_overview);
    }

    @Override
    protected void initData() {
        // Shows a " - " placeholder count until details arrive.
        joinedCountText.setText(getString(R.string.tip_of_joined_users, " - "));
        postImage.setColorFilter(getResources().getColor(R.color.black_mask));
        makeTrainingPlanButton.setOnClickListener(this);
        // -1 is the default for a missing extra and leads to finishing the activity instead of
        // loading.
        int classId = getActivity().getIntent().getIntExtra(
                "intent_training_class_id", -1);
        if (classId != -1) {
            presenter.loadPlanDetail(classId);
        } else {
            getActivity().finish();
        }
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
    public void onClick(View v) {
        if (v.getId() == R.id.btn_join) {
            // When joinable is true, only an informational dialog with a dismiss button is shown
            // and nothing is started.
            if(joinable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("创建训练计划?");
                builder.setMessage("您有一项进行中的训练计划，若需创建此训练计划，请先结束训练中的计划。");
                builder.setPositiveButton("我知道了", null);
                builder.create().show();
            }
            else {

                if (trainingClass != null) {
                    Intent i = new Intent(getActivity(), MakeTrainingPlanActivity2.class);
                    i.putExtra("intent_train_plan_detail", trainingClass);
                    startActivity(i);
                } else {
                    showToast(R.string.toast_fail);
                }
                // Runs on this branch whether the activity was started or the failure toast was
                // shown.
                AnalyticsReporter.reportIntOp602(TrainingBiz.getProgramDays());
            }
        }
    }
}
