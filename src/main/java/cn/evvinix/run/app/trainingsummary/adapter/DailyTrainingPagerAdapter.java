/*
 * Pager adapter that shows one page per training day. Pages removed in destroyItem are queued and
 * reused by instantiateItem, which reads their ViewHolder back from the view tag; every queued
 * view got that tag when it was inflated. A null day shows only the not-in-plan label, a rest day
 * shows the rest title and icon, and every other day shows its exercise name and both
 * descriptions. setDays replaces the whole list and tells the pager to refresh.
 */
package cn.evvinix.run.app.trainingsummary.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.message.ExerciseInfoBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Daily training pager adapter
 */
public class DailyTrainingPagerAdapter extends PagerAdapter {

    private List<ExerciseInfoBean> items = new ArrayList<>();
    /**
     * A FIFO queue of detached pages; poll returns null when it is empty, which triggers a new
     * inflation.
     */
    private Queue<View> recycledViews = new LinkedList<>();

    public ExerciseInfoBean getDayItem(int position) {
        return items.get(position);
    }

    /**
     * A null list leaves the adapter empty, with a count of 0.
     */
    public void setDays(List<ExerciseInfoBean> days) {
        items.clear();
        if (days != null) {
            items.addAll(days);
        }
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The view is removed from the container before it is queued, so it has no parent when it
        // is added again later.
        recycledViews.offer((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = recycledViews.poll();
        DailyTrainingViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.adapter_daily_training, container, false);
            holder = new DailyTrainingViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DailyTrainingViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        container.addView(convertView);
        return convertView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view, so pages are matched by identity.
        return view == object;
    }

    private class DailyTrainingViewHolder {
        private final View notInPlanView;
        private final TextView titleView;
        private final TextView description1View;
        private final TextView description2View;

        public DailyTrainingViewHolder(View root) {
            notInPlanView = root.findViewById(R.id.tv_not_in_training_plan);
            titleView = (TextView) root.findViewById(R.id.tv_daily_train_title);
            description1View = (TextView) root.findViewById(R.id.tv_daily_train_description1);
            description2View = (TextView) root.findViewById(R.id.tv_daily_train_description2);
        }

        public void bind(ExerciseInfoBean info) {
            // A null day hides the title and both descriptions and shows only the not-in-plan
            // label.
            if (info == null) {
                notInPlanView.setVisibility(View.VISIBLE);

                titleView.setVisibility(View.GONE);
                description1View.setVisibility(View.GONE);
                description2View.setVisibility(View.GONE);
            } else {
                notInPlanView.setVisibility(View.GONE);

                titleView.setVisibility(View.VISIBLE);
                description1View.setVisibility(View.VISIBLE);
                description2View.setVisibility(View.VISIBLE);

                // Type 0 and any type other than 1 render the same way. Only type 1 (rest) takes a
                // title resource, puts the rest icon below description1 (the last slot of the
                // start, top, end, bottom order) and hides description2.
                if (info.type == 0) {
                    titleView.setText(info.exerciseName);
                    // Clearing all compound drawables removes a rest icon that a reused page may
                    // still carry.
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(description1View, 0, 0, 0, 0);
                    description2View.setVisibility(View.VISIBLE);
                    description2View.setText(info.describe2);
                } else if (info.type == 1) {// 休息
                    titleView.setText(R.string.relax);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(description1View, 0, 0, 0, R.drawable.img_daily_relax);
                    description2View.setVisibility(View.GONE);
                } else {
                    titleView.setText(info.exerciseName);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(description1View, 0, 0, 0, 0);
                    description2View.setVisibility(View.VISIBLE);
                    description2View.setText(info.describe2);
                }
                // description1 is set for every non-null day, rest days included.
                description1View.setText(info.describe1);
            }
        }
    }
}
