/*
 * Lists the step counts of the last five days, with today first. buildRecentDays moves a Calendar
 * back one day at a time, asks StepUtil for each day's steps and formats each date as yyyy-MM-dd.
 * The list is built once in initViews and handed to StepAdapter, which binds each StepOfDay into
 * an item_step row. Nothing refreshes the list while the activity is open.
 */
package cn.evvinix.run.app.setting.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.StepUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StepListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_step_list;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) findViewById(R.id.rv_steps);
        view.setLayoutManager(new LinearLayoutManager(this));

        // The list is built a single time here, so steps counted while the page is open do not
        // appear until the activity is created again.
        List<StepOfDay> steps = buildRecentDays();
        view.setAdapter(new StepAdapter(steps, this));
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("每日步数统计");
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    private List<StepOfDay> buildRecentDays() {
        List<StepOfDay> days = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (int i = 0; i < 5; i++) {
            // The timestamp keeps the current time of day, moved back i days. It is not midnight,
            // and StepUtil gets that exact instant.
            long timestamp = calendar.getTimeInMillis();

            int steps = StepUtil.getStepsOfDay(timestamp);
            String date = sdf.format(timestamp);

            days.add(new StepOfDay(steps, date));

            // Calendar.add carries across month and year boundaries, so stepping back from January
            // 1 gives December 31 of the year before.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }

        return days;
    }

    /**
     * Holds one row of data. Its fields are package-visible so that StepAdapter can read them
     * directly.
     */
    public static class StepOfDay {
        int steps;
        String date;

        public StepOfDay(int steps, String date) {
            LogUtil2.debug("StepListActivity", "StepOfDay() called with: " + "steps = [" + steps +
                    "], date = [" + date + "]");
            this.steps = steps;
            this.date = date;
        }
    }

    public static class StepViewHolder extends RecyclerView.ViewHolder {
        TextView stepsView;
        TextView dateView;

        public StepViewHolder(View itemView) {
            super(itemView);

            stepsView = (TextView) itemView.findViewById(R.id.tv_steps);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Keeps a reference to the list it is given. Rows are bound by position, in the order
     * buildRecentDays produced them.
     */
    public static class StepAdapter extends RecyclerView.Adapter<StepViewHolder> {
        private List<StepOfDay> items;
        private Context context;

        public StepAdapter(List<StepOfDay> steps, Context ctx) {
            items = steps;
            context = ctx;
        }

        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view - inflates a view instance from its layout xml
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_step, parent, false);
            return new StepViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StepViewHolder holder, int position) {
            // Display item at current position.
            // Update view components with new values.
            StepOfDay item = items.get(position);
            // The count is shown with the 步 suffix, so 8000 displays as "8000步".
            holder.stepsView.setText(item.steps + "步");
            holder.dateView.setText(item.date);
        }

        @Override
        public int getItemCount() {
            // With the list from buildRecentDays, this is always 5.
            return items.size();
        }
    }
}
