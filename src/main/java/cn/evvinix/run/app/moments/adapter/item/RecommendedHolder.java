/*
 * Hosts a RecommendedFragment inside the row instead of binding data. The constructor gives the
 * layout's fragment container a newly generated id and commits a transaction that places a new
 * fragment there. bind does nothing.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.app.moments.ui.RecommendedFragment;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.ViewUtil;

public class RecommendedHolder extends BaseListAdapter.ViewHolder<TimelineItem> {

    private RecommendedHolder(Context context, ViewGroup parent, FragmentManager fragmentManager) {
        super(context, ViewUtil.inflateLayout(parent, R.layout.adapter_moment_recommended));

        RecommendedFragment fragment = new RecommendedFragment();
        // A fresh id per holder keeps each fragment transaction aimed at its own container rather
        // than at one shared layout id.
        int id = ViewUtil.generateViewId();

        View view = itemView.findViewById(R.id.fragment_container);
        view.setId(id);

        // commit() only schedules the transaction, so the fragment attaches some time after this
        // constructor returns.
        fragmentManager.beginTransaction().replace(id, fragment).commit();
    }

    @Override
    public void bind(TimelineItem data, int position) {
    }

    public static class RecommendedHolderFactory implements ViewHolderFactory {
        /**
         * The FragmentManager given to MomentAdapter, shared by every holder this factory creates.
         */
        private final FragmentManager fragmentManager;

        public RecommendedHolderFactory(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public BaseListAdapter.ViewHolder createHolder(int type, ViewGroup parent, Context context) {
            return new RecommendedHolder(context, parent, fragmentManager);
        }
    }
}
