/*
 * Drives a ListView feed of timeline items, drawing each row with one of eight layouts chosen from
 * the item's timelineType. getView inflates or reuses a row, caches its subviews in a ViewHolder,
 * runs bindCommon for the shared avatar, time, comment, like and delete parts, then runs one
 * type-specific binder. Like, comment and delete clicks send requests through the hosting
 * activity. Their responses merge server comments and emotions into the item with syncComments,
 * then call notifyDataSetChanged, which also works out which row carries the friendship tip. A
 * second list of cached items is kept beside the displayed one, and onItemClick opens a detail
 * screen chosen by item type.
 */
package cn.evvinix.run.app.discover.adapter;

import de.greenrobot.event.EventBus;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.adapter.RecommendedUsersAdapter;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.discover.listener.DiscoverItemClickListener;
import cn.evvinix.run.app.discover.listener.EmotionsClickListener;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.app.discover.listener.StrangerClickListener;
import cn.evvinix.run.app.discover.listener.UserTagClickListener;
import cn.evvinix.run.app.discover.listener.WebUrlClickListener;
import cn.evvinix.run.app.discover.model.TimelineGroup;
import cn.evvinix.run.app.discover.ui.DiscoverDetailActivity;
import cn.evvinix.run.app.discover.ui.DiscoverFragment;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.app.living.ui.LivingActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassDetailActivity;
import cn.evvinix.run.customviews.ResizableImageView;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.message.TimeLineAlterNickBean;
import cn.evvinix.run.message.TimeLineChatRequest;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineChatRevokeRequest;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.message.TimeLinePicLayoutBean;
import cn.evvinix.run.message.TimeLineRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeResponse;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimeLineTrainPlanInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Serves as both the list adapter and the item click handler, so the host can register the same
 * instance with setAdapter and setOnItemClickListener.
 */
public class TimelineAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = "TimelineAdapter";

    /**
     * Displayed items; getCount, getItem and getView all read this list. When the constructor
     * receives a non-null list it keeps that very reference, so the caller and getTimelines share
     * it.
     */
    private List<TimelineItem> timelines;
    /**
     * Items held beside the displayed list; getCount never counts them, and they are changed only
     * by the cached-list methods and by a successful delete.
     */
    private List<TimelineItem> cachedTimelines;

    /**
     * First item of timelineType 1 in the displayed list, or null when there is none;
     * notifyDataSetChanged recomputes it and fillFriendships shows its tip only on this item's
     * row.
     */
    private TimelineItem startRunTimeline;
    /**
     * Only the constructor assigns this, to true; when false, bindCommon hides the avatar and
     * title instead of loading them.
     */
    private boolean showAvatars;
    /**
     * Positions of rows bound in live state 1, removed again when a row is bound in state 2. A row
     * bound in state 1 several times is added once per bind, and each removal drops only one
     * occurrence.
     */
    private List<Integer> livingPositions;
    /**
     * Created the first time fillEmotions inflates an emotion view, then shared by all emotion
     * views.
     */
    private UserTagClickListener emotionClickListener;

    private ProfileClickListener userListener;
    private WebUrlClickListener imageListener;
    private LikeClickListener likeListener;
    private CommentClickListener commentListener;
    private DiscoverItemClickListener avatarListener;
    private DeleteClickListener deleteListener;
    private EmotionsClickListener moreEmotionsListener;
    private StrangerClickListener discoverListener;
    private BaseActivity activity;
    private IntentCallback contactCallback;
    private RecommendedUsersAdapter recommendAdapter;
    /**
     * Screen width in pixels, from the screen size in dp converted back with dpToPx; fillEmotions
     * subtracts reserveWidth and itemSpacing from it to get the width left for emotion avatars.
     */
    private int contentWidth;
    private int reserveWidth;
    private int itemSpacing;
    private int emotionMargin;

    /**
     * A null list leaves the empty ArrayList created first in place, so the adapter always has a
     * list to read. The pixel sizes and click listeners are made once here and shared by every
     * row.
     */
    public TimelineAdapter(BaseActivity activity, List<TimelineItem> timelines, IntentCallback contactCallback) {
        this.timelines = new ArrayList<>();
        this.cachedTimelines = new ArrayList<>();
        livingPositions = new ArrayList<>();
        showAvatars = true;
        this.activity = activity;
        if (timelines != null) {
            this.timelines = timelines;
        }
        this.contactCallback = contactCallback;
        contentWidth = DisplayUtils.dpToPx(this.activity, DisplayUtils.getScreenSizeDp(this.activity).x);
        reserveWidth = DisplayUtils.dpToPx(this.activity, 114);
        itemSpacing = DisplayUtils.dpToPx(this.activity, 30);
        emotionMargin = DisplayUtils.dpToPx(this.activity, 5);
        avatarListener = new DiscoverItemClickListener(this.activity);
        likeListener = new LikeClickListener();
        commentListener = new CommentClickListener();
        userListener = new ProfileClickListener(this.activity);
        deleteListener = new DeleteClickListener();
        imageListener = new WebUrlClickListener(this.activity);
        moreEmotionsListener = new EmotionsClickListener(this.activity);
        discoverListener = new StrangerClickListener(this.activity);
    }

    /**
     * Looks up every subview any row layout might hold; each layout has only some of them, so the
     * holder fields left null are exactly the views that row type lacks, and the binders for that
     * type must not touch them.
     */
    private void initViews(ViewHolder holder, View convertView) {
        holder.avatar = (RoundedImageView) convertView.findViewById(R.id.iv_avatar);
        holder.liveTitle = (LinearLayout) convertView.findViewById(R.id.ll_live_title);
        holder.titleName = (TextView) convertView.findViewById(R.id.tv_title_name);
        holder.titleContent = (TextView) convertView.findViewById(R.id.tv__title_content);
        holder.metricsLayout = (LinearLayout) convertView.findViewById(R.id.ll_activity_metrics);
        holder.totalDistance = (TextView) convertView.findViewById(R.id.tv_total_distance);
        holder.speed = (TextView) convertView.findViewById(R.id.tv_speed);
        holder.duration = (TextView) convertView.findViewById(R.id.tv_duration);
        holder.adsLayout = (LinearLayout) convertView.findViewById(R.id.ll_ads);
        holder.time = (TextView) convertView.findViewById(R.id.tv_time);
        holder.operationInfo = (LinearLayout) convertView.findViewById(R.id.ll_operation_info);
        holder.operationText = (TextView) convertView.findViewById(R.id.tv_operation_info);
        holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment);
        holder.emotionsLayout = (RelativeLayout) convertView.findViewById(R.id.rr_emotions);
        holder.emotionsGroup = (LinearLayout) convertView.findViewById(R.id.ll_emotions_group);
        holder.emotionCount = (TextView) convertView.findViewById(R.id.tv_total_count);
        holder.moreComment = (TextView) convertView.findViewById(R.id.tv_more_comment);
        holder.commentDetail = (LinearLayout) convertView.findViewById(R.id.ll_comment_detail);
        holder.extraInfo = (TextView) convertView.findViewById(R.id.tv_extra_info);
        holder.popularity = (TextView) convertView.findViewById(R.id.tv_popularity);
        holder.popularityInfo = (TextView) convertView.findViewById(R.id.tv_popularity_info);
        holder.postText = (TextView) convertView.findViewById(R.id.tv_post_text);
        holder.postGrid = (XGridView) convertView.findViewById(R.id.post_layout);
        holder.postImage = (ImageView) convertView.findViewById(R.id.iv_post);
        holder.like = (TextView) convertView.findViewById(R.id.tv_like);
        holder.delete = (TextView) convertView.findViewById(R.id.tv_delete);
        holder.comment = (TextView) convertView.findViewById(R.id.tv_post_comment);
        holder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_operation_like);
        holder.titleFirst = (LinearLayout) convertView.findViewById(R.id.ll_title_first);
        holder.titleSecond = (LinearLayout) convertView.findViewById(R.id.ll_title_second);
        holder.header = (ViewGroup) convertView.findViewById(R.id.ll_header);
        holder.recommendPager = (ViewPager) convertView.findViewById(R.id.vp_recommended_users);
        holder.emptyRecommend = convertView.findViewById(R.id.tv_empty_recommend);
        holder.loading = convertView.findViewById(R.id.tv_loading);
        holder.friendshipGrid = (GridView) convertView.findViewById(R.id.gv_combine_friendships);
        holder.friendshipTip = (TextView) convertView.findViewById(R.id.tv_friendships_tip);
        // Chooses 3 friendship columns when the display's densityDpi is below the integer resource
        // and 4 otherwise; this runs once per inflated row, not per bind.
        if (holder.friendshipGrid != null) {
            Resources resources = activity.getResources();
            final int criticalWidthDpi = resources.getInteger(R.integer.critical_combined_screen_width_dpi);
            final int screenWidthDpi = resources.getDisplayMetrics().densityDpi;
            final int columnNum = screenWidthDpi < criticalWidthDpi ? 3 : 4;
            holder.friendshipGrid.setNumColumns(columnNum);
        }
        holder.trainingDay = (TextView) convertView.findViewById(R.id.tv_day_of_training);
        // Each multi-image grid gets its own layout manager and ImageGridAdapter at inflation;
        // bindImagePost later fetches this adapter with getDataSource and only swaps its images.
        if (holder.postGrid != null) {
            TimelineGridLayout layout = new TimelineGridLayout(activity);
            holder.postGrid.setLayoutManager(layout);
            ImageGridAdapter adapter = new ImageGridAdapter(activity);
            holder.postGrid.setDataSource(adapter);
        }

        // Clicks on the single image go to avatarListener, which receives the view whose tag
        // bindImagePost sets to the original image URL.
        if (holder.postImage != null) {
            holder.postImage.setOnClickListener(avatarListener);
        }

    }

    /**
     * Caches the subviews of one comment child. It is stored on the child under the
     * R.id.ll_comment_detail key, so the key never collides with other tags on that view.
     */
    private class CommentHolder {
        RoundedImageView avatar;
        TextView name;
        TextView content;
        TextView voiceDuration;
        TextView time;
        LinearLayout voiceLayout;
        FrameLayout voiceFrame;
    }

    /**
     * Caches the avatar and level icon of one emotion child under the R.id.iv_emotion_icon key;
     * the plain tag of that child holds the emotion bean for the click listener.
     */
    private class EmotionHolder {
        RoundedImageView avatar;
        ImageView levelIcon;
    }

    /**
     * Lays out emotion avatars in one row from newest to oldest. Child views already in the group
     * are reused and new ones are inflated only while space remains. When a unit no longer fits, a
     * count badge shows the total and opens the full list.
     */
    private void fillEmotions(ViewHolder holder, List<LiveMessageBean> commentList) {

        LinearLayout.LayoutParams params;
        EmotionHolder emotionHolder = null;
        View emotionItem;

        // Worked example at 2 px per dp on a 360 dp screen: 720 - 228 - 60 = 432 px of room, with
        // each avatar taking 60 + 10 = 70 px.
        final int canvasWidth = contentWidth - reserveWidth - itemSpacing;
        final int maxWidth = canvasWidth;
        final int unitWidth = itemSpacing + emotionMargin;
        int itemCount = 0;

        int childCount;

        LogUtil2.debug(TAG, "[llEmotionGroup] = " + holder.emotionsGroup.hashCode());

        // Filters before counting, so the surplus check, the loop and the badge number all use the
        // deduplicated list.
        List<LiveMessageBean> filteredMessages = filterEmotions(commentList);

        childCount = holder.emotionsGroup.getChildCount();

        // The badge starts hidden on each bind, and the first overflowing item makes it visible;
        // the later visibility checks depend on this reset so that at most one badge update
        // happens per bind.
        holder.emotionCount.setVisibility(View.INVISIBLE);
        // Hides leftover children from a previous, longer binding of this recycled row; for
        // example, 5 children with 3 filtered emotions hides children 3 and 4.
        if (filteredMessages.size() < holder.emotionsGroup.getChildCount()) {
            for (int i = filteredMessages.size(); i < childCount; i++) {
                View view = holder.emotionsGroup.getChildAt(i);
                view.setVisibility(View.GONE);
            }
        }
        // Walks the filtered list backwards, so child 0 shows the last entry in the list.
        int index = filteredMessages.size() - 1;
        for (; index >= 0; index--) {
            itemCount++;
            LiveMessageBean emotion = filteredMessages.get(index);
            if (emotion.state == 1) {
                continue;
            }
            // itemCount has already been incremented, so itemCount - 1 is the child slot for this
            // emotion.
            emotionItem = holder.emotionsGroup.getChildAt(itemCount - 1);
            if (emotionItem != null) {
                LogUtil2.debug(TAG, "reuse emotion view");
                emotionHolder = (EmotionHolder) emotionItem.getTag(R.id.iv_emotion_icon);
                MyApplication.displayThumbnail(emotion.senderIconUrl, emotionHolder.avatar);
                int level;
                // Emotion content is expected to be a numeric level, which likeTimeline sends as
                // "1"; any content that fails to parse falls back to level 1.
                try {
                    level = Integer.valueOf(emotion.content);
                } catch (Exception e) {
                    level = 1;
                }
                // Reused views draw the level through LiveResourceManager and clear the
                // background; the inflate branch below sets the level on the background drawable
                // instead.
                LiveResourceManager.showEmotionIcon(emotionHolder.levelIcon, level);
                emotionHolder.levelIcon.setBackgroundResource(0);
                emotionHolder.levelIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // 没到最右侧
                if (unitWidth * itemCount < maxWidth) {
                    emotionItem.setTag(emotion);
                    emotionItem.setVisibility(View.VISIBLE);
                } else {
                    // Here the unit would pass the right edge. In the example, the 6th unit needs
                    // 420 px and still fits under 432, but the 7th needs 490, so the badge shows
                    // the full filtered count and carries that list as its tag for
                    // moreEmotionsListener.
                    if (holder.emotionCount.getVisibility() != View.VISIBLE) {
                        holder.emotionCount.setVisibility(View.VISIBLE);
                        holder.emotionCount.setText("" + filteredMessages.size());
                        holder.emotionCount.setTag(filteredMessages);
                        holder.emotionCount.setOnClickListener(moreEmotionsListener);
                    }
                }
            } else {
                // New emotion views are inflated only while the badge is not shown; after the
                // first overflow, no further views are created in this bind.
                if (holder.emotionCount.getVisibility() != View.VISIBLE) {
                    LogUtil2.debug(TAG, "create new emotion view");
                    emotionItem = LayoutInflater.from(activity).inflate(R.layout.layout_avatar_with_tag_small, holder.emotionsGroup, false);
                    emotionHolder = new EmotionHolder();
                    emotionItem.setTag(R.id.iv_emotion_icon, emotionHolder);
                    emotionHolder.avatar = (RoundedImageView) emotionItem.findViewById(R.id.iv_avatar);
                    emotionHolder.levelIcon = (ImageView) emotionItem.findViewById(R.id.iv_tag);
                    MyApplication.displayThumbnail(emotion.senderIconUrl, emotionHolder.avatar);
                    int level;
                    try {
                        level = Integer.valueOf(emotion.content);
                    } catch (Exception e) {
                        level = 1;
                    }
                    // Sets the level on the icon's background drawable, so the inflated layout
                    // must give iv_tag a background.
                    emotionHolder.levelIcon.getBackground().setLevel(level);
                    params = (LinearLayout.LayoutParams) emotionItem.getLayoutParams();
                    params.setMargins(0, 0, emotionMargin, 0);
                    // Only a view that fits is added to the group; the badge is then set to GONE
                    // with empty text, so a later overflow can still make it visible.
                    if (unitWidth * itemCount < maxWidth) {
                        holder.emotionsGroup.addView(emotionItem);
                        holder.emotionCount.setVisibility(View.GONE);
                        holder.emotionCount.setText("");
                        if (emotionClickListener == null) {
                            emotionClickListener = new UserTagClickListener(activity);
                        }
                        emotionItem.setTag(emotion);
                        emotionItem.setOnClickListener(emotionClickListener);
                    } else {
                        if (holder.emotionCount.getVisibility() != View.VISIBLE) {
                            holder.emotionCount.setVisibility(View.VISIBLE);
                            holder.emotionCount.setText("" + filteredMessages.size());
                            holder.emotionCount.setTag(filteredMessages);
                            holder.emotionCount.setOnClickListener(moreEmotionsListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows at most the last three comments in the comment detail list, reusing child views by
     * display slot and inflating more as needed. Each comment's look depends on its contentType:
     * text, voice bubble, highlighted running status, or a fallback text.
     */
    private void fillComments(ViewHolder holder, List<LiveMessageBean> commentList) {

        final int maxCommentNum = 3;
        View commentItem;
        CommentHolder commentHolder;
        String commentName;

        // Hides children left over from a previous binding of this recycled row when the new list
        // is shorter.
        if (commentList.size() < holder.commentDetail.getChildCount()) {
            for (int i = commentList.size(); i < holder.commentDetail.getChildCount(); i++) {
                View view = holder.commentDetail.getChildAt(i);
                view.setVisibility(View.GONE);
            }
        }

        int displayCount = 0;
        // Starts at the last three entries; with 5 comments the loop begins at index 2 and reads
        // indexes 2, 3 and 4. Entries with state 1 are then skipped without reaching back further,
        // so fewer than three may be shown.
        int i = Math.max(commentList.size() - maxCommentNum, 0);
        for (; i < commentList.size(); i++) {
            LiveMessageBean comment = commentList.get(i);
            if (comment.state == 1) {
                continue;
            }
            // The cap of 3 matches the "show all" threshold in bindCommentsAndEmotions.
            if (displayCount == maxCommentNum) {
                break;
            }
            // displayCount, not the list index, picks the slot, so skipped entries leave no gaps;
            // reused children are made visible again because the surplus step may have hidden
            // them.
            if ((commentItem = holder.commentDetail.getChildAt(displayCount)) != null) {
                LogUtil2.debug(TAG, "reuse comment view");
                commentItem.setVisibility(View.VISIBLE);
                commentHolder = (CommentHolder) commentItem.getTag(R.id.ll_comment_detail);
            } else {
                LogUtil2.verbose(TAG, "new comment item view");
                commentItem = LayoutInflater.from(activity).inflate(R.layout.list_item_comment_small, holder.commentDetail, false);
                commentHolder = new CommentHolder();
                commentHolder.avatar = (RoundedImageView) commentItem.findViewById(R.id.iv_avatar);
                commentHolder.name = (TextView) commentItem.findViewById(R.id.tv_name);
                commentHolder.content = (TextView) commentItem.findViewById(R.id.tv_content);
                commentHolder.voiceDuration = (TextView) commentItem.findViewById(R.id.tv_voice_duration);
                commentHolder.time = (TextView) commentItem.findViewById(R.id.tv_time);
                commentHolder.voiceLayout = (LinearLayout) commentItem.findViewById(R.id.ll_voice);
                commentHolder.voiceFrame = (FrameLayout) commentItem.findViewById(R.id.fl_voice);
                commentItem.setTag(R.id.ll_comment_detail, commentHolder);
                holder.commentDetail.addView(commentItem);
            }
            // Content type 1 and sender id -1 both get the fixed bundled drawable instead of a
            // downloaded avatar.
            if (comment.contentType != 1
                    && comment.senderUserid != -1) {
                MyApplication.displayThumbnail(comment.senderIconUrl, commentHolder.avatar);
            } else {
                MyApplication.displayWithDefaults("drawable://2131165948", commentHolder.avatar);
            }
            commentName = ContactUtil.getRemarkOrName(comment.senderUserid, comment.senderNickname);
            commentHolder.name.setText(commentName + ":");
            commentHolder.time.setText(TimeHelper.formatFriendlyTime(activity, comment.postTime));
            // Types 0, 4 and the fallback set the visibility of the text and voice views
            // themselves; types 1 and 3 only log, so those views keep whatever state the recycled
            // child had.
            if (comment.contentType == 0) {
                commentHolder.voiceLayout.setVisibility(View.GONE);
                commentHolder.content.setVisibility(View.VISIBLE);
                commentHolder.content.setText(comment.content);
            } else if (comment.contentType == 2) {
                // Duration is in milliseconds and is shown as whole seconds by integer division,
                // so 4500 ms shows as 4.
                commentHolder.voiceLayout.setVisibility(View.VISIBLE);
                commentHolder.content.setVisibility(View.GONE);
                commentHolder.voiceDuration.setText("" + comment.duration / 1000);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentHolder.voiceFrame.getLayoutParams();
                int maxVoiceWidth = DisplayUtils.dpToPx(activity, 120);
                int minVoiceWidth = DisplayUtils.dpToPx(activity, 60);
                int seconds = comment.duration / 1000;
                // At 2 px per dp the width is 120 px plus 2 px per second over the 5 s threshold:
                // 30 s gives 180 px, and 90 s gives 300 px, which the cap below cuts to 240 px.
                if (seconds > 5) {
                    params.width = minVoiceWidth + ((maxVoiceWidth - minVoiceWidth) / 60) * seconds;
                } else {
                    params.width = minVoiceWidth;
                }
                if (params.width > maxVoiceWidth) {
                    params.width = maxVoiceWidth;
                }
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                commentHolder.voiceFrame.setLayoutParams(params);
            } else if (comment.contentType == 1
                    || comment.contentType == 3) {
                LogUtil2.debug(TAG, "comment contentType = " + comment.contentType);
            } else if (comment.contentType == 4) {
                // Uses the raw nickname, replacing the remark name set above, and colours only the
                // part after the fixed prefix red: the span runs from text length minus content
                // length to the end.
                commentHolder.content.setVisibility(View.VISIBLE);
                commentHolder.voiceLayout.setVisibility(View.GONE);
                commentHolder.name.setText(comment.senderNickname);
                String keyword = "发布了跑步状态:";
                String text = keyword + comment.content;
                int color = activity.getResources().getColor(R.color.red_theme);
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                builder.setSpan(span, text.length() - comment.content.length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                commentHolder.content.setText(builder);
            } else {
                // Unknown content types get the raw nickname and a fixed notice text in place of
                // their content.
                commentHolder.content.setVisibility(View.VISIBLE);
                commentHolder.voiceLayout.setVisibility(View.GONE);
                commentHolder.name.setText(comment.senderNickname);
                commentHolder.content.setText("当前版本不支持此消息");
            }
            // Counted only for entries that reached a slot, so skipped entries do not use up the
            // cap.
            displayCount++;
        }
    }

    // 展示头像墙
    private void fillFriendships(TimelineGroup bean, ViewHolder holder, int position) {
        // Reuses the grid's CombinePairAdapter across binds and only replaces its pairs; a new
        // adapter is made only for a freshly inflated grid.
        LogUtil2.verbose(TAG, "add friend");
        CombinePairAdapter adapter = (CombinePairAdapter) holder.friendshipGrid.getAdapter();
        if (adapter == null) {
            holder.friendshipGrid.setAdapter(new CombinePairAdapter(bean.beans));
        } else {
            adapter.setPairs(bean.beans);
        }
        holder.time.setText(TimeHelper.formatFriendlyTime(activity, bean.postTime));
        // Compares by reference with startRunTimeline, so the tip shows on just one friendship
        // row, the first of type 1 in the list.
        if (startRunTimeline == bean) {
            holder.friendshipTip.setVisibility(View.VISIBLE);
        } else {
            holder.friendshipTip.setVisibility(View.GONE);
        }
    }

    /**
     * Used for the default view type, the not-supported layout, which only shows the post time.
     */
    private void bindTime(TimelineItem bean, ViewHolder holder, int position) {
        holder.time.setText(TimeHelper.formatFriendlyTime(activity, bean.postTime));
    }

    /**
     * Bound for view type 3, timeline type 5; it puts a fixed upgrade notice in place of the
     * content.
     */
    private void bindPostArticle(TimelineItem bean, ViewHolder holder, int position) {
        LogUtil2.verbose(TAG, "post article");
        holder.postText.setText("版本低，暂不支持，请更新版本查看");

    }

    /**
     * Fills a live-activity row from data7: state 2 means ended, 1 live and 3 paused. A non-empty
     * currentRainID switches the wording to training and shows the day count. It also keeps
     * livingPositions up to date, rebuilds the ad images, and hides the comment button that
     * bindCommon set up.
     */
    private void bindLiveStatus(TimelineItem bean, ViewHolder holder, int position) {

        LogUtil2.verbose(TAG, "begin activity");
        TimeLineStartActivityBean data = bean.data7;
        final int state = data.state;
        String liveId = data.liveID;
        String comment = data.comment;
        int heat = data.heat;
        float totalDistance = data.distance;
        int totalTime = data.duration;
        float speed = data.speed;
        List<TimeLineAdsBean> ads = data.ads;
        int colorOne;
        // States other than 1, 2 and 3 change no header colour, tag text or title colour, so a
        // recycled row keeps the look of its previous item.
        if (state == 2) {
            holder.extraInfo.setText("直播结束");
            holder.trainingDay.setVisibility(View.GONE);
            LogUtil2.verbose(TAG, "[remove from living list position] = " + position);
            // The Integer cast selects List.remove(Object), so the position value is removed, not
            // the element at that index.
            livingPositions.remove((Integer) position);
            holder.header.setBackgroundColor(Color.TRANSPARENT);
            holder.extraInfo.setBackgroundResource(R.drawable.bg_tag_living_info);
            colorOne = activity.getResources().getColor(R.color.timeline_text_color_name);
            holder.titleName.setTextColor(colorOne);
            holder.titleContent.setTextColor(colorOne);
        } else if (state == 1) {
            if (!TextUtils.isEmpty(data.currentRainID)) {
                holder.extraInfo.setText("正在训练");
                holder.trainingDay.setVisibility(View.VISIBLE);
                holder.trainingDay.setText(String.format(Locale.getDefault(), "已坚持%d天", data.trainDay));
            } else {
                holder.extraInfo.setText("正在直播");
            }
            LogUtil2.verbose(TAG, "[add to living list position] = " + position);
            // Adding happens on every bind of a live row, including repeated binds of the same
            // position while scrolling.
            livingPositions.add(position);
            colorOne = activity.getResources().getColor(R.color.bg_living_header);
            holder.header.setBackgroundColor(colorOne);
            holder.extraInfo.setBackgroundResource(R.drawable.bg_tag_living_info_red);
            colorOne = Color.WHITE;
            holder.titleName.setTextColor(colorOne);
            holder.titleContent.setTextColor(colorOne);
        } else if (state == 3) {
            // Paused rows use the same red header and white titles as live ones but are not added
            // to livingPositions.
            if (!TextUtils.isEmpty(data.currentRainID)) {
                holder.extraInfo.setText("训练暂停");
                holder.trainingDay.setVisibility(View.VISIBLE);
                holder.trainingDay.setText(String.format(Locale.getDefault(), "已坚持%d天", data.trainDay));
            } else {
                holder.extraInfo.setText("直播暂停");
            }
            colorOne = activity.getResources().getColor(R.color.bg_living_header);
            holder.header.setBackgroundColor(colorOne);
            holder.extraInfo.setBackgroundResource(R.drawable.bg_tag_living_info_red);
            colorOne = Color.WHITE;
            holder.titleName.setTextColor(colorOne);
            holder.titleContent.setTextColor(colorOne);
        }
        // The status comment is hidden for ended activities even when it is non-empty.
        if (state != 2 && !TextUtils.isEmpty(comment)) {
            holder.titleContent.setVisibility(View.VISIBLE);
            holder.titleContent.setText(comment);
        } else {
            holder.titleContent.setVisibility(View.GONE);
        }

        holder.titleName.setText(ContactUtil.getRemarkOrName(bean.authUserid, bean.authNickname));
        holder.totalDistance.setText(FormatUtils.formatFloat(totalDistance) + "km");
        LogUtil2.verbose(TAG, "[distance] = " + totalDistance);
        holder.speed.setText(FormatUtils.formatPaceFromSpeed(speed));
        holder.duration.setText(TimeHelper.formatDurationPadded(totalTime));
        // Live rows hide the comment button with INVISIBLE, so it still takes up its space.
        holder.comment.setVisibility(View.INVISIBLE);
        // The ad container is emptied before each rebuild, so a recycled row never shows the ads
        // of an earlier item twice.
        if (ads != null && ads.size() > 0) {
            holder.adsLayout.setVisibility(View.VISIBLE);
            holder.adsLayout.removeAllViews();
            for (TimeLineAdsBean ad : ads) {
                ResizableImageView img = (ResizableImageView) LayoutInflater.from(activity).inflate(R.layout.layout_ad_img, holder.adsLayout, false);
                MyApplication.displayImage(ad.adsPicInfo.originURL, img, MyApplication.getAdsDisplayOptions());
                if (!TextUtils.isEmpty(ad.adsURL)) {
                    // The userID query value is the encrypted user id when one exists, otherwise
                    // the value returned by getSyncedAtUnused; WebUrlClickListener reads the
                    // resulting URL from the image tag.
                    String encryptedUserId = MyApplication.getEncryptedUserId2();
                    Object output = TextUtils.isEmpty(encryptedUserId) ? (Object) MyApplication.getSyncedAtUnused() : (Object) MyApplication.getEncryptedUserId2();
                    img.setTag(FormatUtils.appendQuery(ad.adsURL, "userID=" + output));
                    img.setOnClickListener(imageListener);
                }
                holder.adsLayout.addView(img);
            }
        } else {
            holder.adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Serves view type 0 for several images and view type 7 for exactly one, filling the shared
     * like button after the images.
     */
    private void bindImagePost(TimelineItem bean, ViewHolder holder, int position) {

        LogUtil2.verbose(TAG, "[发表图文] = " + bean.toJson());

        TimeLinePhotosBean data = bean.data6;
        String comment = data.comment;
        if (!TextUtils.isEmpty(comment)) {
            holder.postText.setVisibility(View.VISIBLE);
            holder.postText.setText(comment);
        } else {
            holder.postText.setVisibility(View.GONE);
        }
        List<TimeLinePicInfoBean> images = data.photoLayout.badgeURLs;
        // The image-count branch mirrors getItemViewType, so the single-image layout only touches
        // postImage and the multi-image layout only touches the grid.
        if (images.size() == 1) {
            MyApplication.displayDefault(images.get(0).thumbURL, holder.postImage);
            holder.postImage.setClickable(true);
            holder.postImage.setTag(images.get(0).originURL);
        } else {
            // The cast relies on initViews having installed an ImageGridAdapter on every grid it
            // found.
            ImageGridAdapter adapter = (ImageGridAdapter) holder.postGrid.getDataSource();
            adapter.setImages(images, true);

        }

        holder.titleName.setText(ContactUtil.getRemarkOrName(bean.authUserid, bean.authNickname));
        boolean isLiked = isLikedByMe(bean);
        Drawable[] drawables = holder.like.getCompoundDrawables();
        Drawable drawable = drawables[0];
        // Level 0 means liked and 1 means not liked; LikeClickListener reads this level back to
        // choose like or cancel. mutate() keeps the change from reaching other rows sharing the
        // same drawable state.
        drawable.mutate().setLevel(isLiked ? 0 : 1);
        holder.like.setText(isLiked ? R.string.liked : R.string.like);
        holder.like.setTag(bean);
        holder.like.setOnClickListener(likeListener);
    }

    /**
     * Fills a finished-activity row: the comment text, the first original image as a picture, and
     * the like button. The picture is not clickable.
     */
    private void bindActivityFinish(TimelineItem bean, ViewHolder holder, int position) {
        LogUtil2.verbose(TAG, "finish activity");
        TimeLineActivityResult data = bean.data8;
        String comment = data.comment;
        TimeLinePicLayoutBean pictureLayout = data.photoLayout;
        List<TimeLinePicInfoBean> picInfoBeans;
        // A missing photo layout is treated as no pictures; a null or empty badge list gives an
        // empty URL string to the image loader.
        if (pictureLayout == null) {
            picInfoBeans = new ArrayList<>();
        } else {
            picInfoBeans = pictureLayout.badgeURLs;
        }
        String pictureUrl = (picInfoBeans != null && picInfoBeans.size() > 0) ? picInfoBeans.get(0).originURL : "";
        holder.postText.setVisibility(View.VISIBLE);
        holder.titleName.setText(ContactUtil.getRemarkOrName(bean.authUserid, bean.authNickname));
        holder.postText.setText(comment);
        MyApplication.displayDefault(pictureUrl, holder.postImage);
        holder.postImage.setClickable(false);
        boolean isLiked = isLikedByMe(bean);
        Drawable[] drawables = holder.like.getCompoundDrawables();
        Drawable drawable = drawables[0];
        drawable.mutate().setLevel(isLiked ? 0 : 1);
        holder.like.setText(isLiked ? R.string.liked : R.string.like);
        holder.like.setTag(bean);
        holder.like.setOnClickListener(likeListener);
    }

    /**
     * Returns true as soon as any emotion entry, whatever its state, comes from the signed-in
     * user; a null or empty list gives false.
     */
    private boolean isLikedByMe(TimelineItem bean) {
        List<LiveMessageBean> emotions = bean.emotions;
        if (emotions != null && emotions.size() > 0) {
            for (LiveMessageBean emotion : emotions) {
                if (emotion.senderUserid == MyApplication.getUserProfile().userid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills a training-plan row from data10 and highlights the marked parts of its comment with
     * FormatUtils.
     */
    private void bindTraining(TimelineItem bean, ViewHolder holder, int position) {
        LogUtil2.verbose(TAG, "[训练计划] = " + bean.toJson());
        TimeLineTrainPlanInfoBean data = bean.data10;
        String comment = data.comment;
        if (!TextUtils.isEmpty(comment)) {
            holder.postText.setVisibility(View.VISIBLE);
            holder.postText.setText(FormatUtils.highlightMarked(comment));
        } else {
            holder.postText.setVisibility(View.GONE);
        }
        // Requires a photo layout with at least one badge; its first thumbnail becomes the row
        // picture.
        String background = data.photoLayout.badgeURLs.get(0).thumbURL;
        MyApplication.displayDefault(background, holder.postImage);
        holder.postImage.setClickable(false);

        holder.titleName.setText(ContactUtil.getRemarkOrName(bean.authUserid, bean.authNickname));
        boolean isLiked = isLikedByMe(bean);
        Drawable[] drawables = holder.like.getCompoundDrawables();
        Drawable drawable = drawables[0];
        drawable.mutate().setLevel(isLiked ? 0 : 1);
        holder.like.setText(isLiked ? R.string.liked : R.string.like);
        holder.like.setTag(bean);
        holder.like.setOnClickListener(likeListener);
    }

    /**
     * Shows a fixed name-change notice; the like state lives on the background of likeIcon, not on
     * a compound drawable.
     */
    private void bindNameChange(TimelineItem bean, ViewHolder holder, int position) {
        LogUtil2.verbose(TAG, "change name");
        TimeLineAlterNickBean nameChange = bean.data2;
        String oldName = nameChange.beforeNickname;
        String newName = nameChange.afterNickname;
        String text = "更换了昵称，欢迎围观";
        holder.operationText.setText(text);

        // Level 0 or 1 follows the same liked and not-liked rule as the text like buttons, so
        // LikeClickListener can read both kinds of view.
        Drawable from = holder.likeIcon.getBackground();
        from.setLevel(isLikedByMe(bean) ? 0 : 1);
        holder.likeIcon.setTag(bean);
        holder.likeIcon.setOnClickListener(likeListener);
    }

    /**
     * Same as bindNameChange with the avatar-change notice; chosen in getView when timelineType is
     * 3.
     */
    private void bindAvatarChange(TimelineItem bean, ViewHolder holder, int position) {
        String text = "更换了新头像，欢迎围观";
        holder.operationText.setText(text);
        Drawable from = holder.likeIcon.getBackground();
        from.setLevel(isLikedByMe(bean) ? 0 : 1);
        holder.likeIcon.setTag(bean);
        holder.likeIcon.setOnClickListener(likeListener);
    }

    /**
     * Shows the comment block only when there are comments or emotions, and toggles the emotion
     * row, the comment list and the "show all" link on their own counts.
     */
    private void bindCommentsAndEmotions(TimelineItem bean, ViewHolder holder, int position) {
        LogUtil2.verbose(TAG, "fill comment and emotion");
        List<LiveMessageBean> comments = bean.comments;
        List<LiveMessageBean> emotions = bean.emotions;
        // The comment count comes from the item's totalComments field, not from the comment list,
        // while the emotion count is the list size, 0 when the list is null.
        int totalComment = bean.totalComments;
        int totalEmotion = emotions == null ? 0 : emotions.size();
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose(TAG, "[totalComment] = " + totalComment);
            LogUtil2.verbose(TAG, "[totalEmotion] = " + totalEmotion);
        }
        if (totalComment > 0 || totalEmotion > 0) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            if (totalEmotion > 0) {
                holder.emotionsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.emotionsLayout.setVisibility(View.GONE);
            }
            if (totalComment > 0) {
                holder.commentDetail.setVisibility(View.VISIBLE);
                // More than three comments adds a "show all N" link, since fillComments shows only
                // the last three.
                if (totalComment > 3) {
                    holder.moreComment.setVisibility(View.VISIBLE);
                    holder.moreComment.setText(String.format("显示全部%d条评论", totalComment));
                } else {
                    holder.moreComment.setVisibility(View.GONE);
                }
            } else {
                holder.commentDetail.setVisibility(View.GONE);
                holder.moreComment.setVisibility(View.GONE);
            }
            // Both fillers run whenever the block is shown, so the comments list must not be null
            // here even when only emotions exist.
            fillEmotions(holder, emotions);
            fillComments(holder, comments);
        } else {
            holder.commentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the parts shared by post-style rows; the recommendation panel and friendship wall
     * layouts lack these views, so view types 5 and 6 skip everything.
     */
    private void bindCommon(TimelineItem bean, ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        if (viewType != 5 && viewType != 6) { // 用户推荐 头像墙 不需要
            if (showAvatars) {
                // Author id -1 gets the same bundled drawable used for such comment senders; other
                // authors load their icon URL.
                if (bean.authUserid == -1) {
                    MyApplication.displayWithDefaults("drawable://2131165948", holder.avatar);
                } else {
                    MyApplication.displayImage(bean.authIconUrl, holder.avatar, MyApplication.getDefaultDisplayOptions());
                }
                holder.avatar.setTag(bean.authUserid);
                holder.avatar.setOnClickListener(userListener);
            } else {
                holder.avatar.setVisibility(View.GONE);
                if (holder.titleName != null) {
                    holder.titleName.setVisibility(View.GONE);
                }
            }

            holder.time.setText(TimeHelper.formatFriendlyTime(activity, bean.postTime));

            bindCommentsAndEmotions(bean, holder, position);

            // Delete is offered for the signed-in user's own posts and for posts with author id 0;
            // the item travels in the tag to DeleteClickListener.
            if (bean.authUserid == MyApplication.getUserProfile().userid || bean.authUserid == 0) {
                LogUtil2.verbose(TAG, "show delete");
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setTag(bean);
                holder.delete.setOnClickListener(deleteListener);
            } else {
                LogUtil2.verbose(TAG, "hide delete");
                holder.delete.setVisibility(View.GONE);
            }

            // Every shared row gets the comment listener here; bindLiveStatus later hides the
            // button on live rows.
            holder.comment.setTag(bean);
            holder.comment.setOnClickListener(commentListener);
        }
    }

    /**
     * Builds the recommendation pager once per row holder from the in-memory recommended users;
     * later binds only refresh it.
     */
    private void bindRecommend(TimelineItem bean, final ViewHolder holder, int position) {
        // The listener shows the empty-recommend view whenever the adapter reports zero users
        // after a data change.
        if (holder.recommendUsersAdapter == null) {
            ContactBiz biz = ContactBiz.getInstance();
            List<RecommendFriendInfo> recommendList = biz.getRecommendUsersFromMemory();
            holder.recommendUsersAdapter = new RecommendedUsersAdapter(recommendList, activity, contactCallback);
            holder.recommendUsersAdapter.setListener(new RecommendedUsersAdapter.DataChangeListener() {
                @Override
                public void onDataChanged(RecommendedUsersAdapter adapter) {
                    holder.emptyRecommend.setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
                }
            });
            // Keeps up to 3 pages on each side of the current one built.
            holder.recommendPager.setOffscreenPageLimit(3);
            holder.recommendPager.setAdapter(holder.recommendUsersAdapter);
            // Records the most recently created adapter, so refreshRecommendUsers reaches it from
            // outside the row.
            recommendAdapter = holder.recommendUsersAdapter;
        }
        // Runs on every bind, so the pager picks up changes to the shared recommendation data even
        // when the holder is reused.
        holder.recommendUsersAdapter.notifyDataSetChanged();
    }

    /**
     * Index into the displayed list; a position outside 0 to getCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public TimelineItem getTimeline(int position) {
        return timelines.get(position);
    }

    /**
     * Returns the live list itself, so changes made through it need a notifyDataSetChanged call to
     * reach the screen.
     */
    public List<TimelineItem> getTimelines() {
        return timelines;
    }

    /**
     * Inserts at index, which must lie between 0 and the current cached count; a null list is
     * ignored.
     */
    public void insertCachedTimelines(int index, List<TimelineItem> beans) {
        if (beans != null) {
            cachedTimelines.addAll(index, beans);
        }
    }

    /**
     * Appends and redraws; a null list does nothing and triggers no redraw.
     */
    public void addTimelines(List<TimelineItem> beans) {
        if (beans != null) {
            timelines.addAll(beans);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a message bean from the signed-in user's profile with type byte 0 and the comment
     * text as content, then sends it the same way as likes.
     */
    public void postComment(TimelineItem timeline, String comment) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose(TAG, "comment  timeline");
        }
        LiveMessageBean bean = new LiveMessageBean(MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl, MyApplication.getUserProfile().nickname,
                MyApplication.getUserProfile().from, (byte) 0,
                TimeHelper.currentMillis(), "", comment, 0, 0L, (byte) 0, 0, null);
        sendCommentRequest(timeline, bean);
    }

    /**
     * Sends a chat message for the item along with its current emotion and comment timestamps. On
     * success it stores the new timestamps, merges returned comments and emotions with
     * syncComments, and redraws; a timeout or error code only shows a toast.
     */
    private void sendCommentRequest(final TimelineItem timeline, LiveMessageBean liveMsg) {
        // The second argument is fixed at 0 for both comments and likes; the content type is
        // carried by the message bean.
        TimeLineChatRequest chatRequest = new TimeLineChatRequest(timeline.timeLineID, 0, liveMsg, timeline.emotionTS, timeline.commentTS);
        TimeoutListener<TimeLineChatResponse> listener = new TimeoutListener<TimeLineChatResponse>(TAG) {
            @Override
            public void onTimeout() {
                activity.showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose(TAG, "[TimeLineChatResponse] = " + response.toJson());
                }
                // A null response or any non-zero error code leaves the item unchanged.
                if (response != null && response.getErrCode() == 0) {
                    timeline.emotionTS = response.getEmotionTs();
                    timeline.commentTS = response.getCommentTs();
                    if (response.getContents() != null) {
                        syncComments(response.getContents(), timeline.comments);
                        // After a comment merge, totalComments becomes the merged list size, so
                        // the "show all" link reflects the local list.
                        timeline.totalComments = timeline.comments.size();
                    }
                    if (response.getEmotions() != null) {
                        syncComments(response.getEmotions(), timeline.emotions);
                    }
                    notifyDataSetChanged();
                } else {
                    activity.showToast(R.string.toast_operation_fail_try_again);
                }
            }
        };
        // The listener is attached before the request is passed to the activity's unregisterEvent.
        chatRequest.setListener(listener);
        activity.unregisterEvent(chatRequest);
    }

    /**
     * Returns the referenceID of a cached item; the position must be within getCachedCount().
     */
    public long getCachedTimelineId(int position) {
        return cachedTimelines.get(position).referenceID;
    }

    /**
     * Empties the shared list without redrawing; call notifyDataSetChanged afterwards so the
     * ListView does not read positions that no longer exist.
     */
    public void clearTimelines() {
        timelines.clear();
    }

    /**
     * Appends to the cached list only; nothing on screen changes.
     */
    public void addCachedTimelines(List<TimelineItem> beans) {
        if (beans != null) {
            cachedTimelines.addAll(beans);
        }
    }

    public List<TimelineItem> getCachedTimelines() {
        return cachedTimelines;
    }

    public void clearCachedTimelines() {
        cachedTimelines.clear();
    }

    /**
     * Size of the cached list, separate from getCount.
     */
    public int getCachedCount() {
        return cachedTimelines.size();
    }

    /**
     * Holds every subview any row layout may contain; fields the inflated layout lacks stay null.
     * One holder is stored as the row's tag and reused with it.
     */
    private class ViewHolder {
        RoundedImageView avatar;
        LinearLayout liveTitle;
        TextView titleName;
        LinearLayout titleFirst;
        LinearLayout titleSecond;
        TextView titleContent;
        LinearLayout metricsLayout;
        TextView totalDistance;
        TextView speed;
        TextView duration;
        LinearLayout adsLayout;

        TextView time;

        LinearLayout operationInfo;
        TextView operationText;

        LinearLayout commentLayout;
        RelativeLayout emotionsLayout;
        LinearLayout emotionsGroup;
        TextView emotionCount;
        TextView moreComment;
        LinearLayout commentDetail;

        TextView extraInfo;
        TextView popularity;
        TextView popularityInfo;

        TextView postText;
        XGridView postGrid;
        ImageView postImage;

        TextView like;
        TextView delete;
        TextView comment;

        ImageView likeIcon;

        ViewGroup header;

        // 推荐用户
        ViewPager recommendPager;
        // 没有推荐的内容
        View emptyRecommend;
        // loading 提示
        View loading;
        // 头像墙
        GridView friendshipGrid;
        TextView friendshipTip;

        // 直播界面显示恒心
        TextView trainingDay;

        /**
         * Per-row recommendation adapter, created on the first bindRecommend for this holder and
         * kept for as long as the row view is recycled.
         */
        RecommendedUsersAdapter recommendUsersAdapter;

    }

    @Override
    public int getCount() {
        return timelines.size();
    }

    @Override
    public Object getItem(int position) {
        return getTimeline(position);
    }

    @Override
    public long getItemId(int position) {
        TimelineItem bean = getTimeline(position);
        return bean.referenceID;
    }

    /**
     * Must stay above the highest view type getItemViewType returns, which is 7, or ListView
     * recycling breaks.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }

    /**
     * Maps timelineType to layout: 6 becomes 0 for several images or 7 for one, 7 becomes 1, 4
     * becomes 2, 5 becomes 3, 2 and 3 become 4, 9 becomes 5, 1 becomes 6, and 8 and 10 become 7.
     */
    @Override
    public int getItemViewType(int position) {
        TimelineItem bean = getTimeline(position);
        byte type = bean.timelineType;
        // Type 6 items must have data6 with a photo layout and image list, or this lookup throws
        // before any view is built.
        if (type == 6) {
            List<TimeLinePicInfoBean> images = bean.data6.photoLayout.badgeURLs;
            if (images.size() != 1) {
                return 0; // 多图展示
            } else {
                return 7; // 详情页
            }
        } else if (type == 7) {
            return 1;
        } else if (type == 4) {
            return 2;
        } else if (type == 5) {
            return 3;
        } else if (type == 2 || type == 3) {
            return 4;
        } else if (type == 9) {
            return 5;
        } else if (type == 1) {
            return 6;
        } else if (type == 8 || type == 10) {
            return 7;
        }
        // ListView treats -1 as its ignore type and does not recycle such rows, so unsupported
        // items get the not-supported layout inflated fresh each time.
        return -1;
    }

    /**
     * Inflates by view type only when no recycled view is offered; otherwise it reuses the holder
     * in the tag. It then binds shared parts before the type-specific parts, so a type binder can
     * override what bindCommon set, as bindLiveStatus does with the comment button.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        LogUtil2.verbose(TAG, "view type = " + viewType);
        ViewHolder holder;

        // Because ListView passes only convertViews of the same view type, the holder taken from
        // the tag always matches this layout.
        if (convertView == null) {
            holder = new ViewHolder();
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(activity);
            switch (viewType) {
                case 0:
                    view = inflater.inflate(R.layout.list_item_discover_multi_image, parent, false);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.list_item_discover_start_run, parent, false);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.list_item_discover_post_article, parent, false);
                    break;
                case 3:
                    view = inflater.inflate(R.layout.list_item_discover_badge, parent, false);
                    break;
                case 4:
                    view = inflater.inflate(R.layout.list_item_discover_change_name, parent, false);
                    break;
                case 5:
                    view = inflater.inflate(R.layout.layout_recommend_panel, parent, false);
                    break;
                case 6:
                    view = inflater.inflate(R.layout.list_item_discover_combine_friendships, parent, false);
                    break;
                case 7:
                    view = inflater.inflate(R.layout.list_item_discover_single_image, parent, false);
                    break;
                default:
                    view = inflater.inflate(R.layout.list_item_discover_not_support, parent, false);
                    break;
            }
            initViews(holder, view);
            view.setTag(holder);
            convertView = view;
        } else {
            // The recycled row keeps view state from its last item, which is why every binder sets
            // visibility on both branches of each choice.
            holder = (ViewHolder) convertView.getTag();
        }

        TimelineItem bean = getTimeline(position);
        // Runs for every row; view types 5 and 6 return from it without changes.
        bindCommon(bean, holder, position);
        switch (viewType) {
            case 0:
                bindImagePost(bean, holder, position);
                break;
            case 1:
                bindLiveStatus(bean, holder, position);
                break;
            case 2:
                bindVersionTip(bean, holder, position);
                break;
            case 3:
                bindPostArticle(bean, holder, position);
                break;
            case 4:
                // View type 4 is shared by timeline types 2 and 3; the type itself picks the
                // name-change or avatar-change text.
                if (bean.timelineType == 2) {
                    bindNameChange(bean, holder, position);
                } else {
                    bindAvatarChange(bean, holder, position);
                }
                break;
            case 5:
                bindRecommend(bean, holder, position);
                break;
            case 6:
                fillFriendships((TimelineGroup) bean, holder, position);
                break;
            case 7:
                // View type 7 holds single-image posts and finished and training rows; any other
                // type reaching here binds nothing more.
                byte timelineType = bean.timelineType;
                if (timelineType == 8) {
                    bindActivityFinish(bean, holder, position);
                } else if (timelineType == 6) {
                    bindImagePost(bean, holder, position);
                } else if (timelineType == 10) {
                    bindTraining(bean, holder, position);
                }
                break;
            default:
                bindTime(bean, holder, position);
                break;
        }

        return convertView;
    }

    /**
     * Only types 6, 7, 8 and 10 are enabled, so other rows do not deliver item clicks to
     * onItemClick.
     */
    @Override
    public boolean isEnabled(int position) {
        TimelineItem bean = getTimeline(position);
        byte timelineType = bean.timelineType;
        return timelineType == 6 || timelineType == 7 || timelineType == 8 || timelineType == 10;
    }

    /**
     * Bound for view type 2, timeline type 4; it shows the same fixed upgrade notice as
     * bindPostArticle.
     */
    private void bindVersionTip(TimelineItem bean, ViewHolder holder, int position) {
        LogUtil2.verbose(TAG, "badge");
        holder.postText.setText("版本低，暂不支持，请更新版本查看");
    }

    // 删除一条动态
    private void showDeleteDialog(final TimelineItem timelineItem) {
        // Asks for confirmation, then sends a revoke request for the item's timeLineID; cancel
        // closes the dialog and sends nothing.
        android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        String content = "确认删除?";
        aBuilder.setMessage(content).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long timeLineID = timelineItem.timeLineID;

                TimeLineRevokeRequest request = new TimeLineRevokeRequest(timeLineID);
                TimeoutListener<TimeLineRevokeResponse> listener = new TimeoutListener<TimeLineRevokeResponse>(TAG) {
                    @Override
                    public void onTimeout() {
                        Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(TimeLineRevokeResponse response) {
                        // On success the item is removed from both the displayed and cached lists,
                        // matched by object reference, before redrawing.
                        if (response != null && response.getErrCode() == 0) {
                            timelines.remove(timelineItem);
                            cachedTimelines.remove(timelineItem);
                            notifyDataSetChanged();
                            // Only in UserTimelineActivity, the removed item is posted on the
                            // default EventBus with its timelineType set to 0.
                            if (activity instanceof UserTimelineActivity) {
                                timelineItem.timelineType = 0;
                                EventBus.getDefault().post(timelineItem);
                            }
                        }
                    }
                };
                request.setListener(listener);
                activity.unregisterEvent(request);

            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Reads the like state back from the drawable level set by the binders, so one listener serves
     * both text like buttons and the likeIcon image.
     */
    private class LikeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TimelineItem item = (TimelineItem) v.getTag();
            // A TextView's first compound drawable is the left one, where the binders set the
            // level; other views use their background, as likeIcon does.
            Drawable drawable = (v instanceof TextView ? ((TextView) v).getCompoundDrawables()[0] : v.getBackground()).mutate();
            // Level 1 means not yet liked, so the click likes; any other level, including 0,
            // cancels.
            if (drawable.getLevel() == 1) {
                likeTimeline(item);
            } else {
                cancelLikeTimeline(item);
            }
        }
    }

    /**
     * Sends a like as a message with type byte 3 and content "1", which fillEmotions later reads
     * as emotion level 1.
     */
    private void likeTimeline(TimelineItem timeline) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose(TAG, "like  timeline");
        }
        LiveMessageBean bean = new LiveMessageBean(MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl, MyApplication.getUserProfile().nickname,
                MyApplication.getUserProfile().from, (byte) 3,
                TimeHelper.currentMillis(), "", "1", 0, 0L, (byte) 0, 0, null);
        sendCommentRequest(timeline, bean);
    }

    /**
     * Finds the signed-in user's first emotion to get the message id to revoke; with no match the
     * id stays 0 and the request is still sent.
     */
    private void cancelLikeTimeline(TimelineItem timeline) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose(TAG, "cancel like");
        }
        long liveMsgID = 0;
        for (LiveMessageBean emotion : timeline.emotions) {
            if (emotion.senderUserid == MyApplication.getUserProfile().userid) {
                liveMsgID = emotion.liveMsgID;
                break;
            }
        }
        sendCancelLike(timeline, liveMsgID);
    }

    /**
     * Revokes one emotion. On success it stores the new timestamps, merges returned comments, and
     * removes the user's first emotion from the local list instead of merging emotions from the
     * response.
     */
    private void sendCancelLike(final TimelineItem timeline, long liveMsgId) {
        TimeLineChatRevokeRequest request = new TimeLineChatRevokeRequest(liveMsgId, timeline.emotionTS, timeline.commentTS);
        TimeoutListener<TimeLineChatResponse> listener = new TimeoutListener<TimeLineChatResponse>(TAG) {
            @Override
            public void onTimeout() {
                activity.showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose(TAG, "[TimeLineChatResponse] = " + response.toJson());
                }
                if (response != null && response.getErrCode() == 0) {
                    timeline.emotionTS = response.getEmotionTs();
                    timeline.commentTS = response.getCommentTs();
                    if (response.getContents() != null) {
                        syncComments(response.getContents(), timeline.comments);
                    }
                    // Only the first matching entry is removed and the loop stops, so index
                    // shifting after remove() cannot skip entries.
                    for (int i = 0; i < timeline.emotions.size(); i++) {
                        LiveMessageBean emotion = timeline.emotions.get(i);
                        if (emotion.senderUserid == MyApplication.getUserProfile().userid) {
                            LogUtil2.verbose(TAG, "[remove emotion like index] = " + i);
                            timeline.emotions.remove(i);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    activity.showToast(R.string.toast_operation_fail_try_again);
                }
            }
        };
        request.setListener(listener);
        activity.unregisterEvent(request);
    }

    /**
     * Requires the adapter to be hosted by MainActivity with a DiscoverFragment as its current
     * fragment; any other host makes these casts throw ClassCastException.
     */
    private class CommentClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TimelineItem timeline = (TimelineItem) v.getTag();
            DiscoverFragment fragment = (DiscoverFragment) ((MainActivity) activity).getCurrentFragment();
            fragment.showCommentLayout(timeline);
        }
    }

    /**
     * Takes the item from the delete button's tag, set in bindCommon, and opens the confirmation
     * dialog.
     */
    private class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TimelineItem timeline = (TimelineItem) v.getTag();
            showDeleteDialog(timeline);

        }
    }

    /**
     * Merges server messages into the local list by liveMsgID. A matching server entry with state
     * 1 removes the local copy and is itself dropped; any other match replaces the local copy. All
     * server entries left are then appended, so srcList is changed too.
     */
    public static void syncComments(List<LiveMessageBean> srcList, List<LiveMessageBean> dstList) {
        List<LiveMessageBean> delSrcList = new ArrayList<>();
        List<LiveMessageBean> delDstList = new ArrayList<>();
        for (LiveMessageBean src : srcList) {
            for (LiveMessageBean dst : dstList) {
                // Worked example: local ids 1 and 2, server ids 2 (state 0), 3 (state 0) and 1
                // (state 1). Local 1 and 2 are removed, server 1 is dropped, and the result is 2
                // and 3 from the server. A state 1 entry with no local match is still appended.
                if (src.liveMsgID == dst.liveMsgID) {
                    if (src.state == 1) {
                        delSrcList.add(src);
                        delDstList.add(dst);
                    } else {
                        delDstList.add(dst);
                    }
                }
            }
        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose(TAG, "[delete dst list size] = " + delDstList.size());
            LogUtil2.verbose(TAG, "[delete src list size] = " + delSrcList.size());
        }
        // Removal happens after the loops, so neither list is changed while it is being iterated.
        dstList.removeAll(delDstList);
        srcList.removeAll(delSrcList);
        dstList.addAll(srcList);
    }

    /**
     * Keeps each sender's latest emotion only, and only when its state is 0; the result keeps the
     * original order.
     */
    public static List<LiveMessageBean> filterEmotions(List<LiveMessageBean> beans) {
        List<LiveMessageBean> validEmotions = new ArrayList<>();
        List<Long> authors = new ArrayList<>();
        LiveMessageBean bean;
        for (int i = beans.size() - 1; i >= 0; i--) {
            bean = beans.get(i);
            // The sender is recorded even when its latest entry is rejected, so older entries from
            // that sender are dropped too. For example, A state 0, B state 0, A state 1 yields
            // only B.
            if (!authors.contains(bean.senderUserid) && bean.state == 0) {
                validEmotions.add(0, bean);
            }
            authors.add(bean.senderUserid);
        }
        return validEmotions;
    }

    /**
     * Reaches only the adapter from the most recent bindRecommend; before any recommendation row
     * is bound, this does nothing.
     */
    public void refreshRecommendUsers() {
        if (recommendAdapter != null) {
            recommendAdapter.onAcceptSuccess();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Recomputes the first type-1 item before the base class triggers redraws, so
        // fillFriendships compares against the current list.
        boolean found = false;
        for (TimelineItem item : timelines) {
            if (item.timelineType == 1) {
                startRunTimeline = item;
                found = true;
                break;
            }
        }
        if (!found) {
            startRunTimeline = null;
        }
        // Only the base call makes the ListView redraw; the startRunTimeline scan alone changes
        // nothing on screen.
        super.notifyDataSetChanged();
    }

    /**
     * Reads the item through the parent's adapter, which may wrap this one, for example with
     * headers, so the position already matches the parent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        if (item != null) {
            if (item instanceof TimelineItem) {
                TimelineItem bean = (TimelineItem) item;
                byte timelineType = bean.timelineType;
                // Types 8, 6 and 1 open the detail screen with the whole item as the
                // "timeline_bean" extra.
                if (timelineType == 8 || timelineType == 6 || timelineType == 1) {
                    Intent intent = new Intent(activity, DiscoverDetailActivity.class);
                    intent.putExtra("timeline_bean", bean);
                    activity.startActivity(intent);
                } else if (timelineType == 7) {
                    TimeLineStartActivityBean data = bean.data7;
                    if (data != null) {
                        // When the author id equals the value from getSyncedAtUnused, the live id
                        // matches the current living id, and the state is live or paused, an
                        // IntBox for the home index is posted instead of opening a second live
                        // screen.
                        if (bean.authUserid == MyApplication.getSyncedAtUnused() && data.liveID.equals(MyApplication.getLivingId()) &&
                                (data.state == 1 || data.state == 3)) {
                            EventBus.getDefault().post(new IntBox(MainActivity.INDEX_HOME));
                        } else {
                            Intent intent = new Intent(activity, LivingActivity.class);
                            intent.putExtra(LivingActivity.LIVING_ID_EXTRA, data.liveID);
                            activity.startActivity(intent);
                        }
                    }
                    AnalyticsReporter.reportOp311();
                } else if (timelineType == 10) {
                    // Training rows open the class detail screen with data10.group as the class id
                    // and report that id to analytics.
                    TimeLineTrainPlanInfoBean data = bean.data10;
                    Intent intent = new Intent(activity, TrainingClassDetailActivity.class);
                    intent.putExtra("intent_training_class_id", data.group);
                    activity.startActivity(intent);
                    AnalyticsReporter.reportIntOp616(data.group);
                }
            }
        }
    }
}
