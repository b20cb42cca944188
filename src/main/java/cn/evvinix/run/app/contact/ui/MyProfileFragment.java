/*
 * Shows the signed-in user's profile screen: header image, avatar, name, gender, run totals, the
 * unread medal count and a list of best records. On each onResume2 it fills the header from the
 * profile held by MyApplication, creates a new ProfilePresenter and asks it to load the activity
 * summary and the best records. Results come back through the ContactListView callbacks
 * showContactInfo and showContacts, and failures come back through getClassName and hideLoading,
 * which open retry dialogs. EventBus delivers profile and contact updates to the two onEvent
 * methods while the fragment is registered, from initViews until onDestroy. When the fragment is
 * shown again after being hidden, it reloads both lists and the medal count.
 */
package cn.evvinix.run.app.contact.ui;

import de.greenrobot.event.EventBus;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.contact.e.ContactDataWrapper;
import cn.evvinix.run.app.contact.f.ProfilePresenter;
import cn.evvinix.run.app.contact.f.ProfileView;
import cn.evvinix.run.app.contact.view.ContactListView;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.medal.biz.MedalBiz;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.app.setting.ui.ProfileSettingActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.ActivityBestBean;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class MyProfileFragment extends BaseFragment implements ContactListView {

    /**
     * Counts only the completed records built by createBestRecordView during the current
     * showContacts pass. showContacts resets it to 0 before building the rows and writes it into
     * bestRecordsView afterwards.
     */
    private int bestRecordCount;

    private TextView medalsView;
    private TextView bestRecordsView;
    private ImageView headerView;
    private RoundedImageView avatarView;
    private TextView nameView;
    private ImageView genderView;
    private TextView totalDistanceView;
    private TextView totalHourView;
    private TextView averageSpeedView;

    /**
     * A new ProfilePresenter replaces this on every onResume2. getPresenter hands it to the base
     * class, and the retry dialogs call whichever presenter is current when they are tapped.
     */
    private ProfileView presenter;
    private LinearLayout bestRecordsPanel;

    @Override
    public void onClick(View v) {

        // Only medalsView and avatarView have this fragment as their click listener (set in
        // initViews), so clicks are told apart by comparing view identity.
        if (v == medalsView) {

            presenter.openMedals(getActivity());
            // Code 1 marks a tap on the medals entry. Code 2 is reported when a best record is
            // opened.
            AnalyticsReporter.reportShortOp315((short) 1);

        } else if (v == avatarView) {

            // The viewer takes the icon URL from the profile MyApplication holds at tap time, with
            // avatarView as the source view.
            UserBaseInfoBean userInfo = MyApplication.getUserProfile();
            ImageViewerActivity.open(getActivity(), avatarView, userInfo.iconUrl);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Called with this fragment. The matching call with this fragment is made in initViews.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {

        avatarView = (RoundedImageView) rootView.findViewById(R.id.iv_avatar);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        headerView = (ImageView) rootView.findViewById(R.id.iv_header);
        genderView = (ImageView) rootView.findViewById(R.id.iv_gender);
        totalDistanceView = (TextView) rootView.findViewById(R.id.tv_total_distance);
        totalHourView = (TextView) rootView.findViewById(R.id.tv_total_hour);
        averageSpeedView = (TextView) rootView.findViewById(R.id.tv_average_speed);
        // The three run-stat views get the typeface once here; updateRunStats only changes their
        // text later.
        FontUtils.applyTypeface(totalDistanceView, totalHourView, averageSpeedView);

        medalsView = (TextView) rootView.findViewById(R.id.tv_my_medals);
        bestRecordsView = (TextView) rootView.findViewById(R.id.tv_my_best_records);
        bestRecordsPanel = (LinearLayout) rootView.findViewById(R.id.ll_my_best_records_panel);

        medalsView.setOnClickListener(MyProfileFragment.this);
        avatarView.setOnClickListener(MyProfileFragment.this);
        // Both onEvent overloads receive events only between this register call and the unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.fragment_my_profile;
    }

    @Override
    protected void onStart2() {

        // The navigation button opens the drawer of the host activity. The cast requires the host
        // to be a MainActivity, whereas onPause2 and onStop2 check for this with instanceof.
        titleBar.setNavigationIcon(R.drawable.img_menu_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).getDrawerLayout().openDrawer(Gravity.START);
            }
        });
        // The overflow item opens showMoreDialog, and returning true marks the click as handled.
        titleBar.setMenuAction(R.menu.menu_more, new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showMoreDialog();
                return true;
            }
        });
        titleBar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume2() {

        // "-" is a placeholder until showContacts replaces it with the count of completed records.
        medalsView.setText(getString(R.string.my_medals, MedalBiz.getUnreadMedalCount()));
        bestRecordsView.setText(getString(R.string.my_best_records, "-"));

        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        updateUserInfo(userInfo);

        // Both loads start together. Their results arrive separately through showContactInfo and
        // showContacts, or through the two failure dialogs.
        presenter = new ProfilePresenter(MyProfileFragment.this, "MyProfileFragment");
        presenter.loadActivitySummary();
        presenter.loadActivityBest();
    }

    @Override
    protected LifecycleListener getPresenter() {

        return presenter;
    }

    @Override
    public void refreshData() {

        // Closes the progress dialog that onRetry opens.
        DialogUtil.dismissProgress();
    }

    @Override
    public void onRetry() {

        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void onPause2() {

        // While the fragment is paused inside MainActivity, the navigation icon switches to the
        // variant with a dot; onStop2 puts back the plain icon.
        if (getActivity() instanceof MainActivity) {

            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    @Override
    public void onStop2() {

        if (getActivity() instanceof MainActivity) {

            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    @Override
    public void showContactInfo(ActivitySummery summery) {

        // updateRunStats ignores the result if the fragment is detached or the summary has no
        // metrics.
        updateRunStats(summery);
    }

    @Override
    public void showContacts(List<ActivityBestBean> list) {

        // Old rows are removed first, so repeated loads (on every resume and every unhide) do not
        // stack duplicate rows.
        bestRecordsPanel.removeAllViews();

        // Every record gets a row, but only completed ones raise bestRecordCount. For example,
        // three records of which two are complete give 3 rows and a count of 2.
        int size = FormatUtils.sizeOrDefault(list, 0);
        bestRecordCount = 0;

        if (size > 0) {

            for (ActivityBestBean record : list) {

                View view = createBestRecordView(record);
                bestRecordsPanel.addView(view);
            }
        }

        bestRecordsView.setText(getString(R.string.my_best_records, bestRecordCount));
    }

    public static MyProfileFragment newInstance() {

        return new MyProfileFragment();
    }

    @Override
    public void getClassName() {

        // Non-cancelable dialog reporting that the activity summary failed to load. Retry calls
        // loadActivitySummary again on the current presenter, and Cancel only closes the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.get_user_activity_summary_failed);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                presenter.loadActivitySummary();
            }
        });

        builder.setNegativeButton(R.string.cancel, null).setCancelable(false).create().show();
    }

    @Override
    public void hideLoading() {

        // Same pattern for the best records: Retry calls loadActivityBest again, and Cancel only
        // closes the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.get_user_best_records_failed);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                presenter.loadActivityBest();
            }
        });

        builder.setNegativeButton(R.string.cancel, null).setCancelable(false).create().show();
    }

    /**
     * A posted profile object refills the header through updateUserInfo; a null one is ignored.
     */
    public void onEvent(UserBaseInfoBean userInfo) {

        LogUtil2.debug("MyProfileFragment", "onEvent UserBaseInfoBean");

        if (userInfo != null) {

            updateUserInfo(userInfo);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        LogUtil2.debug("MyProfileFragment", "hidden = " + hidden);
        // Becoming visible reloads the summary and the best records and refreshes the medal count.
        // Unlike onResume2, it does not refill the header.
        if (!hidden) {

            presenter.loadActivitySummary();
            presenter.loadActivityBest();
            medalsView.setText(getString(R.string.my_medals, MedalBiz.getUnreadMedalCount()));
        }
    }

    public void updateRunStats(ActivitySummery activitySummery) {

        // isAdded guards the getString-free view updates against a detached fragment, and missing
        // metrics leave the previous values on screen.
        if (isAdded() && activitySummery != null && activitySummery.metrics != null) {

            // total time is in seconds, total distance in meters
            String totalHour = FormatUtils.formatSpeed(activitySummery.metrics.totalDuration * 1.0f / 3600);
            // Multiplying by 1.0f forces float division, so 5400 seconds gives 1.5 hours rather
            // than 1. Dividing by 1000.0f turns 12500 meters into 12.5 km.
            String totalDistance = FormatUtils.formatDistance(activitySummery.metrics.totalDistance / 1000.0f);
            totalHourView.setText(totalHour);
            // The pace formatter takes the raw duration and distance, not the converted hour and
            // km values.
            averageSpeedView.setText(FormatUtils.formatPace(activitySummery.metrics.totalDuration, activitySummery.metrics.totalDistance));
            totalDistanceView.setText(totalDistance);
        }
    }

    public void onEvent(ContactDataWrapper dataWrapper) {

        LogUtil2.debug("MyProfileFragment", "onEvent FriendMemoChangeEvent");

        SimpleUserInfoBean user = dataWrapper.getData();
        // Only a change to the signed-in user's own entry renames this header. Uses getDisplayName
        // on the entry, whereas updateUserInfo uses getRemarkOrName.
        if (user != null && user.userId == MyApplication.getSyncedAtUnused()) {
            nameView.setText(ContactUtil.getDisplayName(user));
        }
    }

    private void updateUserInfo(UserBaseInfoBean userInfo) {

        // The gender value becomes the image level of genderView, which selects the drawable
        // shown.
        genderView.setImageLevel(userInfo.gender);
        // The header name prefers a remark for this user id and falls back to the nickname, as
        // ContactUtil resolves it.
        nameView.setText(ContactUtil.getRemarkOrName(userInfo.userid, userInfo.nickname));
        MyApplication.displayAvatar(userInfo.iconUrl, avatarView);
        MyApplication.displayImage(userInfo.timelineBackUrl, headerView, MyApplication.getDefaultDisplayOptions());
    }

    private View createBestRecordView(final ActivityBestBean record) {

        // Inflating against bestRecordsPanel without attaching gives the row the panel's layout
        // params; showContacts adds the row itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_best_record, bestRecordsPanel, false);
        TextView nameView = (TextView) view.findViewById(R.id.tv_record_name);
        TextView recordDate = (TextView) view.findViewById(R.id.tv_record_date);
        TextView recordResult = (TextView) view.findViewById(R.id.tv_record_result);
        FontUtils.applyTypeface(recordResult);

        nameView.setText(record.bestName);

        // Only records with isComplete == 1 get a date, a result, a click handler and a place in
        // bestRecordCount.
        if (record.isComplete == 1) {

            recordDate.setText(TimeHelper.formatDate(record.runTime));

            // Type 0 shows bestValue as a km distance and type 1 as a padded duration. Any other
            // type leaves the result text as it was inflated.
            if (record.type == 0) {

                recordResult.setText(getString(R.string.distance_of_km, FormatUtils.formatDistance(record.bestValue)));

            } else if (record.type == 1) {

                recordResult.setText(TimeHelper.formatDurationPadded((long) record.bestValue));
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    long activityId = record.activityID;
                    // The activity id is also passed as a string with a "1_" prefix, so activity
                    // 42 becomes "1_42".
                    String id = "1_" + activityId;
                    // The detail screen receives true only when record.visibility is exactly 1.
                    boolean visibility = record.visibility == 1;

                    RunDetailActivity.start(getActivity(), activityId, false, MyApplication.getSyncedAtUnused(), visibility, id);
                    AnalyticsReporter.reportShortOp315((short) 2);
                }
            });
            bestRecordCount++;

        } else {

            // Incomplete rows lose their v_enter view and stay unclickable.
            ViewUtil.removeViewById(view, R.id.v_enter);
        }

        return view;
    }

    private void openMyCode() {

        // The 309 event is reported before the screen launches, and the stored profile goes along
        // under the "user" extra.
        AnalyticsReporter.reportOp309();
        Intent intent = new Intent(getActivity(), MyCodeActivity.class);
        intent.putExtra("user", MyApplication.getUserProfile());
        startActivity(intent);
    }

    private void showMoreDialog() {

        // The order of R.array.operation_my_profile maps index 0 to the code screen and index 1 to
        // the profile settings; any other index does nothing.
        DialogUtil.showAlertDialog(getActivity(), R.array.operation_my_profile, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case 0:

                        openMyCode();
                        break;

                    case 1:

                        openProfileSettings();
                        break;
                }
            }
        });
    }

    private void openProfileSettings() {

        startActivity(new Intent(getActivity(), ProfileSettingActivity.class));
    }
}
