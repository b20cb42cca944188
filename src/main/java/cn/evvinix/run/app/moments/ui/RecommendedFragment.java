/*
 * Shows recommended runners in a horizontal RecyclerView. Each card holds a reason, avatar, gender
 * icon, nickname, total distance, pace and a contact button. A RecommendedPresenter is created
 * with the fragment, refreshed on each resume, and drives the screen through callbacks:
 * onRecordStart shows the loading label, onLoadFinished hides it, and showRecommends or
 * showRecommendEmpty swap the adapter's list and toggle the empty label. One adapter instance
 * handles both card taps and button taps. Button taps are routed by the contact state stored in
 * the button's tag; card taps go to a ProfileClickListener.
 */
package cn.evvinix.run.app.moments.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.app.moments.presenter.MomentCenterNavigator;
import cn.evvinix.run.app.moments.presenter.RecommendedPresenter;
import cn.evvinix.run.app.moments.view.FriendRecommendView;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class RecommendedFragment extends BaseFragment implements FriendRecommendView {

    /**
     * Created at field initialization, so it exists before any lifecycle hook. getPresenter
     * returns this same instance.
     */
    private MomentCenterNavigator presenter = new RecommendedPresenter(this);

    private View emptyView;
    private View loadingView;

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_moment_recommended_fragment;
    }

    @Override
    protected void initViews(View view, Bundle savedState) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_recommended);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds a right gap of themeMargin pixels after every card, including the last one.
                outRect.set(0, 0, view.getResources().getDimensionPixelSize(R.dimen.themeMargin), 0);
            }
        });

        adapter = new RecommendedAdapter(getContext());
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.tv_empty_recommend);
        loadingView = view.findViewById(R.id.tv_loading);
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        presenter.refreshList();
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
    public void onLoadFinished() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showRecommends(List<RecommendFriendInfo> recommends) {
        // Swaps the adapter's list reference and rebinds everything, since no finer change
        // notifications are used.
        adapter.items = recommends;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showRecommendEmpty() {
        // Clearing to null leaves getItemCount to report through sizeOrDefault with a default of
        // 0.
        adapter.items = null;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRecordStart() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Assigned in initViews. The show callbacks dereference it, so they rely on initViews having
     * run first.
     */
    private RecommendedAdapter adapter;

    private class RecommendedAdapter extends RecyclerView.Adapter
            implements View.OnClickListener {

        private List<RecommendFriendInfo> items;
        private final ProfileClickListener handler;

        private RecommendedAdapter(Context context) {
            // The context is cast to BaseActivity, so the hosting activity must be one, or
            // construction throws ClassCastException.
            handler = new ProfileClickListener((BaseActivity) context);
        }

        @Override
        public int getItemCount() {
            return FormatUtils.sizeOrDefault(items, 0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecommendedViewHolder h = (RecommendedViewHolder) holder;
            RecommendFriendInfo recommend = items.get(position);
            h.reasonView.setText(recommend.recommendReason.content);
            SimpleUserInfoBean info = recommend.user;
            // The card's tag carries the user id, and card taps hand this view to the profile
            // handler.
            h.itemView.setTag(info.userId);

            MyApplication.displayWithDefaults(info.iconUrl, h.avatarView);
            // A gender of -1 maps to image level 0; any other value is used directly as the level,
            // so 2 becomes level 2.
            h.genderView.setImageLevel(info.gender == -1 ? 0 : (int) info.gender);
            h.nicknameView.setText(info.nickname);

            Context context = h.itemView.getContext();
            ActivityMetricsBean metrics = recommend.summery.metrics;
            h.distanceView.setText(context.getString(R.string.distance_format, FormatUtils.formatDistance(metrics.totalDistance)));
            // Pace is derived from the totals, using the summed duration over the summed distance
            // rather than any single run.
            h.paceView.setText(context.getString(R.string.pace_format, FormatUtils.formatPace(metrics.totalDuration, metrics.totalDistance)));

            bindApplyButton(h.applyButton, info);


        }

        private void bindApplyButton(TextView button, SimpleUserInfoBean user) {

            Number number = user.contactState;
            // contactState is a Number, and it is unboxed to int before the state comparisons.
            int state = number.intValue();

            // State 1 gets the enter-circle label. State 2 gets the accept-request label. State 3
            // gets the request-sent label and is disabled. Any other value gets the add-friend
            // label.
            if (state == 1) {
                button.setText("进入跑友圈");
                button.setTextColor(getResources().getColor(R.color.Cm));
                button.setBackgroundResource(R.drawable.selector_friendship_goprofile);
                button.setEnabled(true);
            } else if (state == 2) {
                button.setText("同意申请");
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.selector_friendship_add);
                button.setEnabled(true);
            } else if (state == 3) {
                button.setText("已发送申请");
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.shape_friendship_applied);
                button.setEnabled(false);
            } else {
                button.setText("添加好友");
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.selector_friendship_add);
                button.setEnabled(true);
            }

            // tag holds {contact state, user id}, read back in onClick
            button.setTag(new Number[]{state, user.userId});
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_apply) {
                Number[] tag = (Number[]) v.getTag();
                int state = tag[0].intValue();
                long userId = tag[1].longValue();

                // Routing by state: 2 opens the moment detail with the activity, 1 or 3 opens the
                // user's moments, and anything else, such as 0, opens the user's profile.
                if (state == 2) {
                    presenter.openMomentDetail(getActivity(), userId);
                } else if (state == 1 || state == 3) {
                    presenter.openUserMoments(getContext(), userId);
                } else {
                    presenter.openUserProfile(getContext(), userId);
                }

            } else {
                // Any view other than the apply button, which here means the card itself, is
                // handed to the ProfileClickListener.
                handler.onClick(v);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are attached once per holder, not per bind. The click data comes from the
            // tags that onBindViewHolder refreshes on each bind.
            RecommendedViewHolder vh = new RecommendedViewHolder(parent);
            vh.itemView.setOnClickListener(this);
            vh.applyButton.setOnClickListener(this);
            return vh;
        }

        private class RecommendedViewHolder extends RecyclerView.ViewHolder {

            private final TextView reasonView;

            private final ImageView avatarView;
            private final ImageView genderView;
            private final TextView nicknameView;
            private final TextView distanceView;
            private final TextView paceView;

            private final TextView applyButton;

            RecommendedViewHolder(ViewGroup parent) {
                // Inflates the sub-item layout against the RecyclerView so that it takes the
                // parent's layout params.
                super(ViewUtil.inflateLayout(parent, R.layout.adapter_moment_recommended_subitem));
                final View itemView = this.itemView;
                reasonView = (TextView) itemView.findViewById(R.id.tv_recommended_reason);

                avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
                genderView = (ImageView) itemView.findViewById(R.id.iv_gender);
                nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
                distanceView = (TextView) itemView.findViewById(R.id.tv_distance);
                paceView = (TextView) itemView.findViewById(R.id.tv_pace);

                applyButton = (TextView) itemView.findViewById(R.id.btn_apply);

                // The custom typeface is applied only to the distance and pace numbers.
                FontUtils.applyTypeface(distanceView, paceView);
            }
        }
    }
}
