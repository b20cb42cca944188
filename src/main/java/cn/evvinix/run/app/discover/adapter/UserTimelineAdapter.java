/*
 * Renders one user's timeline entries in an AdapterView. getItemViewType maps each TimelineItem's
 * timelineType, and for type 6 also its photo count, to a layout. getView inflates that layout
 * once per recycled row and caches its widgets in a TimelineHolder. bindHeader then fills the day
 * separator, time, comments, reactions and delete button before a type-specific bind method fills
 * the body. Like, comment and delete taps reach inner listeners through the TimelineItem stored as
 * the tapped view's tag; like and unlike requests update the item's timestamps and message lists
 * from the server response, then call notifyDataSetChanged.
 */
package cn.evvinix.run.app.discover.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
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

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.listener.DiscoverItemClickListener;
import cn.evvinix.run.app.discover.listener.EmotionsClickListener;
import cn.evvinix.run.app.discover.listener.StrangerClickListener;
import cn.evvinix.run.app.discover.listener.UserTagClickListener;
import cn.evvinix.run.app.discover.listener.WebUrlClickListener;
import cn.evvinix.run.app.discover.model.TimelineGroup;
import cn.evvinix.run.app.discover.ui.DiscoverDetailActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.app.living.ui.LivingActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassDetailActivity;
import cn.evvinix.run.customviews.ResizableImageView;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.message.TimeLineAlterNickBean;
import cn.evvinix.run.message.TimeLineChatRequest;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineChatRevokeRequest;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.message.TimeLineRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeResponse;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimeLineTrainPlanInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the list's item-click listener; onItemClick only runs once the host registers this
 * adapter with setOnItemClickListener.
 */
public class UserTimelineAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    
    /**
     * Created lazily the first time bindEmotions adds a new reaction avatar, then shared by every
     * row.
     */
    private UserTagClickListener emotionClickListener;
    /**
     * The displayed entries. When the constructor receives a non-null list, this field holds that
     * same list, so additions, removals and clear() here also change the caller's list.
     */
    private List<TimelineItem> timelines = new ArrayList<>();
    /**
     * Kept apart from the displayed rows: getCount and getView never read it, only the backup
     * accessors do.
     */
    private List<TimelineItem> backupTimelines = new ArrayList<>();
    private boolean firstLoad = true;
    /**
     * Positions of rows last bound in live state 1. bindLivingInfo adds a position for state 1 and
     * removes it when that position is bound in state 2.
     */
    private List<Integer> livingPositions = new ArrayList<>();    
    /**
     * Pattern passed to TimeHelper.formatRelativeDay for the day separator in bindHeader.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MM.dd");
    private DiscoverItemClickListener postImageClickListener;
    private LikeClickListener likeClickListener;
    private CommentClickListener commentClickListener;
    private DeleteClickListener deleteClickListener;
    private WebUrlClickListener adClickListener;
    private View.OnClickListener clickListener;
    private EmotionsClickListener totalCountClickListener;

    
    /**
     * Package-visible so AvatarClickListener can start activities and show toasts through it.
     */
    BaseActivity activity;
    /**
     * Screen width converted from dp to pixels; together with reservedWidth and iconWidth it gives
     * the room bindEmotions has for reaction avatars.
     */
    int screenWidth;
    int reservedWidth;
    int iconWidth;
    int iconMargin;

    /**
     * Builds one instance of each click listener up front so every row shares them; the row's data
     * travels in the clicked view's tag, not in the listener.
     */
    public UserTimelineAdapter(BaseActivity activity, List<TimelineItem> timelines) {
        this.activity = activity;
        if (timelines != null) this.timelines = timelines;
        
        postImageClickListener = new DiscoverItemClickListener(this.activity);
        likeClickListener = new LikeClickListener();
        commentClickListener = new CommentClickListener();
        deleteClickListener = new DeleteClickListener();
        adClickListener = new WebUrlClickListener(this.activity);
        clickListener = new StrangerClickListener(this.activity);
        totalCountClickListener = new EmotionsClickListener(this.activity);
        
        screenWidth = DisplayUtils.dpToPx(this.activity,DisplayUtils.getScreenSizeDp(this.activity).x);
        reservedWidth = DisplayUtils.dpToPx(this.activity,114);
        iconWidth = DisplayUtils.dpToPx(this.activity,30);
        iconMargin = DisplayUtils.dpToPx(this.activity,5);
    }

    /**
     * Looks up every widget a row layout might contain. Layouts differ, so fields for views
     * missing from the inflated layout stay null, and the bind methods for a view type must only
     * touch widgets its layout has. Only the friendship grid, image grid and single image are
     * null-checked here, because they get one-time setup.
     */
    private void findViews(TimelineHolder holder, View view) {

        holder.dayText = (TextView) view.findViewById(R.id.tv_day);
        holder.liveTitleLayout = (LinearLayout) view.findViewById(R.id.ll_live_title);
        holder.titleContent = (TextView) view.findViewById(R.id.tv__title_content);
        holder.metricsLayout = (LinearLayout) view.findViewById(R.id.ll_activity_metrics);
        holder.totalDistance = (TextView) view.findViewById(R.id.tv_total_distance);
        holder.speed = (TextView) view.findViewById(R.id.tv_speed);
        holder.duration = (TextView) view.findViewById(R.id.tv_duration);
        holder.adsLayout = (LinearLayout) view.findViewById(R.id.ll_ads);

        holder.timeText = (TextView) view.findViewById(R.id.tv_time);
        holder.operationInfoLayout = (LinearLayout) view.findViewById(R.id.ll_operation_info);
        holder.operationInfo = (TextView) view.findViewById(R.id.tv_operation_info);
        holder.commentLayout = (LinearLayout) view.findViewById(R.id.ll_comment);

        holder.emotionsLayout = (RelativeLayout) view.findViewById(R.id.rr_emotions);
        holder.emotionsGroup = (LinearLayout) view.findViewById(R.id.ll_emotions_group);        
        holder.totalCount = (TextView) view.findViewById(R.id.tv_total_count);
        holder.moreComment = (TextView) view.findViewById(R.id.tv_more_comment);
        holder.commentDetailLayout = (LinearLayout) view.findViewById(R.id.ll_comment_detail);


        holder.extraInfo = (TextView) view.findViewById(R.id.tv_extra_info);
        holder.popularity = (TextView) view.findViewById(R.id.tv_popularity);
        holder.popularityInfo = (TextView) view.findViewById(R.id.tv_popularity_info);
        holder.postText = (TextView) view.findViewById(R.id.tv_post_text);
        holder.postGrid = (XGridView) view.findViewById(R.id.post_layout);
        holder.postImage = (ImageView) view.findViewById(R.id.iv_post);
        
        holder.likeText = (TextView) view.findViewById(R.id.tv_like);
        holder.deleteText = (TextView) view.findViewById(R.id.tv_delete);
        holder.postCommentText = (TextView) view.findViewById(R.id.tv_post_comment);

        holder.titleFirstLayout = (LinearLayout) view.findViewById(R.id.ll_title_first);
        holder.titleSecondLayout = (LinearLayout) view.findViewById(R.id.ll_title_second);
        holder.header = (ViewGroup) view.findViewById(R.id.ll_header);

        holder.friendshipGrid = (GridView) view.findViewById(R.id.gv_combine_friendships);
        if (holder.friendshipGrid != null) {
            Resources res = activity.getResources();
            int criticalWidth = res.getInteger(R.integer.critical_combined_screen_width_dpi);
            // A screen whose densityDpi is below the configured critical value gets 3 columns; one
            // at or above it gets 4.
            int columnCount =  res.getDisplayMetrics().densityDpi < criticalWidth ? 3 : 4;
            holder.friendshipGrid.setNumColumns(columnCount);
        }
        
        holder.trainingDayText = (TextView) view.findViewById(R.id.tv_day_of_training);
        
        if (holder.postGrid != null) {
            // Installs the grid's layout and an ImageGridAdapter once per inflated row.
            // bindImagePost later casts getDataSource() back to ImageGridAdapter, so a different
            // data source here would break that cast.
            holder.postGrid.setLayoutManager(new TimelineGridLayout(activity));
            holder.postGrid.setDataSource(new ImageGridAdapter(activity));
        }
        
        if (holder.postImage != null) {
                // The single-image click listener is attached once; bindImagePost only sets the
                // image URL as the view's tag and toggles clickability.
                holder.postImage.setOnClickListener(postImageClickListener);
        }

    }

    /**
     * Fills commentDetailLayout with up to three comment rows. It reuses child views by slot index
     * and inflates new ones only when a slot does not exist yet. Requires a non-null comments
     * list.
     */
    private void bindComments(TimelineHolder holder, List<LiveMessageBean> comments) {



        // Hides child views left over from a longer list bound earlier into this recycled row;
        // only children at indexes from comments.size() upward are hidden.
        if (comments.size() < holder.commentDetailLayout.getChildCount()) {
            for (int i = comments.size(); i < holder.commentDetailLayout.getChildCount(); i++) {
                holder.commentDetailLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // show at most the last three comments
        int i = Math.max(comments.size() - 3, 0);
        int j = 0;
        // i walks the source list from the window start and j counts filled slots; with 7 comments
        // i runs 4, 5, 6, so only the last three are considered.
        for (; i < comments.size(); i++) {
            LiveMessageBean comment = comments.get(i);
            
            // Comments with state 1 are skipped without using a slot, so j can end below 3 even
            // when the window holds three entries.
            if (comment.state == 1) continue; 
            if (j == 3) return;
            // Slot j is reused when the layout already has that many children; otherwise a new
            // view is inflated and appended, which keeps slot indexes and child indexes aligned.
            View commentView = holder.commentDetailLayout.getChildAt(j);
            
            CommentHolder commentHolder = null;
            if (commentView != null) {
                LogUtil2.debug("UserTimelineAdapter", "reuse comment view");
                commentView.setVisibility(View.VISIBLE);
                // The holder is stored under the R.id.ll_comment_detail key when the view is
                // created below, and read back here on reuse.
                commentHolder = (CommentHolder) commentView.getTag(R.id.ll_comment_detail);
            }
            else {
                LogUtil2.verbose("UserTimelineAdapter", "new comment item view");
                commentView = LayoutInflater.from(activity).inflate(R.layout.list_item_comment_small, holder.commentDetailLayout, false);
                commentHolder = new CommentHolder();


                commentHolder.avatar = (RoundedImageView) commentView.findViewById(R.id.iv_avatar);
                commentHolder.name = (TextView) commentView.findViewById(R.id.tv_name);
                commentHolder.content = (TextView) commentView.findViewById(R.id.tv_content);
                commentHolder.voiceDuration = (TextView) commentView.findViewById(R.id.tv_voice_duration);
                commentHolder.time = (TextView) commentView.findViewById(R.id.tv_time);
                commentHolder.voiceLayout = (LinearLayout) commentView.findViewById(R.id.ll_voice);
                commentHolder.voiceFrame = (FrameLayout) commentView.findViewById(R.id.fl_voice);
                commentView.setTag(R.id.ll_comment_detail, commentHolder);
                holder.commentDetailLayout.addView(commentView);
            }


            // Content type 1 and sender id -1 show a fixed bundled drawable instead of the
            // sender's avatar URL.
            if (comment.contentType == 1 || comment.senderUserid == -1) {
                MyApplication.displayWithDefaults("drawable://2131165948", commentHolder.avatar);
            } else {
                MyApplication.displayAvatar(comment.senderIconUrl, commentHolder.avatar);
            }

            
            commentHolder.name.setText(comment.senderNickname + ":");
            commentHolder.time.setText(TimeHelper.formatRelativeTime(activity, comment.postTime));
            
            // Types 0, 2, 4 and the fallback each set the visibility of both the text and voice
            // widgets, because a reused slot may still show another type's widgets.
            if (comment.contentType == 0) {
                commentHolder.voiceLayout.setVisibility(View.GONE);
                commentHolder.content.setVisibility(View.VISIBLE);
                commentHolder.content.setText(comment.content);
            }
            else if (comment.contentType == 2) {
                commentHolder.voiceLayout.setVisibility(View.VISIBLE);
                commentHolder.content.setVisibility(View.GONE);
                // duration is divided by 1000 and so treated as milliseconds; 12500 shows as 12.
                commentHolder.voiceDuration.setText("" + comment.duration/1000);
                

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) commentHolder.voiceFrame.getLayoutParams();
                int maxWidth = DisplayUtils.dpToPx(activity, 120);
                int minWidth = DisplayUtils.dpToPx(activity, 60);
                int duration = comment.duration / 1000;
                if (duration > 5) {
                    // (maxWidth - minWidth) / 60 is computed in integers first. At density 1, with
                    // min 60 px and max 120 px, that is 1 px per second: 10 s gives 70 px, and 90
                    // s gives 150 px, which is clamped to 120 px. Up to 5 s the width stays at 60
                    // px.
                    lp.width = minWidth + (maxWidth - minWidth) / 60 * duration;
                } else {
                    lp.width = minWidth;
                }
                
                // check max width after computing
                if (lp.width > maxWidth) {
                    lp.width = maxWidth;
                }
                
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                commentHolder.voiceFrame.setLayoutParams(lp);

            }
            else if (comment.contentType == 1 ||
                    comment.contentType == 3) {
                // content types 1 and 3 are only logged, not shown
                LogUtil2.debug("UserTimelineAdapter", "comment contentType = " + comment.contentType);
            } else if (comment.contentType == 4) {
                commentHolder.content.setVisibility(View.VISIBLE);
                commentHolder.voiceLayout.setVisibility(View.GONE);
                commentHolder.name.setText(comment.senderNickname);
                // Type 4 replaces the name with one that has no trailing colon, and instead puts a
                // fixed prefix ending in a colon before the content in the body.
                String originText = "发布了跑步状态" + ':' + comment.content;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.red_theme));
                SpannableStringBuilder spannableText = new SpannableStringBuilder(originText);
                // The span covers only the content at the end of the string. For content of length
                // 3 after the 8-character prefix, it spans indexes 8 to 11. A null content fails
                // at content.length().
                spannableText.setSpan(colorSpan, originText.length() - comment.content.length(), originText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                commentHolder.content.setText(spannableText);
            }
            else {
                // Any other content type shows a fixed notice that this version does not support
                // the message.
                commentHolder.content.setVisibility(View.VISIBLE);
                commentHolder.voiceLayout.setVisibility(View.GONE);
                commentHolder.name.setText(comment.senderNickname);
                commentHolder.content.setText("当前版本不支持此消息");
            }
            
            j++;
        }
    }


    /**
     * Widget cache for one comment row, attached to the row's view so reuse skips findViewById.
     */
    private static class CommentHolder {
        RoundedImageView avatar;
        TextView name;
        TextView content;
        TextView time;
        TextView voiceDuration;
        LinearLayout voiceLayout;
        FrameLayout voiceFrame;
    }
    

    
    /**
     * Friendship rows are bound only here: bindHeader returns early for view type 5, so the time
     * text is set here instead. The grid's adapter is created on first bind and updated with
     * setPairs afterwards. The cast in getView requires type-1 items to be TimelineGroup
     * instances.
     */
    private void fillFriendships(TimelineGroup group, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "add friend");
        CombinePairAdapter adapter = (CombinePairAdapter) holder.friendshipGrid.getAdapter();
        if (adapter == null) {
            adapter = new CombinePairAdapter(group.beans);
            holder.friendshipGrid.setAdapter(adapter);
        } else {
            adapter.setPairs(group.beans);
        }
        
        holder.timeText.setText(TimeHelper.formatRelativeTime(activity, group.postTime));
    }

    /**
     * Used for type 6 items with any photo count. getItemViewType has already routed one photo to
     * the single-image layout and several to the grid layout, so only the matching widget is
     * non-null.
     */
    private void bindImagePost(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "[发表图文] = " + timeline.toJson());
        TimeLinePhotosBean photosBean = timeline.data6;
        String text =  photosBean.comment;
       
        List<TimeLinePicInfoBean> photos = photosBean.photoLayout.badgeURLs;
        // With one photo, the thumbnail URL becomes the image's tag for the
        // DiscoverItemClickListener attached in findViews.
        if (photos.size() == 1) {
            String photoUrl = photos.get(0).thumbURL;
            MyApplication.displayDefault(photoUrl, holder.postImage);
            holder.postImage.setClickable(true);
            holder.postImage.setTag(photoUrl);
        }
        else {
            ImageGridAdapter adapter = (ImageGridAdapter) holder.postGrid.getDataSource();
            adapter.setImages(photos, true);
        }
        
        holder.postText.setText(text);

        boolean isLiked = isLikedByMe(timeline);
        // The like button's left compound drawable encodes the state: level 0 for liked, 1 for not
        // liked. mutate() gives this view its own drawable state, so changing the level does not
        // affect other rows sharing the same drawable resource. LikeClickListener reads this level
        // back to choose between like and unlike.
        Drawable[] drawables = holder.likeText.getCompoundDrawables();
        drawables[0].mutate().setLevel(isLiked ? 0 : 1);
        holder.likeText.setText(isLiked ? R.string.liked : R.string.like);
        holder.likeText.setTag(timeline);
        holder.likeText.setOnClickListener(likeClickListener);

    }

    /**
     * Requires at least one entry in bean.photoLayout.badgeURLs; an empty list throws
     * IndexOutOfBoundsException at the image lookup. The comment text goes through
     * FormatUtils.highlightMarked, and the text view is hidden when the text is empty.
     */
    private void bindTrainingPlan(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "[训练计划] = " + timeline.toJson());
        TimeLineTrainPlanInfoBean bean = timeline.data10;
        String text = bean.comment;
        String imageUrl = bean.photoLayout.badgeURLs.get(0).thumbURL;
        
        if (!TextUtils.isEmpty(text)) {
            holder.postText.setVisibility(View.VISIBLE);
            holder.postText.setText(FormatUtils.highlightMarked(text));
        } else {
            holder.postText.setVisibility(View.GONE);
        }
        
        MyApplication.displayDefault(imageUrl, holder.postImage);
        // Not clickable here, unlike single-photo posts; taps on the row go through onItemClick
        // instead.
        holder.postImage.setClickable(false);

        boolean isLiked = isLikedByMe(timeline);
        Drawable[] drawables = holder.likeText.getCompoundDrawables();
        drawables[0].mutate().setLevel(isLiked ? 0 : 1);
        holder.likeText.setText(isLiked ? R.string.liked : R.string.like);
        holder.likeText.setTag(timeline);
        holder.likeText.setOnClickListener(likeClickListener);
    }

    /**
     * Activity-result rows show the first photo's originURL, not the thumbnail; a null photoLayout
     * or a null or empty list leaves imageUrl empty.
     */
    private void bindActivityPost(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "finish activity");
        TimeLineActivityResult result = timeline.data8;
        String text = result.comment;
        String imageUrl = "";
        List<TimeLinePicInfoBean> photos = (result.photoLayout == null ? new ArrayList<TimeLinePicInfoBean>() : result.photoLayout.badgeURLs);
        if (photos != null && photos.size() > 0) imageUrl = photos.get(0).originURL;
        MyApplication.displayDefault(imageUrl, holder.postImage);
        holder.postImage.setClickable(false);
        
        holder.postText.setText(text);
        
        boolean isLiked = isLikedByMe(timeline);
        Drawable[] drawables = holder.likeText.getCompoundDrawables();
        drawables[0].mutate().setLevel(isLiked ? 0 : 1);
        holder.likeText.setText(isLiked ? R.string.liked : R.string.like);
        holder.likeText.setTag(timeline);
        holder.likeText.setOnClickListener(likeClickListener);
    }

    /**
     * Fills the live-run row from data7. The state picks the tag text, header colours and title: 2
     * shows the live as ended, 1 as running, 3 as paused. A non-empty currentRainID switches the
     * running and paused tags to training wording and shows the day count. Any other state leaves
     * the recycled row's header as it was.
     */
    private void bindLivingInfo(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "begin activity");

        TimeLineStartActivityBean data = timeline.data7;
        byte liveState = data.state;
        String liveId = data.liveID;
        String content = data.comment;
        int popularity = data.heat;
        float distance = data.distance;
        int duration = data.duration;
        float speed = data.speed;
        List<TimeLineAdsBean> adsList = data.ads;
        
        if (liveState == 2) {
            holder.extraInfo.setText("直播结束");
            holder.trainingDayText.setVisibility(View.GONE);
            LogUtil2.verbose("UserTimelineAdapter", "[remove from living list position] = " + position);
            // Removes by value through Integer.valueOf; remove(int) would instead remove by index.
            livingPositions.remove(Integer.valueOf(position));
            holder.header.setBackgroundColor(0);
            holder.extraInfo.setBackgroundResource(R.drawable.bg_tag_living_info);
            holder.titleContent.setTextColor(activity.getResources().getColor(R.color.timeline_text_color_name));
            holder.titleContent.setText("");
        }
        else if (liveState == 1){
            if (!TextUtils.isEmpty(data.currentRainID)) {
                holder.extraInfo.setText("正在训练");
                holder.trainingDayText.setVisibility(View.VISIBLE);
                holder.trainingDayText.setText(String.format(Locale.getDefault(), "已坚持%d天", data.trainDay));
            } else {
                holder.extraInfo.setText("正在直播");
            }
            LogUtil2.verbose("UserTimelineAdapter", "[add to living list position] = " + position);
            livingPositions.add(position);
            holder.header.setBackgroundColor(activity.getResources().getColor(R.color.bg_living_header));
            holder.extraInfo.setBackgroundResource(R.drawable.bg_tag_living_info_red);
            holder.titleContent.setTextColor(Color.WHITE);
            holder.titleContent.setText(content);
        } else if (liveState == 3) {
            if (!TextUtils.isEmpty(data.currentRainID)) {
                holder.extraInfo.setText("训练暂停");
                holder.trainingDayText.setVisibility(View.VISIBLE);
                holder.trainingDayText.setText(String.format(Locale.getDefault(), "已坚持%d天", data.trainDay));
            } else {
                holder.extraInfo.setText("直播暂停");
            }

            holder.header.setBackgroundColor(activity.getResources().getColor(R.color.bg_living_header));
            holder.extraInfo.setBackgroundResource(R.drawable.bg_tag_living_info_red);
            holder.titleContent.setTextColor(Color.WHITE);
        }
        // Distance is shown in km, pace is derived from speed, and duration is padded by
        // TimeHelper; these run for every state.
        holder.totalDistance.setText(FormatUtils.formatFloat(distance) + "km");
            LogUtil2.verbose("UserTimelineAdapter", "[distance] = " + distance);
        holder.speed.setText(FormatUtils.formatPaceFromSpeed(speed));
        holder.duration.setText(TimeHelper.formatDurationPadded(duration));
        // INVISIBLE rather than GONE hides the comment button but keeps its space in the layout.
        holder.postCommentText.setVisibility(View.INVISIBLE);

        if (adsList != null && adsList.size() > 0) {
            holder.adsLayout.setVisibility(View.VISIBLE);
            // Ad views are rebuilt on every bind, so views from a previous item in this recycled
            // row do not pile up.
            holder.adsLayout.removeAllViews();
            for (TimeLineAdsBean adsBean : adsList) {
                ResizableImageView adView = (ResizableImageView) LayoutInflater.from(activity).inflate(R.layout.layout_ad_img, holder.adsLayout, false);
                MyApplication.displayImage(adsBean.adsPicInfo.originURL, adView, MyApplication.getAdsDisplayOptions());
                if (!TextUtils.isEmpty(adsBean.adsURL)) {
                    // The click tag is the ad URL with "userID=" and the encrypted user id
                    // appended, or MyApplication.getSyncedAtUnused() when that id is empty. Only
                    // ads with a URL get the click listener.
                    adView.setTag(adsBean.adsURL + "userID=" + (TextUtils.isEmpty(MyApplication.getEncryptedUserId2()) ? MyApplication.getSyncedAtUnused() : MyApplication.getEncryptedUserId2()));
                    adView.setOnClickListener(adClickListener);
                }
                holder.adsLayout.addView(adView);
            }
        } else {
            holder.adsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Change-avatar and change-name rows differ only in their fixed notice text; neither puts
     * payload data on screen.
     */
    private void bindChangeAvatar(TimelineItem timeline, TimelineHolder holder, int position) {
        holder.operationInfo.setText("更换了新头像，欢迎围观");
    }

    private void bindChangeName(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "change name");
        TimeLineAlterNickBean data = timeline.data2;
        holder.operationInfo.setText("更换了新昵称，欢迎围观");
    }

    /**
     * Article and badge rows show the same notice asking the user to update the app.
     */
    private void bindPostArticle(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "post article");
        holder.postText.setText("版本低，暂不支持，请更新版本查看");
    }

    private void bindBadge(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "badge");
        holder.postText.setText("版本低，暂不支持，请更新版本查看");
    }

    /**
     * Used for unsupported types, which get no body content beyond the time.
     */
    private void bindTime(TimelineItem timeline, TimelineHolder holder, int position) {
        holder.timeText.setText(TimeHelper.formatRelativeTime(activity, timeline.postTime));
    }

    /**
     * True when any reaction on the item was sent by the current user; a null or empty list gives
     * false.
     */
    private boolean isLikedByMe(TimelineItem timeline) {
        List<LiveMessageBean> emotions = timeline.emotions;
        boolean isLiked = false;
        
        if (emotions != null && emotions.size() > 0) {
            for (LiveMessageBean emotion : emotions) {
                if (emotion.senderUserid == MyApplication.getUserProfile().userid) {
                    isLiked = true;
                    break;
                }
            }
        }
        return isLiked;
    }

    /**
     * Shows the interaction area when the item has comments or reactions, hiding each part whose
     * count is zero. The comment count comes from timeline.totalComments; the reaction count comes
     * from the list size.
     */
    private void bindCommentsAndEmotions(TimelineItem timeline, TimelineHolder holder, int position) {
        LogUtil2.verbose("UserTimelineAdapter", "fill comment and emotion");
        List<LiveMessageBean> comments = timeline.comments;
        List<LiveMessageBean> emotions = timeline.emotions;
        
        int totalComments = timeline.totalComments;
        
        int totalEmotions =  emotions == null ? 0 : emotions.size();
        
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose("UserTimelineAdapter", "[totalComment] = " + totalComments);
            LogUtil2.verbose("UserTimelineAdapter", "[totalEmotion] = " + totalEmotions);
        }
        
        if (totalComments > 0 || totalEmotions > 0) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            if (totalEmotions > 0) {
                holder.emotionsLayout.setVisibility(View.VISIBLE);
            }
            else {
                holder.emotionsLayout.setVisibility(View.GONE);
            }
            
            if (totalComments > 0) {
                holder.commentDetailLayout.setVisibility(View.VISIBLE);
                // More than three comments adds a "show all" link with the total, e.g. a label for
                // all 5 comments when there are 5, since bindComments shows at most three.
                if (totalComments > 3) {
                    holder.moreComment.setVisibility(View.VISIBLE);
                    holder.moreComment.setText(String.format("显示全部%d条评论", totalComments));
                }
                else {
                    holder.moreComment.setVisibility(View.GONE);
                }
            }
            else {
                holder.commentDetailLayout.setVisibility(View.GONE);
                holder.moreComment.setVisibility(View.GONE);
            }

            
            // Both binders run whenever the area is visible, even if one count is zero, so
            // comments must be non-null here: bindComments calls size() on it.
            bindEmotions(holder, emotions);
            bindComments(holder, comments);
            
        }
        else {
            holder.commentLayout.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Binds reaction avatars into emotionsGroup after passing the list through
     * TimelineAdapter.filterEmotions. Accumulated width decides whether an avatar fits, and the
     * count label, when shown, carries the filtered list as its tag for totalCountClickListener.
     */
    private void bindEmotions(TimelineHolder holder, List<LiveMessageBean> emotions) {
        // Room for avatars is the screen width minus 114 dp reserved and one 30 dp icon, and each
        // avatar takes 35 dp including its margin. On a 360 dp screen at density 1 that is 216 px,
        // so widths 35 to 210 fit six avatars and the seventh, at 245, triggers the count label.
        int totalPadding = screenWidth - reservedWidth - iconWidth;
        int itemWidth = iconWidth + iconMargin;
        
        LogUtil2.debug("UserTimelineAdapter", "[llEmotionGroup] = " + holder.emotionsGroup.hashCode());
        
        List<LiveMessageBean> filteredEmotions = TimelineAdapter.filterEmotions(emotions);
        final int originSize = filteredEmotions.size();
        
        int emotionCount = holder.emotionsGroup.getChildCount();
        int validWidth = 0;

        // Reset on every bind so the first overflow below can switch it on; later overflows see it
        // visible and skip.
        holder.totalCount.setVisibility(View.INVISIBLE);


        // Hides surplus children left by a longer list bound earlier into this row.
        if (filteredEmotions.size() < holder.emotionsGroup.getChildCount()) {
            for (int i = filteredEmotions.size(); i < emotionCount; i++) {
                holder.emotionsGroup.getChildAt(i).setVisibility(View.GONE);
            }                    
        }        
        
        // newest first; once the row is full only the total count is shown
        for (int i = originSize - 1; i >= 0; i--) {

            // Width is added before the state check, so entries skipped for state 1 still use up
            // room.
            validWidth += itemWidth;
            
            LiveMessageBean emotion = filteredEmotions.get(i);

            if (emotion.state == 1) continue; 
            
            // Child index counts from the newest: the last list entry goes in child 0, the one
            // before it in child 1, and so on. A skipped entry leaves its slot untouched.
            View emotionView = holder.emotionsGroup.getChildAt(originSize - 1 - i);
            if (emotionView != null) {
                LogUtil2.debug("UserTimelineAdapter", "reuse emotion view");
                // Reused views keep their EmotionHolder under the iv_emotion_icon key, because the
                // plain tag holds the LiveMessageBean for the click listener.
                EmotionHolder emotionHolder = (EmotionHolder) emotionView.getTag(R.id.iv_emotion_icon);
                MyApplication.displayAvatar(emotion.senderIconUrl, emotionHolder.avatar);
                  // The reaction level comes from the message content; anything that does not
                  // parse as an integer, including null, falls back to 1.
                  int emotionLevel = 1;
                  try {
                      emotionLevel = Integer.valueOf(emotion.content);
                  } catch (Exception error) {}
                // Reused views draw the icon through LiveResourceManager and clear its background,
                // while newly created views below set the level on the icon's background drawable
                // instead.
                LiveResourceManager.showEmotionIcon(emotionHolder.tagIcon, emotionLevel);
                emotionHolder.tagIcon.setBackgroundResource(0);
                emotionHolder.tagIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                
                if (validWidth < totalPadding) {
                    emotionView.setTag(emotion);
                    emotionView.setVisibility(View.VISIBLE);
                }
                else {
                    // The count shows filteredEmotions.size(), which includes entries skipped for
                    // state 1.
                    if (holder.totalCount.getVisibility() != View.VISIBLE) {
                        holder.totalCount.setVisibility(View.VISIBLE);        
                        holder.totalCount.setText("" + filteredEmotions.size());
                        holder.totalCount.setTag(filteredEmotions);
                        holder.totalCount.setOnClickListener(totalCountClickListener);                            
                    }

                }
            }
            else {
                // Once the count label is visible no more views are created, so a row does not
                // inflate avatars it cannot show.
                if (holder.totalCount.getVisibility() != View.VISIBLE) {
                    LogUtil2.debug("UserTimelineAdapter", "create new emotion view");       
                    emotionView = LayoutInflater.from(activity).inflate(R.layout.layout_avatar_with_tag_small, holder.emotionsGroup, false);
                    EmotionHolder emotionHolder = new EmotionHolder();
                    emotionView.setTag(R.id.iv_emotion_icon, emotionHolder);
                    emotionHolder.avatar = (RoundedImageView) emotionView.findViewById(R.id.iv_avatar);
                    emotionHolder.tagIcon = (ImageView) emotionView.findViewById(R.id.iv_tag);
                    MyApplication.displayAvatar(emotion.senderIconUrl, emotionHolder.avatar);
                    int emotionLevel = 1;
                    try {
                        emotionLevel = Integer.valueOf(emotion.content);
                    } catch (Exception error) {}
                    emotionHolder.tagIcon.getBackground().setLevel(emotionLevel);


                    ((LinearLayout.LayoutParams) emotionView.getLayoutParams()).setMargins(0, 0, iconMargin, 0);
                    
                    // A view that fits is added and the count label is hidden with GONE; the next
                    // overflow check still finds it not VISIBLE and can switch it on.
                    if (validWidth < totalPadding) {
                        holder.emotionsGroup.addView(emotionView);
                        holder.totalCount.setVisibility(View.GONE);                            
                        holder.totalCount.setText("");
                        
                        if (emotionClickListener == null) {
                            emotionClickListener = new UserTagClickListener(activity);
                        }
                        emotionView.setTag(emotion);
                        emotionView.setOnClickListener(emotionClickListener);
                        
                    }
                    else {
                        if (holder.totalCount.getVisibility() != View.VISIBLE) {
                            holder.totalCount.setVisibility(View.VISIBLE);        
                            holder.totalCount.setText("" + filteredEmotions.size());
                            holder.totalCount.setTag(filteredEmotions);
                            holder.totalCount.setOnClickListener(totalCountClickListener);                            
                        }

                    }

                }
                
            }
    
        }

        
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the displayed list; getItem,
     * getItemId, bindHeader and isEnabled all go through it.
     */
    public TimelineItem getTimeline(int position) {
        return timelines.get(position);
    }
    
    /**
     * Does not call notifyDataSetChanged; the caller must refresh the list afterwards.
     */
    public void clearTimelines() {
        timelines.clear();
    }
    
    /**
     * Inserts at index in the backup list, shifting later entries; a null list is ignored, and an
     * index beyond the size throws.
     */
    public void insertBackupTimelines(int index, List<TimelineItem> items) {
        if (items != null) {
            backupTimelines.addAll(index, items);
        }
    }
    
    /**
     * Builds a message from the current user's profile carrying the given text and sends it
     * through postInteraction, so the comment appears only after a successful response.
     */
    public void commentTimeline(TimelineItem timeline, String text) {
        if (LogUtil2.isDebugEnabled()) LogUtil2.verbose("UserTimelineAdapter", "comment  timeline");
        LiveMessageBean comment = new LiveMessageBean(
            MyApplication.getUserProfile().userid,
            MyApplication.getUserProfile().iconUrl,
            MyApplication.getUserProfile().nickname,
            MyApplication.getUserProfile().from,
            (byte) 0,
            TimeHelper.currentMillis(),
            "",
            text,
            0,
            0L,
            (byte) 0,
            0,
            null);
        postInteraction(timeline, comment);
    }
    
    /**
     * Sends a revoke for the reaction with messageId, passing the item's current emotion and
     * comment timestamps. On success it stores the returned timestamps, merges any returned
     * contents into the comments, then removes the current user's reaction from the local list
     * before redrawing.
     */
    private void removeLike(final TimelineItem timeline, long messageId) {
        TimeLineChatRevokeRequest interactionReq = new TimeLineChatRevokeRequest(messageId, timeline.emotionTS, timeline.commentTS);
        interactionReq.setListener(new TimeoutListener<TimeLineChatResponse>("UserTimelineAdapter") {
                @Override
                public void onTimeout() {
                    activity.showToast(R.string.toast_operation_fail_try_again);
                }
                
                @Override
                public void onResponse(TimeLineChatResponse response) {
                    if (LogUtil2.isDebugEnabled()) LogUtil2.verbose("UserTimelineAdapter", "[TimeLineChatResponse] = " + response.toJson());
                    if (response != null && response.getErrCode() == 0) {
                        timeline.emotionTS = response.getEmotionTs();
                        timeline.commentTS = response.getCommentTs();
                        if (response.getContents() != null) mergeComments(response.getContents(), timeline.comments);
                        
                        // drop my own like from the local list
                        for (int i = 0; i < timeline.emotions.size(); i++) {
                            // The loop stops at the first match, so only one of the user's
                            // reactions is removed.
                            LiveMessageBean liveMsg = timeline.emotions.get(i);
                            if (liveMsg.senderUserid == MyApplication.getUserProfile().userid) {
                                LogUtil2.verbose("UserTimelineAdapter", "[remove emotion like index] = " + i);
                                timeline.emotions.remove(i);
                                break;
                            }
                        }
                        
                        notifyDataSetChanged();
                    }
                    else {
                        activity.showToast(R.string.toast_operation_fail_try_again);
                    }
                }
            });
        activity.unregisterEvent(interactionReq);
    }
    
    /**
     * Merges the messages from src into dst: revoked messages are removed from both lists,
     * other messages with a matching id replace the entry in dst.
     */
    public static void mergeComments(List<LiveMessageBean> src, List<LiveMessageBean> dst) {
        // Every pair is compared, so the cost is src size times dst size. Source entries with no
        // match in dst are appended as new. Example: dst [A, B] and src [B', C, A revoked] give
        // dst [B', C]: B is replaced by B' at the end, A is removed from both lists, and C is
        // added. Both lists change in place, and removeAll matches by equals.
        List<LiveMessageBean> tmpDst = new ArrayList<>();
        List<LiveMessageBean> tmpSrc = new ArrayList<>();
        for(LiveMessageBean msgSrc : src) {
            for (LiveMessageBean msgDst : dst) {
                if (msgSrc.liveMsgID == msgDst.liveMsgID) {
                    if (msgSrc.state == 1) {
                        tmpSrc.add(msgSrc);
                        tmpDst.add(msgDst);
                    }
                    else {
                        tmpDst.add(msgDst);
                    }
                }
            }
        }
        
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose("UserTimelineAdapter", "[delete dst list size] = " + tmpDst.size());
            LogUtil2.verbose("UserTimelineAdapter", "[delete src list size] = " + tmpSrc.size());
        }
        dst.removeAll(tmpDst);
        src.removeAll(tmpSrc);
        
        dst.addAll(src);
    }
    
    /**
     * Sends messageBean for the item with its current emotion and comment timestamps. A successful
     * response updates both timestamps, merges returned comments and resets totalComments to the
     * merged list size, merges returned reactions, then redraws. A timeout or non-zero error code
     * shows the retry toast.
     */
    private void postInteraction(final TimelineItem timeline, LiveMessageBean messageBean) {
        TimeLineChatRequest interactionReq = new TimeLineChatRequest(timeline.timeLineID, 0, messageBean, timeline.emotionTS, timeline.commentTS);
        interactionReq.setListener(new TimeoutListener<TimeLineChatResponse>("UserTimelineAdapter") {
                @Override
                public void onTimeout() {
                    activity.showToast(R.string.toast_operation_fail_try_again);
                }
                
                @Override
                public void onResponse(TimeLineChatResponse response) {
                    if (LogUtil2.isDebugEnabled()) LogUtil2.verbose("UserTimelineAdapter", "[TimeLineChatResponse] = " + response.toJson());
                    if (response != null && response.getErrCode() == 0) {
                        timeline.emotionTS = response.getEmotionTs();
                        timeline.commentTS = response.getCommentTs();
                        if (response.getContents() != null) {
                            mergeComments(response.getContents(), timeline.comments);
                            timeline.totalComments = timeline.comments.size();
                        }
                        if (response.getEmotions() != null) {
                            mergeComments(response.getEmotions(), timeline.emotions);
                        }
                        notifyDataSetChanged();
                    }
                    else {
                        activity.showToast(R.string.toast_operation_fail_try_again);
                    }
                }
            });
        activity.unregisterEvent(interactionReq);

    }
    
    /**
     * Builds its message like commentTimeline, but with the byte argument 3 and the string "1"
     * where commentTimeline passes the text; bindEmotions parses that content as the reaction
     * level.
     */
    private void likeTimeline(TimelineItem timeline) {
        if (LogUtil2.isDebugEnabled()) LogUtil2.verbose("UserTimelineAdapter", "like  timeline");
        LiveMessageBean comment = new LiveMessageBean(
            MyApplication.getUserProfile().userid,
            MyApplication.getUserProfile().iconUrl,
            MyApplication.getUserProfile().nickname,
            MyApplication.getUserProfile().from,
            (byte) 3,
            TimeHelper.currentMillis(),
            "",
            "1",
            0,
            0L,
            (byte) 0,
            0,
            null);
        
        postInteraction(timeline, comment);
    }
    
    /**
     * Looks up the id of the current user's own reaction; when none is found the revoke is still
     * sent with id 0.
     */
    private void cancelLike(TimelineItem timeline) {
        if (LogUtil2.isDebugEnabled()) LogUtil2.verbose("UserTimelineAdapter", "cancel like");
        long messageIndentifier = 0;
        for (LiveMessageBean liveMsg : timeline.emotions) {
            if (liveMsg.senderUserid == MyApplication.getUserProfile().userid) {
                messageIndentifier = liveMsg.liveMsgID;
                break;
            }
        }
        removeLike(timeline, messageIndentifier);
    }
    
    
    /**
     * Appends and redraws; a null list is ignored.
     */
    public void addTimelines(List<TimelineItem> timelines) {
        if (timelines != null) {
            this.timelines.addAll(timelines);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Reads referenceID, while getBackupTime reads timeLineID; both throw for positions outside
     * the backup list.
     */
    public long getBackupId(int position) {
        return backupTimelines.get(position).referenceID;
    }
    
    /**
     * Returns the adapter's own list, not a copy, so the caller's changes affect the backup data.
     */
    public List<TimelineItem> getBackupTimelines() {
        return backupTimelines;
    }
    
    public void addBackupTimelines(List<TimelineItem> timelines) {
        if (timelines != null)
            backupTimelines.addAll(timelines);
    }
    
    public int getBackupCount() {
        return backupTimelines.size();
    }
    
    public long getBackupTime(int position) {
        return backupTimelines.get(position).timeLineID;
    }
    
    @Override
    public int getCount() {
        return timelines.size();
    }

    @Override
    public Object getItem(int position) {
        return getTimeline(position);
    }

    /**
     * Row ids are the items' referenceID values.
     */
    @Override
    public long getItemId(int position) {
        return getTimeline(position).referenceID;
    }

    /**
     * For type 6 the result depends on photo count: three photos give 0 (grid layout), and one
     * photo gives 6 (single-image layout, shared with types 8 and 10). Type 6 items need a
     * non-null data6.photoLayout. Unknown types give -1, which equals
     * AdapterView.ITEM_VIEW_TYPE_IGNORE, and getView inflates the unsupported layout for them.
     */
    @Override
    public int getItemViewType(int position) {

        int USER_POST_MULTI_IMAGE = 0;
        int LIVE_START = 1;
        int USER_POST_ARTICLE = 2;
        int USER_BADGE = 3;
        int CHANGE_NICK = 4;
        int COMBINE_FRIENDSHIPS = 5;
        int USER_POST_SINGLE_IMAGE = 6;
        int USER_NOT_SUPPORT = -1;

        TimelineItem item = getTimeline(position);
        byte timelineType = item.timelineType;

        if ((timelineType == 6) && (item.data6.photoLayout.badgeURLs.size() != 1)) {
            return USER_POST_MULTI_IMAGE;
        }
        else if (timelineType == 7) {
            return LIVE_START;
        }
        else if (timelineType == 4) {
            return USER_POST_ARTICLE;
        }
        else if (timelineType == 5) {
            return USER_BADGE;
        }
        else if (timelineType == 2 || timelineType == 3) {
            return CHANGE_NICK;
        }
        else if (timelineType == 1) {
            return COMBINE_FRIENDSHIPS;
        }
        else if (timelineType == 8 || timelineType == 10
                || (timelineType == 6 && item.data6.photoLayout.badgeURLs.size() == 1)) {
            return USER_POST_SINGLE_IMAGE;
        } else {
            return USER_NOT_SUPPORT;
        }

    }

    /**
     * A recycled convertView comes back only for a row of the same view type, so its
     * TimelineHolder already matches the layout chosen for this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        LogUtil2.verbose("UserTimelineAdapter", "view type = " + viewType);
        TimelineHolder holder  = null;
        if (convertView == null) {
            holder = new TimelineHolder();
            LayoutInflater inflater = LayoutInflater.from(activity);
            switch (viewType) {
                case 0: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_multi_image, parent, false);
                    break;
                }
                case 1: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_start_run, parent, false);
                    break;
                }
                case 2: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_post_article, parent, false);
                    break;
                }
                case 3: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_badge, parent, false);
                    break;
                }
                case 4: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_change_name, parent, false);
                    break;
                }

                case 5: {
                    convertView = inflater.inflate(R.layout.list_item_discover_combine_friendships, parent, false);
                    break;
                }


                case 6: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_single_image, parent, false);
                    break;
                }

                default: {
                    convertView = inflater.inflate(R.layout.list_item_discover_user_not_support, parent, false);
                    break;
                }

            }
            findViews(holder, convertView);

            // The holder is the row's plain tag; getView reads it back on every later reuse.
            convertView.setTag(holder);
        }
        else holder = (TimelineHolder) convertView.getTag();

        TimelineItem timeline = getTimeline(position);
        // Shared parts are bound before the body; bindHeader itself skips friendship rows.
        bindHeader(timeline, holder, position);



        switch (viewType) {
            case 0: {
                bindImagePost(timeline, holder, position);
                break;
            }
            case 1: {
                bindLivingInfo(timeline, holder, position);
                break;
            }
            case 2: {
                // View types 2 and 3 both end up with the same update notice.
                bindBadge(timeline, holder, position);
                break;
            }
            case 3: {
                bindPostArticle(timeline, holder, position);
                break;
            }
            case 4: {
                // View type 4 covers timeline types 2 and 3: type 2 gets the nickname notice, type
                // 3 the avatar notice.
                if (timeline.timelineType == 2) {
                    bindChangeName(timeline, holder, position);
                }
                else {
                    bindChangeAvatar(timeline, holder, position);
                }
                break;
            }
            case 5: {
                fillFriendships((TimelineGroup) timeline, holder, position);
                break;
            }
            case 6: {
                // View type 6 covers types 8, 6 and 10, each with its own body binder.
                byte type = timeline.timelineType;
                if (type == 8) {
                    bindActivityPost(timeline, holder, position);
                } else if (type == 6) {
                    bindImagePost(timeline, holder, position);
                } else if (type == 10) {
                    bindTrainingPlan(timeline, holder, position);
                }
                break;
            }
            default:
                bindTime(timeline, holder, position);
                break;
        }


        return convertView;
    }

    /**
     * Binds the parts shared by every row except friendship rows. Only the previous row's post day
     * is compared, so a day label appears on the first row and again whenever neighbouring rows
     * change day.
     */
    private void bindHeader(TimelineItem timeline, TimelineHolder holder, int position) {
        if (getItemViewType(position) == 5) return;

        if (position == 0) {
            holder.dayText.setVisibility(View.VISIBLE);
            holder.dayText.setText(TimeHelper.formatRelativeDay(timeline.postTime, dayFormat));
        }
        else {
            TimelineItem lastTimeline = getTimeline(position - 1);
            LogUtil2.verbose("UserTimelineAdapter", "is same day = " + TimeHelper.isSameDay(lastTimeline.postTime, timeline.postTime));
            if ( TimeHelper.isSameDay(lastTimeline.postTime, timeline.postTime)) {
                holder.dayText.setVisibility(View.GONE);
            }
            else {
                holder.dayText.setVisibility(View.VISIBLE);
                holder.dayText.setText(TimeHelper.formatRelativeDay(timeline.postTime, dayFormat));
            }
        }

        holder.timeText.setText(TimeHelper.formatRelativeTime(activity, timeline.postTime));
        bindCommentsAndEmotions(timeline, holder, position);

        // The delete button appears for the current user's own items and for items whose
        // authUserid is 0.
        if ((timeline.authUserid == MyApplication.getUserProfile().userid) || (timeline.authUserid == 0)) {
            LogUtil2.verbose("UserTimelineAdapter", "show delete");
            holder.deleteText.setVisibility(View.VISIBLE);
            holder.deleteText.setTag(timeline);
            holder.deleteText.setOnClickListener(deleteClickListener);
        }
        else {
            LogUtil2.verbose("UserTimelineAdapter", "hide delete");
            holder.deleteText.setVisibility(View.GONE);
        }
        // The comment button is tagged and wired for every row that reaches here;
        // CommentClickListener needs the host to be a UserTimelineActivity.
        holder.postCommentText.setTag(timeline);
        holder.postCommentText.setOnClickListener(commentClickListener);

    }

    /**
     * Asks for confirmation and, on OK, sends a revoke request for the item's timeLineID. On
     * success the item leaves the displayed list and, when hosted by UserTimelineActivity, is
     * posted on the default EventBus with timelineType set to 0. A timeout shows a "delete failed"
     * toast; a non-zero error code does nothing.
     */
    private void showDeleteDialog(final TimelineItem timeline) {
        AlertDialog builder = new AlertDialog.Builder(activity)
            .setMessage("确认删除?")
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimeLineRevokeRequest revokeReq = new TimeLineRevokeRequest(timeline.timeLineID);
                        revokeReq.setListener(new TimeoutListener<TimeLineRevokeResponse>("UserTimelineAdapter") {
                                @Override
                                public void onTimeout() {
                                    Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResponse(TimeLineRevokeResponse response) {
                                    if (response != null && response.getErrCode() == 0) {
                                        timelines.remove(timeline);
                                        notifyDataSetChanged();
                                        if (activity instanceof UserTimelineActivity) {
                                            timeline.timelineType = 0;
                                            EventBus.getDefault().post(timeline);
                                        }
                                    }
                                }
                            });
                        activity.unregisterEvent(revokeReq);
                    }
                })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
            .create();
        builder.show();
    }

    @Override
    public int getViewTypeCount() {
        // Covers view types 0 to 6 returned by getItemViewType; -1 is not counted.
        return 8;
    }

    /**
     * Only types 6, 7, 8 and 10 are enabled rows.
     */
    @Override
    public boolean isEnabled(int position) {
        byte timelineType = getTimeline(position).timelineType;
        return (timelineType == 6 || timelineType == 7 || timelineType == 8
        || timelineType == 10);
    }

    /**
     * Resolves the item through parent.getAdapter(), so positions match whatever adapter the view
     * holds, including one that wraps this adapter with headers. Types 8, 6 and 1 open the detail
     * screen with the item as an extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getAdapter().getItem(position);
        if (obj != null && obj instanceof TimelineItem) {
            TimelineItem item = (TimelineItem) obj;
            byte type = item.timelineType;
            if (type == 8
                || type == 6
                || type == 1) {
                Intent intent = new Intent(activity, DiscoverDetailActivity.class);
                intent.putExtra("timeline_bean", item);
                activity.startActivity(intent);
            } else if (type == 7) {
                TimeLineStartActivityBean data = item.data7;
                if (data != null) {
                    // When the live item is the user's own current live session in state 1 or 3,
                    // the tap switches the main screen to the home tab and closes this one instead
                    // of opening LivingActivity. authUserid is compared with
                    // MyApplication.getSyncedAtUnused(), and liveID must be non-null.
                    if (item.authUserid == MyApplication.getSyncedAtUnused() &&
                            data.liveID.equals(MyApplication.getLivingId()) &&
                            (data.state == 1 || data.state == 3)) {
                        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_HOME));
                        activity.finish();
                    } else {
                        Intent intent = new Intent(activity, LivingActivity.class);
                        intent.putExtra(LivingActivity.LIVING_ID_EXTRA, data.liveID);
                        activity.startActivity(intent);
                    }
                }
                // Reported for every type-7 tap, even when data7 is null.
                AnalyticsReporter.reportOp311();
            } else if (type == 10) {
                TimeLineTrainPlanInfoBean planInfoBean = item.data10;
                Intent intent = new Intent(activity, TrainingClassDetailActivity.class);
                intent.putExtra("intent_training_class_id", planInfoBean.group);
                activity.startActivity(intent);
                // The intent extra and the analytics call both use the plan's group value.
                AnalyticsReporter.reportIntOp616(planInfoBean.group);
            }
        }
    }

    /**
     * Widget cache for one timeline row; each layout fills only the fields whose views it
     * contains.
     */
    private static class TimelineHolder {
        TextView dayText;
        LinearLayout liveTitleLayout;
        TextView titleContent;
        LinearLayout metricsLayout;
        TextView totalDistance;
        TextView speed;
        TextView duration;
        LinearLayout adsLayout;

        TextView timeText;
        LinearLayout operationInfoLayout;
        TextView operationInfo;
        LinearLayout commentLayout;
        RelativeLayout emotionsLayout;
        LinearLayout emotionsGroup;
        
        TextView totalCount;
        TextView moreComment;
        LinearLayout commentDetailLayout;

        TextView extraInfo;
        TextView popularity;
        TextView popularityInfo;
        TextView postText;
        XGridView postGrid;
        ImageView postImage;
        TextView likeText;
        TextView deleteText;
        TextView postCommentText;
        ViewGroup header;
        
        GridView friendshipGrid;

        TextView trainingDayText;

        LinearLayout titleFirstLayout;
        LinearLayout titleSecondLayout;
    }
    
    
    /**
     * Stored on each reaction view under the iv_emotion_icon key.
     */
    private class EmotionHolder {
        RoundedImageView avatar;
        ImageView tagIcon;
    }

    private class LikeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TimelineItem timeline = (TimelineItem) v.getTag();

            // Level 1 means not yet liked, so the tap likes; any other level unlikes. The level is
            // whatever the last bind of this row set.
            if (((TextView) v).getCompoundDrawables()[0].getLevel() == 1) {
                likeTimeline(timeline);
            }
            else {
                cancelLike(timeline);
            }
        }
    }

    private class CommentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The cast below fails if the adapter is hosted by any other activity type.
            TimelineItem timeline = (TimelineItem) v.getTag();
            ((UserTimelineActivity) activity).showCommentBox(timeline);
        }
    }

    /**
     * Delete goes through a confirmation dialog before any request is sent.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TimelineItem timeline = (TimelineItem) v.getTag();
            showDeleteDialog(timeline);
        }
    }

}
