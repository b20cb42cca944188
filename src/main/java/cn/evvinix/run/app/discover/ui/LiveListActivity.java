/*
 * Lists live broadcasts fetched with RunningFriendListRequest and keeps their running durations
 * ticking. onResume starts two CountDownTimers: one reloads the list every ten seconds, and one
 * advances elapsedTicks every second and rewrites the duration text of visible live rows. onPause
 * cancels and nulls both, so they restart on the next resume. Each successful response resets
 * elapsedTicks to 0 together with the new data, so a row shows its reported duration plus the
 * seconds since the last reload. Tapping a row opens LivingRoomActivity for that item's liveID.
 */
package cn.evvinix.run.app.discover.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.moments.adapter.item.RunLiveHolder;
import cn.evvinix.run.message.RunningFriendListRequest;
import cn.evvinix.run.message.RunningFriendListResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class LiveListActivity extends BaseActivity{

    private ListView listView;
    private LiveListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_list;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        listView = (ListView) findViewById(R.id.list_living);
        listView.setDivider(null);
        adapter = new LiveListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header view is added here, so position indexes the adapter directly; the item
                // must carry data7, or reading liveID throws.
                TimelineItem item = (TimelineItem) adapter.getItem(position);
                LivingRoomActivity.start(parent.getContext(), item.data7.liveID);
            }
        });
    }

    @Override
    protected void initTitleBar() {
        titleBar.setBackgroundColor(getResources().getColor(R.color.bg_living_header));
        titleBar.setTitle("正在直播");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The 5 dp elevation is converted to pixels before being applied, lifting the title bar
        // above the list.
        ViewCompat.setElevation(titleBar, ViewUtil.dipToPxInt(this, 5));
    }

    @Override
    protected void initData() {
        // Only the first load happens here; later reloads come from the poll timer started in
        // onResume.
        requestLives();
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    private void requestLives(){
        RunningFriendListRequest request = new RunningFriendListRequest();
        request.setListener(new LiveListCallback("LiveListActivity"));
        unregisterEvent(request);
    }

    /**
     * Timeouts are ignored, so the list keeps its last data until the next poll.
     */
    private class LiveListCallback extends TimeoutListener<RunningFriendListResponse> {

        public LiveListCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onResponse(RunningFriendListResponse result) {
            if (LogUtil2.isDebugEnabled()){
                LogUtil2.debug("LiveListActivity", result.toJson());
            }
            // Only a non-null result with error code 0 and a non-null item list replaces the rows;
            // otherwise the current rows and tick count stay as they are.
            if (result!=null && result.getErrCode()==0){
                List<TimelineItem> datas = result.getItems();
                if (datas!=null){
                    // Resetting together with setData makes each displayed duration the server's
                    // value plus ticks counted against this fresh data.
                    elapsedTicks = 0;
                    adapter.setData(datas);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reuses the live row holder from the moments feed, trimmed for this plain list.
     */
    private static class LiveListAdapter extends BaseListAdapter<TimelineItem> {

        LiveListAdapter(Context context) {
            super(context);
        }

        @Override
        protected ViewHolder<TimelineItem> createViewHolder(ViewGroup parent, int viewType) {
            return new LiveListViewHolder(parent.getContext(), parent);
        }

        private class LiveListViewHolder extends RunLiveHolder{
            LiveListViewHolder(Context context, ViewGroup parent) {
                super(context, parent);
                // The row's own click handling is removed, so taps fall through to the ListView
                // item click listener set in initViews.
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
            }

            @Override
            public void bind(TimelineItem bean, int position) {
                // Hiding runs after the base bind on every rebind, so whatever the base holder
                // shows in those parts is hidden again.
                super.bind(bean, position);
                hideInteractPanel();
                hideParent();
            }
        }
    }

    /**
     * A null refreshTimer means the duration ticker is not running; both startDurationTimer and
     * onResume rely on that check.
     */
    private CountDownTimer refreshTimer;
    // Every second, advance the elapsed time and refresh the duration of visible live items
    private void startDurationTimer(){
        if (refreshTimer == null) {
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so with a 1000 ms interval this
            // timer in practice ticks until onPause cancels it.
            refreshTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (LogUtil2.isDebugEnabled()){
                        LogUtil2.error("LiveListActivity", "[millisUntilFinished] = "+millisUntilFinished/1000);
                        LogUtil2.error("LiveListActivity", "[milisPassed] = "+(Integer.MAX_VALUE-millisUntilFinished)/1000);
                    }
                    // Each tick adds one to the offset added to every live duration.
                    elapsedTicks++;
                    // Rows are walked by list position from the first to the last visible one;
                    // despite its name, visibleItemCount holds the last visible position. Header
                    // positions are skipped, and adapter indexes are pos minus headerCount.
                    int headerCount = listView.getHeaderViewsCount();
                    int firstVisibleItem = listView.getFirstVisiblePosition();
                    int visibleItemCount = listView.getLastVisiblePosition();
                    for (int pos = firstVisibleItem; pos <= visibleItemCount; pos++){
                        if (pos < headerCount)
                            continue;
                        // A null adapter skips the row, while a position past the adapter's end
                        // ends the whole tick, since later positions lie further out.
                        if (adapter == null){
                            continue;
                        }else if (pos - headerCount >= adapter.getCount())
                            return;

                        TimelineItem item = (TimelineItem) adapter.getItem(pos - headerCount);
                        // Child views are counted from the first visible row. For example, with
                        // first visible position 3 and pos 5, this is child 2.
                        View view = listView.getChildAt(pos - firstVisibleItem);
                        if (item != null){
                            LogUtil2.error("LiveListActivity", "[type] = "+item.timelineType);
                            // Only type 7 items whose data7.state is 1 are rewritten. For example,
                            // a duration of 125 after 3 ticks is formatted from 128.
                            if (item.timelineType==7){
                                if (item.data7.state==1){
                                    if (view != null){
                                        TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration);
                                        if (tvDuration!=null){
                                            tvDuration.setText(TimeHelper.formatDurationPadded(item.data7.duration+ elapsedTicks));
                                        }
                                    }else{
                                        LogUtil2.error("LiveListActivity", "view is null");
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            LogUtil2.error("LiveListActivity", "start CountDownTimer");
            refreshTimer.start();
        }
    }

    /**
     * Shared by the response callback, which resets it to 0, and refreshTimer, which increments it
     * once per second.
     */
    private long elapsedTicks;
    private CountDownTimer pollTimer;
    // Reload the live list every ten seconds
    private void startPolling(){
        if (pollTimer == null){
            // Same near-unbounded length as refreshTimer, but firing every 10000 ms to reissue
            // requestLives.
            pollTimer = new CountDownTimer(Integer.MAX_VALUE, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    requestLives();
                }

                @Override
                public void onFinish() {

                }
            };
            pollTimer.start();
        }
    }

    /**
     * Both timers are cancelled and nulled, so no reload or view update runs while paused, and
     * onResume can build fresh ones.
     */
    protected void onPause(){
        super.onPause();
        if (pollTimer!=null){
            pollTimer.cancel();
            pollTimer = null;
        }
        if (refreshTimer!=null){
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Each timer is started only if it is not already running, which avoids duplicate tickers
     * across resumes.
     */
    protected void onResume(){
        super.onResume();
        if (refreshTimer == null){
            startDurationTimer();
        }

        if (pollTimer==null){
            startPolling();
        }
    }
}
