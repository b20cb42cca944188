/*
 * Shows a user's best results as a vertical stack of rows, with one row inflated per record. The
 * user id travels in the fragment arguments and is read in onCreate. Each onResume2 builds a fresh
 * BestRecordPresenter and asks it to load that user's records; the results come back through
 * showRecommendList, which rebuilds the panel. A completed record shows a date and a value
 * formatted by its type, and a tap opens the run-detail screen. An incomplete record loses its
 * enter indicator and gets no click handler.
 */
package cn.evvinix.run.app.moments.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.moments.presenter.BestRecordPresenter;
import cn.evvinix.run.app.moments.view.MomentRecommendView;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.message.ActivityBestBean;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class BestRecordFragment  extends BaseFragment implements MomentRecommendView{

    private long uid;
    private BestRecordPresenter  presenter;
    private LinearLayout panelLayout ;


    /**
     * The row is inflated against panelLayout without being attached, so it takes the panel's
     * layout params. Adding it is left to showRecommendList.
     */
    private View createRecordView(final ActivityBestBean data) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.layout_best_record,panelLayout,false);
        TextView recordName = (TextView) layout.findViewById(R.id.tv_record_name);
        TextView recordDate = (TextView) layout.findViewById(R.id.tv_record_date);
        TextView  recordResult = (TextView) layout.findViewById(R.id.tv_record_result);
        FontUtils.applyTypeface(recordResult);
        recordName.setText(data.bestName);
        if (data.isComplete == 1) {
            recordDate.setText(TimeHelper.formatDate(data.runTime));
            // Type 0 shows the value as a kilometre distance. Type 1 casts it to long and shows it
            // as a padded duration. Any other type leaves the result text as inflated.
            if (data.type == 0) {
                recordResult.setText(getString(R.string.distance_of_km, FormatUtils.formatDistance(data.bestValue)));
            } else if (data.type == 1) {
                recordResult.setText(TimeHelper.formatDurationPadded((long) data.bestValue));
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long activityId = data.activityID;
                    // The metrics key is the prefix "1_" followed by the activity id; for example,
                    // id 42 gives "1_42".
                    String metrics = "1_" + activityId;
                    // Only a visibility value of 1 counts as visible; any other value passes
                    // false.
                    boolean visibility = data.visibility == 1;
                    RunDetailActivity.start(getActivity(), activityId, false, uid, visibility, metrics);
                }
            });
        } else {
            // Incomplete records show only their name and have no click listener.
            ViewUtil.removeViewById(layout, R.id.v_enter);
        }
        return layout;
    }

    public static BestRecordFragment newInstance(long uid) {
        Bundle args = new Bundle();
        args.putLong("uid",uid);
        BestRecordFragment fragment = new BestRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getArguments().getLong("uid");
    }

    @Override
    protected void initViews(View rootView, Bundle savedState) {
        panelLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_best_records_panel);
    }

    @Override
    public void showRecommendList(List<ActivityBestBean> data) {
        // Old rows are cleared first, because this runs after every load and each resume triggers
        // one. Rows are added only when sizeOrDefault reports a positive size.
        panelLayout.removeAllViews();
        int size = FormatUtils.sizeOrDefault(data, 0);
        if (size > 0) {
            for (ActivityBestBean  bestBean : data ) {
                View records = createRecordView(bestBean);
                panelLayout.addView(records);
            }
        }
    }



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_best_record;
    }

    @Override
    protected void onStart2() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        titleBar.setTitle("最好成绩");

    }

    @Override
    protected void onResume2() {
        // A new presenter replaces the previous one on every resume, and getPresenter returns
        // whichever instance is current.
        presenter = new BestRecordPresenter(this, "BestRecordFragment");
        presenter.loadBestRecords(uid);
    }

    @Override
    public void onRetry() {
        // The progress dialog shown here stays up until refreshData dismisses it.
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

    }
}
