/*
 * Shows a user's run history as a pull-to-refresh list with a month calendar header and a distance
 * bar chart, acting as the RecordListView that RunRecordListPresenterImpl drives. The presenter is
 * built in onResume2 for the current userId and pushes data back through showLaps, appendLaps,
 * showRecordSummary, showPageIndex and the two button-enable callbacks. Clicks, pulls and dialog
 * choices are forwarded to it. userId is first read from the fragment arguments in onCreate, then
 * replaced by the hosting activity's "uid" intent extra on each resume. Tapping a row opens
 * RunDetailActivity; long-press options with a confirmation dialog are wired only when userId
 * equals MyApplication.getSyncedAtUnused().
 */
package cn.evvinix.run.app.record.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.record.adapter.RunRecordAdapter;
import cn.evvinix.run.app.record.chart.DistanceBarChartView;
import cn.evvinix.run.app.record.model.RecordSplits;
import cn.evvinix.run.app.record.model.RecordSummary;
import cn.evvinix.run.app.record.presenter.RunLocusView;
import cn.evvinix.run.app.record.presenter.RunRecordListPresenterImpl;
import cn.evvinix.run.app.record.view.RecordListView;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.PlatformChecker;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.TimeHelper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class RecordListFragment extends BaseFragment implements
        RecordListView {

    private PullToRefreshListView listView;
    private View unsyncPanel;
    private DistanceBarChartView distanceChart;

    private RunRecordAdapter adapter;
    private RunLocusView presenter;
    private View prevButton;
    private TextView calendarText;
    /**
     * Cursor into recordPositions for taps on the unsync tip; onRecordStart advances it before
     * reading and wraps it, so it stays within 0..size-1.
     */
    private int positionIndex = 0;
    /**
     * List positions that onRecordStart scrolls between; when null or empty, the unsync panel is
     * hidden instead.
     */
    private List<Integer> recordPositions;
    private View nextButton;
    private TextView unsyncTipText;
    /**
     * Whose records are shown; 0 or the signed-in user's id allows pulling from both ends in
     * onResume2.
     */
    private long userId;

    /**
     * Stores userId under "uid" in the arguments. onCreate reads it back, so a fragment built any
     * other way has null arguments there.
     */
    public static BaseFragment newInstance(long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong("uid", userId);
        BaseFragment fragment = new RecordListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Handles a tap on the unsync tip by scrolling to the next stored position, wrapping at the
     * end. With three positions and positionIndex 2, it becomes 3, wraps to 0, and the list
     * scrolls to recordPositions.get(0). A single position is scrolled to directly, without
     * touching positionIndex.
     */
    private void onRecordStart() {
        if (recordPositions == null) {
            unsyncPanel.setVisibility(View.GONE);
        } else {
            int size = recordPositions.size();
            if (size <= 0) {
                unsyncPanel.setVisibility(View.GONE);
            } else if (size == 1) {
                int p = recordPositions.get(0);
                ((ListView) listView.getRefreshableView()).smoothScrollToPosition(p);
            } else {
                positionIndex++;
                if (positionIndex == recordPositions.size()) {
                    positionIndex = 0;
                }
                int p = recordPositions.get(positionIndex);
                ((ListView) listView.getRefreshableView()).smoothScrollToPosition(p);
            }
        }
    }

    /**
     * Prepares the calendar controls inside the empty view: both arrows disabled and the label set
     * to the current month in the "yyyy年MM月" pattern.
     */
    private void initCalendarHeader(View view) {
        view.findViewById(R.id.btn_previous).setEnabled(false);
        view.findViewById(R.id.btn_next).setEnabled(false);
        String text = TimeHelper.formatWithPattern(System.currentTimeMillis(), "yyyy年MM月");
        ((TextView) view.findViewById(R.id.tv_calendar)).setText(text);
    }

    /**
     * Finds the first non-paused record whose getPauseTime() equals startTime, sets it to endTime
     * and refreshes the list. Non-paused entries are cast to DetailedRecordSummary, and nothing
     * changes when no record matches.
     */
    @Override
    public void showRecordRange(long startTime, long endTime) {
        if (adapter != null && adapter.getCount() > 0) {
            for (RecordSummary s : adapter.getRecords()) {
                if (!s.isPaused()) {
                    RecordSummary.DetailedRecordSummary s2 = (RecordSummary.DetailedRecordSummary) s;
                    if (s2.getPauseTime() == startTime) {
                        s2.setPauseTime(endTime);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same lookup as showRecordRange, but matches recordId against getPauseTime() and stores
     * selected through setManualPaused.
     */
    @Override
    public void setRecordSelected(long recordId, boolean selected) {
        if (adapter != null && adapter.getCount() > 0) {
            for (RecordSummary s : adapter.getRecords()) {
                if (!s.isPaused()) {
                    RecordSummary.DetailedRecordSummary s2 = (RecordSummary.DetailedRecordSummary) s;
                    if (s2.getPauseTime() == recordId) {
                        s2.setManualPaused(selected);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        // The adapter starts with no records; showLaps and appendLaps fill it later.
        listView = (PullToRefreshListView) root.findViewById(R.id.lv_record_list);
        listView.setAdapter(adapter = new RunRecordAdapter(null, getActivity(), PlatformChecker.isOtherPlatform()));
        listView.setOnItemClickListener(null);

        // The header is inflated with the inner ListView as parent but not attached, so it gets
        // that parent's layout params before addHeaderView adds it. That header count is why click
        // positions are shifted below.
        LayoutInflater Inflater = LayoutInflater.from(getActivity());
        // 加入表头
        View header = Inflater.inflate(R.layout.layout_run_record_list_header,
                (ViewGroup) listView.getRefreshableView(), false);
        View empty = Inflater.inflate(R.layout.layout_run_record_list_empty,
                listView, false);
        ((ListView) listView.getRefreshableView()).addHeaderView(header);

        // With no records the list shows this empty view, which initCalendarHeader gives its own
        // disabled calendar controls.
        listView.setEmptyView(empty);

        initCalendarHeader(empty);
        // The arrows, label and chart are looked up through the pull-to-refresh wrapper, which
        // searches its child views, including the header; both arrows route to onClick.
        prevButton = listView.findViewById(R.id.btn_previous);
        prevButton.setOnClickListener(this);
        
        nextButton = listView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        
        calendarText = (TextView) listView.findViewById(R.id.tv_calendar);
        distanceChart = (DistanceBarChartView) listView.findViewById(R.id.chart_view);

        // Both pull directions end the refresh spinner on a fixed 2000 ms timer, independent of
        // the presenter's work. presenter is only assigned in onResume2, so these listeners rely
        // on that having run.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 2000);
                presenter.hideLoading();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 2000);
                presenter.showDuration(-1L);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Adapter positions exclude header views: with one header, tapping position 3
                // reads record 2.
                int heardCount = ((ListView) listView.getRefreshableView())
                        .getHeaderViewsCount();
                RecordSummary.DetailedRecordSummary s = (RecordSummary.DetailedRecordSummary) adapter
                        .getRecord(position - heardCount);
                long whichSign = s.getPauseTime();
                long uid = userId;
                boolean manual = s.isManualPaused();
                // The source tag is "1_" followed by the record's getPauseTime() value, e.g.
                // "1_1500" for 1500.
                String source = "1_" + whichSign;
                RunDetailActivity.start(getActivity(), whichSign, false, uid, manual, source);
                AnalyticsReporter.logEventId(getActivity(), "historyDetail");
                AnalyticsReporter.reportDuration(s.getPauseTime());
            }
        });

        // 增加本地删除功能
        if (userId == MyApplication.getSyncedAtUnused()) {
            ((ListView) listView.getRefreshableView())
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent,
                                View view, final int position, long id) {
                            // The first dialog lists the R.array.operation_delete options; only
                            // choice 0 opens the confirmation dialog.
                            DialogUtil.showAlertDialog(getActivity(),
                                    R.array.operation_delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            if (which == 0) {// 删除
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                                        getActivity());
                                                alertDialog
                                                        .setMessage(
                                                                "此条跑步记录将会永久删除，确定要这样做么？");
                                                alertDialog
                                                        .setPositiveButton(R.string.ok,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // position is the value captured at long-press time,
                                                                        // and the header count is read again on confirm. The
                                                                        // record is therefore resolved from the adapter as
                                                                        // it stands when the user confirms.
                                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                            int heardCount = ((ListView) listView
                                                                                    .getRefreshableView())
                                                                                    .getHeaderViewsCount();
                                                                            presenter
                                                                                    .showLocusData(adapter
                                                                                            .getRecord(position
                                                                                                    - heardCount));
                                                                        }
                                                                    }
                                                                });
                                                alertDialog
                                                        .setNegativeButton(R.string.cancel,
                                                                null);
                                                alertDialog.create().show();
                                            }
                                        }
                                    });
                            // Returning true consumes the long press, so the item click listener
                            // does not also fire.
                            return true;
                        }
                    });
        }

        // The unsync panel's close button and its tip text both go through onClick: close hides
        // the panel, and the tip runs onRecordStart.
        unsyncPanel = root.findViewById(R.id.fl_unsync_panel);
        unsyncTipText = (TextView) root.findViewById(R.id.tv_unsync_tip);
        ImageButton closeButton = (ImageButton) root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        unsyncTipText.setOnClickListener(this);
    }

    /**
     * splits.getDuration() is formatted with a year-month pattern, so it is treated as a
     * millisecond timestamp for the header label.
     */
    @Override
    public void showRecordSummary(RecordSplits splits) {
        distanceChart.setData(splits);
        String text = TimeHelper.formatWithPattern(splits.getDuration(), "yyyy年MM月");
        calendarText.setText(text);
    }

    /**
     * Replaces the adapter's records; appendLaps adds to them instead.
     */
    @Override
    public void showLaps(List<RecordSummary> records) {
        adapter.setRecords(records);
    }

    /**
     * This callback drives only the previous-month arrow; setEmptyState drives only the next one.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        this.prevButton.setEnabled(visible);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_record_list;
    }

    /**
     * A leftCounts above zero shows the panel with the count filled into R.string.unsync_records;
     * zero or a negative value hides it.
     */
    @Override
    public void showPageIndex(int leftCounts) {
        if (leftCounts > 0) {
            unsyncPanel.setVisibility(View.VISIBLE);
            unsyncTipText.setText(this.getString(R.string.unsync_records, leftCounts));
        } else {
            unsyncPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Outside MainActivity the title bar gets a back action that finishes the host activity;
     * inside MainActivity, the navigation icon opens the left drawer.
     */
    @Override
    protected void onStart2() {
        titleBar.setTitle(R.string.drawer_list_item_run_history);
        if (!(getActivity() instanceof MainActivity)) {
            titleBar.setLeftViewAsBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.LEFT);
                }
            });
        }
    }

    @Override
    public void appendLaps(List<RecordSummary> records) {
        
        adapter.addRecords(records);
    }

    @Override
    public void setEmptyState(boolean empty) {
        this.nextButton.setEnabled(empty);
    }

    @Override
    protected void onResume2() {
        // The activity's "uid" extra overrides the argument value on every resume. An intent
        // without that extra sets userId to 0, which the next check treats like the signed-in
        // user.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            userId = intent.getLongExtra("uid", 0L);
        }
        if (userId == 0 || userId == MyApplication.getUserProfile().userid) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            // Other users' histories can only be pulled from the end.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }
        
        // A fresh presenter is built on each resume, and getPresenter returns whichever one was
        // built last.
        presenter = new RunRecordListPresenterImpl(this, userId);
        presenter.showStatistics();
    }

    /**
     * onRetry shows the progress dialog, and refreshData dismisses it.
     */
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the value stored by newInstance, falling back to 0 when it is absent.
        userId = getArguments().getLong("uid", 0L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_close:
            unsyncPanel.setVisibility(View.GONE);
            break;
        case R.id.btn_previous:
            presenter.showRunMetrics();
            break;
        case R.id.btn_next:
            presenter.showMap();
            break;
        case R.id.tv_unsync_tip:
            onRecordStart();
            break;
        default:
            break;
        }
    }
}
