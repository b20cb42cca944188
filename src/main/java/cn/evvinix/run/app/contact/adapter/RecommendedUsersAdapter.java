/*
 * Pages through recommended users in a ViewPager, one card per user. Each card shows an avatar, a
 * background picture, name, manifesto, running totals, the recommendation reason and a friend
 * action button. Pages removed by destroyItem are queued and reused by instantiateItem, and the
 * RecommendedUserViewHolder stored as each page's tag rebinds its views to the user at that
 * position. The action button either hands a FriendRequestActivity intent to the IntentCallback,
 * or sends an accept through ContactBiz with this adapter as the ErrorCallback. The clicked item
 * is kept in pendingItem until onAcceptSuccess or onError updates its contactState, and every
 * notifyDataSetChanged also informs the optional DataChangeListener.
 */
package cn.evvinix.run.app.contact.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.ui.FriendRequestActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.customviews.RoundedCornerDisplayer;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.RecommendReason;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RecommendedUsersAdapter extends PagerAdapter implements ErrorCallback {
    /**
     * Built once in the constructor and used for a real background picture, drawn through the
     * corner displayer.
     */
    private DisplayImageOptions roundedImageOptions;
    /**
     * Same caching and displayer as above, but each decoded bitmap is blurred first. Used when the
     * avatar stands in for the background.
     */
    private DisplayImageOptions blurredImageOptions;

    public interface DataChangeListener {
        void onDataChanged(RecommendedUsersAdapter adapter);
    }

    /**
     * An inner class so it can reach the adapter's activity, image options and pendingItem. It is
     * the click listener for the home label, the action button, the avatar and the whole card.
     */
    private class RecommendedUserViewHolder implements View.OnClickListener {
        /**
         * The item last bound; clicks read its user at click time.
         */
        RecommendFriendInfo user;

        TextView homeView;
        TextView actionButton;
        ImageView backgroundView;

        View infoPanel;
        ImageView avatarView;
        ImageView genderView;
        TextView nameView;
        TextView manifestoView;
        TextView distanceView;
        TextView speedView;

        TextView reasonView;
        TextView activityView;

        public RecommendedUserViewHolder(View view) {
            homeView = (TextView) view.findViewById(R.id.tv_home);
            actionButton = (TextView) view.findViewById(R.id.btn_operation);
            backgroundView = (ImageView) view.findViewById(R.id.iv_timeline_back);

            infoPanel = view.findViewById(R.id.ll_simple_info_panel);
            avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
            genderView = (ImageView) view.findViewById(R.id.iv_gender);
            nameView = (TextView)view.findViewById(R.id.tv_name);
            manifestoView = (TextView)view.findViewById(R.id.tv_manifesto);
            distanceView = (TextView)view.findViewById(R.id.tv_total_distance);
            speedView = (TextView)view.findViewById(R.id.tv_total_average_speed);

            reasonView = (TextView)view.findViewById(R.id.tv_recommended_reason);
            activityView = (TextView)view.findViewById(R.id.tv_activity_info);

            homeView.setOnClickListener(this);
            actionButton.setOnClickListener(this);
            // Touch dimming is enabled only on the avatar.
            ViewUtil.enableTouchDim(avatarView);
            avatarView.setOnClickListener(this);

            // Taps elsewhere on the card reach this root listener, which opens the profile just as
            // the home label does.
            view.setOnClickListener(this);
        }

        public void bind(RecommendFriendInfo user1) {
            user = user1;

            SimpleUserInfoBean simple = user1.user;
            RecommendReason reason = user1.recommendReason;

            // 操作避免不必要的图片下载
            if (!simple.iconUrl.equals(avatarView.getTag())) {
                // Image views keep their last requested URL in their tag, so rebinding a recycled
                // page to the same user does not start a new download.
                MyApplication.displayThumbnail(simple.iconUrl, avatarView);
                avatarView.setTag(simple.iconUrl);
            }

            if (MyApplication.isImageUrlValid(simple.backPicUrl)) {
                // 有背景图片
                if (!simple.backPicUrl.equals(backgroundView.getTag())) {
                    MyApplication.displayImage(simple.backPicUrl, backgroundView, roundedImageOptions);
                    backgroundView.setTag(simple.backPicUrl);
                }
            } else {
                // 没有背景图片，使用头像模糊图片并设置背景
                String newUrl = simple.iconUrl + "_2.jpg";
                // The blurred fallback URL is the icon URL with "_2.jpg" appended. Because it
                // differs from any real background URL, switching between the real and fallback
                // backgrounds always reloads.
                if (!newUrl.equals(backgroundView.getTag())) {
                    MyApplication.displayImage(newUrl, backgroundView, blurredImageOptions);
                    backgroundView.setTag(newUrl);
                }
            }

            nameView.setText(simple.nickname);
            genderView.setImageLevel(simple.gender);

            manifestoView.setText(simple.manifesto);

            // A timestamp of zero or less clears the text. Otherwise the relative time from
            // TimeHelper gets a suffix appended.
            if (simple.lastTimestamp <= 0) {
                activityView.setText("");
            } else {
                activityView.setText(TimeHelper.formatRelativeTime(activity, simple.lastTimestamp).append("活跃"));
            }

            // summery.metrics supplies the totals; FormatUtils derives the pace from total
            // duration and total distance.
            ActivityMetricsBean summery = user1.summery.metrics;

            speedView.setText(FormatUtils.formatPace(summery.totalDuration, summery.totalDistance));
            // The distance is divided by 1000 and printed with no decimals, so 12345 becomes
            // "12km" and 12600 becomes "13km".
            distanceView.setText(String.format("%.0fkm", summery.totalDistance / 1000f));

            // Type 1 shows the reason's own text. Type 2 names the user that the recommended
            // person just became friends with.
            if (reason.type == 1) {
                reasonView.setText(reason.content);
            } else if (reason.type == 2) {
                reasonView.setText(String.format("刚刚和[%s]成为好友", reason.user.nickname));
            }

            // The button is enabled only for states 0 and 2, the two states that onClick acts on;
            // the other states just show a label.
            if (simple.contactState == 0) {
                actionButton.setText("添加好友");
                actionButton.setEnabled(true);
            } else if (simple.contactState == 1) {
                actionButton.setText("已添加");
                actionButton.setEnabled(false);
            } else if (simple.contactState == 2) {
                actionButton.setText("同意好友申请");
                actionButton.setEnabled(true);
            } else if (simple.contactState == 3) {
                actionButton.setText("已申请");
                actionButton.setEnabled(false);
            } else if (simple.contactState == 4) {
                actionButton.setText("已忽略");
                actionButton.setEnabled(false);
            } else if (simple.contactState == 5) {
                actionButton.setText("已删除");
                actionButton.setEnabled(false);
            } else if (simple.contactState == 6) {
                actionButton.setText("已拉黑");
                actionButton.setEnabled(false);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks are routed by comparing the view with the cached fields, which are the same
            // views the constructor registered.
            if (v == homeView) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("intent_uid", user.user.userId);
                activity.startActivity(intent);
            } else if (v == actionButton) {
                if (user.user.contactState == 0) {
                    // pendingItem is set before the request starts so the reply can find the item;
                    // a second tap before the reply arrives replaces it.
                    pendingItem = user;
                    openFriendRequest(user.user.userId);
                } else if (user.user.contactState == 2) {
                    pendingItem = user;
                    acceptFriendRequest(user.user.userId);
                }
            } else if (v == avatarView) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("RecommendedUsersAdapter", "点击用户头像 name=" + user.user.nickname + ",userid=" + user.user.userId);
                }

                // Reports the avatar tap with the user id before opening the full image.
                AnalyticsReporter.reportLongOp306(user.user.userId);
                ImageViewerActivity.open(activity, (ImageView) v, user.user.iconUrl);
            } else {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("intent_uid", user.user.userId);
                activity.startActivity(intent);
            }
        }
    }

    private final BaseActivity activity;
    private final IntentCallback requestHandler;

    private final List<RecommendFriendInfo> items;

    /**
     * Pages given back by destroyItem, reused first-in first-out by instantiateItem.
     */
    private final Queue<View> recycledViews;
    private RecommendFriendInfo pendingItem; // 申请处理点击的行
    private DataChangeListener listener;

    public RecommendedUsersAdapter(List<RecommendFriendInfo> items, BaseActivity activity, IntentCallback requestHandler) {
        this.items = items;
        this.activity = activity;
        this.recycledViews = new LinkedList<View>();
        this.requestHandler = requestHandler;

        // 5dp converted to pixels for the corner displayer.
        int cornerRadius = DisplayUtils.dpToPx(activity, 5);
        RoundedCornerDisplayer displayer = new RoundedCornerDisplayer(cornerRadius, cornerRadius, 0.0f, 0.0f);
        displayer.setColor(0x29000000);
        roundedImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.gradient_running_container)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(displayer)
                .build();

        blurredImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        LogUtil2.debug("RecommendedUsersAdapter", "blur bitmap");
                        // Passes 10 and false to BitmapUtil.blurBitmap. As a pre-processor it runs
                        // on the decoded image, so the blurred result is what gets cached.
                        return BitmapUtil.blurBitmap(bitmap, 10, false);
                    }
                })
                .displayer(displayer)
                .build();

    }

    private void openFriendRequest(long beenRequestorId) {
        // Without an IntentCallback the add button does nothing. The host receives the intent and
        // decides how to start it.
        if (requestHandler != null) {
            Intent intent = new Intent(activity, FriendRequestActivity.class);
            intent.putExtra("intent_extra_been_requestor_id", beenRequestorId);
            // Also passes scene type 1 as a short, which the list adapter's request intent does
            // not include.
            intent.putExtra("intent_friend_add_scene_type", (short) 1);
            requestHandler.onIntent(intent);
        }
    }

    private void acceptFriendRequest(long beenRequestorId) {
        FriendRequest friendRequest = new FriendRequest();
        friendRequest.requesterId = MyApplication.getSyncedAtUnused();
        friendRequest.beenRequestorId = beenRequestorId;
        friendRequest.greetingWords = "";

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("RecommendedUsersAdapter", "同意跑友申请 " + friendRequest.toString());
        }

        DialogUtil.showProgress(activity);
        // This adapter is itself the callback, so onError below receives the reply.
        ContactBiz.getInstance().addFriendRequest(activity.getClass().getSimpleName(), friendRequest, this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The removed page is queued for reuse rather than dropped; its holder stays in the tag.
        container.removeView((View)object);

        recycledViews.offer((View)object);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-create every page on
        // notifyDataSetChanged. This is how state changes reach pages already on screen.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View item = recycledViews.poll();
        RecommendedUserViewHolder holder;

        if (item == null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            item = inflater.inflate(R.layout.adapter_recommend_user, container, false);
            holder = new RecommendedUserViewHolder(item);

            // 设置tag，后面的使用就不需要调用findViewById去寻找控件了
            item.setTag(holder);
        } else {
           holder = (RecommendedUserViewHolder)item.getTag();
        }

        // items must be non-null here; getCount returns 0 for a null list, so the pager never asks
        // for a page.
        RecommendFriendInfo user = items.get(position);
        holder.bind(user);

        container.addView(item);

        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    /**
     * Moves pendingItem from state 0 to 3, stamps the time and redraws. Any other state is left
     * alone, and pendingItem is cleared either way.
     */
    public void onAcceptSuccess() {
        if (pendingItem != null) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("RecommendedUsersAdapter", "跑友申请成功");
            }
            if (pendingItem.user.contactState == 0) {
                pendingItem.user.contactState = 3;
                pendingItem.user.updateTime = TimeHelper.currentMillis();

                // 重新更新列表数据
                notifyDataSetChanged();
            }

            pendingItem = null;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The pager refreshes first, so the listener sees the updated adapter.
        super.notifyDataSetChanged();
        if (listener != null) {
            listener.onDataChanged(this);
        }
    }

    /**
     * Reply to an accept call, with the progress dialog dismissed in both cases. On success, only
     * an item still in state 2 becomes 1 and the pages redraw; on failure the item keeps its state
     * and the exception's message is shown.
     */
    @Override
    public void onError(Exception e) {
        DialogUtil.dismissProgress();

        if (e == null) { // 成功
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("RecommendedUsersAdapter", "同意跑友的申请成功");
            }

            if (pendingItem != null) {
                if (pendingItem.user.contactState == 2) {
                    pendingItem.user.contactState = 1;
                    pendingItem.user.updateTime = TimeHelper.currentMillis();

                    notifyDataSetChanged();
                }

                pendingItem = null;
            }

            activity.showToast(R.string.toast_success);
        } else {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("RecommendedUsersAdapter", "同意跑友的申请失败: " + e.getMessage());
            }

            pendingItem = null;
            activity.showToastMessage(e.getMessage());
        }
    }

    /**
     * Only one listener is kept: a new call replaces it, and null removes it.
     */
    public void setListener(DataChangeListener listener) {
        this.listener = listener;
    }
}
