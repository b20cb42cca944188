/*
 * Shows one discover timeline post with its header (author, time, body, reaction avatars) above a
 * list of comments, and lets the user like, unlike, comment, delete comments and delete the post.
 * Arguments from newInstance are read in onCreate; onResume2 then calls loadTimeline, whose
 * response is merged into the timeline field and rendered by bindTimeline and bindComments. Every
 * network reply updates the shared timeline's emotion and comment timestamps, which later requests
 * send back. After each successful change the updated TimelineItem is posted on the default
 * EventBus. The liked flag links bindEmotions, the click handler and refreshLikeState.
 */
package cn.evvinix.run.app.discover.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.common.listener.ContactListListener;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.adapter.DiscoverLivingAdapter;
import cn.evvinix.run.app.discover.adapter.ImageGridAdapter;
import cn.evvinix.run.app.discover.adapter.TimelineAdapter;
import cn.evvinix.run.app.discover.adapter.TimelineGridLayout;
import cn.evvinix.run.app.discover.cache.DiscoverCache;
import cn.evvinix.run.app.discover.listener.StrangerClickListener;
import cn.evvinix.run.app.living.adapter.CommentAdapter;
import cn.evvinix.run.app.record.model.TimestampFlag;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.message.EnterTimeLineRequest;
import cn.evvinix.run.message.EnterTimeLineResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineAddFriendBean;
import cn.evvinix.run.message.TimeLineChatRequest;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineChatRevokeRequest;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLineRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Header views are created once in onRecordStart and reused; the bind methods only refill them, so
 * they expect initViews to have run first.
 */
public class DiscoverDetailFragment extends BaseFragment {
    private static final String TAG = "DiscoverDetailFragment";
    public static final String ARGS_TIMELINE = "timeline_bean";
    public static final String ARGS_TIMELINE_ID = "timeline_id";

    private ListView commentList;
    private EditText commentInput;
    private Button postCommentButton;
    private View headerView;
    private RoundedImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private RelativeLayout emotionsLayout;
    private LinearLayout emotionsGroup;
    private TextView totalCountView;
    private TextView postTextView;
    private XGridView postGridView;
    private TextView likeView;
    private TextView postCommentView;
    private CommentAdapter commentAdapter;
    /**
     * Created in onActivityCreated, passed to every DiscoverLivingAdapter built in bindComments,
     * and released in onDestroy.
     */
    private MediaPlayUtil timelineAdapterHelper;
    private LinearLayout liveTitleLayout;
    private TextView operationView;
    private ImageView operationLikeView;
    private TextView deleteView;

    /**
     * Either the item from the arguments, a cached item, or the item from the first load response;
     * later replies edit this same object in place.
     */
    private TimelineItem timeline;
    /**
     * Used only when no TimelineItem was passed or cached, as the id onResume2 loads.
     */
    private long timelineId;
    /**
     * Set when bindEmotions finds an emotion sent by the current user or when a like succeeds;
     * only cancelLike clears it.
     */
    private boolean liked;

    /**
     * Both values go into the arguments Bundle; the item must be Serializable, and a null item
     * makes onResume2 fall back to the cache or the id.
     */
    public static BaseFragment newInstance(TimelineItem timeline, long timelineId) {
        BaseFragment fragment = new DiscoverDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TIMELINE, timeline);
        args.putLong(ARGS_TIMELINE_ID, timelineId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_fragment_discover_detail;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        commentList = (ListView) rootView.findViewById(R.id.list_discover_detail_comment);
        commentInput = (EditText) rootView.findViewById(R.id.et_comment);
        postCommentButton = (Button) rootView.findViewById(R.id.btn_post_comment);

        onRecordStart();

        commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConfig.screenHeight)});
        postCommentButton.setOnClickListener(this);
        totalCountView.setOnClickListener(this);
    }

    private void onRecordStart() {
        // Inflated with the list as parent but not attached, so it gets ListView layout params,
        // then added as a header before bindComments sets any adapter.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_discover_detail_header, commentList, false);
        commentList.addHeaderView(headerView);
        avatarView = (RoundedImageView) headerView.findViewById(R.id.iv_avatar);
        nameView = (TextView) headerView.findViewById(R.id.tv_title_name);
        timeView = (TextView) headerView.findViewById(R.id.tv_time);
        emotionsLayout = (RelativeLayout) headerView.findViewById(R.id.rr_emotions);
        emotionsGroup = (LinearLayout) headerView.findViewById(R.id.ll_emotions_group);
        totalCountView = (TextView) headerView.findViewById(R.id.tv_total_count);
        postTextView = (TextView) headerView.findViewById(R.id.tv_post_text);
        postGridView = (XGridView) headerView.findViewById(R.id.pl_posts);
        likeView = (TextView) headerView.findViewById(R.id.tv_like);
        deleteView = (TextView) headerView.findViewById(R.id.tv_delete);
        postCommentView = (TextView) headerView.findViewById(R.id.tv_post_comment);
        postCommentView.setVisibility(View.GONE);
        liveTitleLayout = (LinearLayout) headerView.findViewById(R.id.ll_live_title);
        operationView = (TextView) headerView.findViewById(R.id.tv_operation);
        operationLikeView = (ImageView) headerView.findViewById(R.id.iv_operation_like);

        // mutate() gives this view its own drawable, so changing the level does not affect other
        // views that share the resource; level 1 is the not-liked look used by refreshLikeState.
        likeView.getCompoundDrawables()[0].mutate().setLevel(1);
        likeView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        postCommentView.setOnClickListener(this);

        operationLikeView.getBackground().setLevel(1);
        operationLikeView.setOnClickListener(this);
        // The operation view's clicks go to a StrangerClickListener, not to this fragment's
        // onClick.
        operationView.setOnClickListener(new StrangerClickListener((BaseActivity) getActivity()));
    }

    @Override
    public void onStart2() {
        titleBar.setTitle("详情");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume2() {
        // Reloads on every resume. A known item reuses its stored emotion and comment timestamps
        // so the reply can be merged into it.
        if (timeline != null) {
            loadTimeline(timeline.timeLineID, timeline.emotionTS, timeline.commentTS);
            return;
        } else {
            // With no item in the arguments, DiscoverCache may still hold one with this id; if
            // found it becomes the working item.
            TimelineItem cacheItem = DiscoverCache.findById(timelineId);
            if (cacheItem != null) {
                timeline = cacheItem;
                loadTimeline(timeline.timeLineID, timeline.emotionTS, timeline.commentTS);
                return;
            }
        }

        // Nothing known locally, so the load starts with zero timestamps and the response item is
        // adopted as timeline.
        loadTimeline(timelineId, 0L, 0L);
    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void refreshNewMsgDot() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreate; onDestroy calls release on it, so it must exist by
        // the time the fragment is destroyed.
        timelineAdapterHelper = new MediaPlayUtil();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_operation_like:
            case R.id.tv_like:
                // Both like controls toggle: a liked post sends a revoke, otherwise a new like.
                if (liked) {
                    cancelLike(timeline);
                } else {
                    likeTimeline(timeline);
                }
                break;
            case R.id.btn_post_comment:
                // Text is trimmed before the emptiness check, so input of only spaces shows the
                // empty toast and sends nothing.
                if (!TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                    postComment(timeline, commentInput.getText().toString().trim());
                } else {
                    showToast(R.string.toast_no_empty);
                }
                break;
            case R.id.tv_total_count:
                Intent intent = new Intent(getActivity(), AllEmotionsActivity.class);
                // Passes only the emotions kept by TimelineAdapter.filterEmotions, the same list
                // bindEmotions counts, as a serializable extra.
                intent.putExtra("emotions", (ArrayList) TimelineAdapter
                        .filterEmotions(timeline.emotions));
                getActivity().startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            timeline = (TimelineItem) args.getSerializable(ARGS_TIMELINE);
            timelineId = args.getLong(ARGS_TIMELINE_ID);
        }

        // Registration lets greenrobot EventBus deliver TimestampFlag events to onEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the media helper shared with the comment adapter before the fragment is gone.
        timelineAdapterHelper.release();
        EventBus.getDefault().unregister(this);
    }

    private void confirmDeleteTimeline(final long timeLineId) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity()).setMessage("确认删除?").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Built only after the user confirms; the cancel button does nothing.
                    final TimeLineRevokeRequest request = new TimeLineRevokeRequest(timeLineId);
                    request.setListener(new TimeoutListener<TimeLineRevokeResponse>(TAG) {
                        @Override
                        public void onTimeout() {
                            DiscoverDetailFragment.this.showToastMessage("删除失败");
                        }

                        @Override
                        public void onResponse(TimeLineRevokeResponse response) {
                            if (response != null && response.getErrCode() == 0) {
                                // delete and refresh UI.
                                timeline.timelineType = 0;
                                LogUtil2.error(TAG, "post event");
                                EventBus.getDefault().post(timeline);

                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }
                    });
                    unregisterEvent(request);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
        }
    }

    /**
     * Parameter timelineId shadows the field of the same name. The progress dialog is dismissed on
     * both timeout and response.
     */
    private void loadTimeline(final long timelineId, long emotionTS, long commentTS) {
        DialogUtil.showProgress(getActivity());

        EnterTimeLineRequest request = new EnterTimeLineRequest(timelineId, emotionTS, commentTS);
        request.setListener(new TimeoutListener<EnterTimeLineResponse>(TAG) {
            @Override
            public void onTimeout() {
                DialogUtil.dismissProgress();
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(EnterTimeLineResponse response) {
                DialogUtil.dismissProgress();

                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[EnterTimeLineResponse] = " + response.toJson());
                }

                // A null response or any non-zero error code shows the retry toast and leaves the
                // current view unchanged.
                if (response == null || response.getErrCode() != 0) {
                    showToast(R.string.toast_operation_fail_try_again);
                    return;
                }

                TimelineItem fullItem = response.getItem();
                if (fullItem == null) {
                    return;
                }

                // With an existing item, only timestamps and non-empty emotion and comment lists
                // are merged, keeping the same object that other screens may hold.
                if (DiscoverDetailFragment.this.timeline != null) {
                    DiscoverDetailFragment.this.timeline.emotionTS = fullItem.emotionTS;
                    DiscoverDetailFragment.this.timeline.commentTS = fullItem.commentTS;

                    boolean updated = false;
                    if (fullItem.emotions != null && fullItem.emotions.size() > 0) {
                        TimelineAdapter.syncComments(fullItem.emotions, DiscoverDetailFragment.this.timeline.emotions);
                        updated = true;
                    }
                    if (fullItem.comments != null && fullItem.comments.size() > 0) {
                        TimelineAdapter.syncComments(fullItem.comments, DiscoverDetailFragment.this.timeline.comments);
                        updated = true;
                    }

                    bindTimeline(DiscoverDetailFragment.this.timeline);
                    bindComments(DiscoverDetailFragment.this.timeline);

                    // Other subscribers are told only when the merge brought in emotions or
                    // comments; a reply with two empty lists still rebinds but posts nothing.
                    if (updated) {
                        EventBus.getDefault().post(DiscoverDetailFragment.this.timeline);
                    }
                } else {
                    // First load with no local item: the reply item becomes the working item
                    // as-is.
                    DiscoverDetailFragment.this.timeline = fullItem;

                    bindTimeline(fullItem);
                    bindComments(fullItem);
                }
            }
        });
        unregisterEvent(request);
    }

    private void bindTimeline(final TimelineItem timeline) {
        MyApplication.displayAvatar(timeline.authIconUrl, avatarView);
        timeView.setText(TimeHelper.formatFriendlyTime(getActivity(), timeline.postTime));

        // Type 1 renders a friend-added line, type 6 a photo post, type 8 an activity post with
        // run details; any other type gets only avatar, time and emotions.
        switch (timeline.timelineType) {
            case 1:
                bindFriendState(timeline);
                break;
            case 6:
                bindMedia(timeline);
                break;
            case 8:
                bindArticle(timeline);
                break;
        }

        bindEmotions(timeline);

        // The delete action shows when the author is the current user or the author id is 0; posts
        // by other users hide it.
        if (timeline.authUserid != MyApplication.getUserProfile().userid && timeline.authUserid != 0) {
            deleteView.setVisibility(View.GONE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteTimeline(timeline.timeLineID);
                }
            });
        }
    }

    /**
     * Delete comment.
     */
    private void deleteComment(final TimelineItem item, final LiveMessageBean message) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[delete comment id] = " + message.liveMsgID);
        }

        if (item == null || message == null) {
            return;
        }

        // Sends the comment's id together with the item's current timestamps, as the other chat
        // requests do.
        TimeLineChatRevokeRequest request = new TimeLineChatRevokeRequest(message.liveMsgID, item.emotionTS,
                item.commentTS);
        request.setListener(new TimeoutListener<TimeLineChatResponse>(TAG) {
            @Override
            public void onTimeout() {
                DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[TimeLineChatResponse] = " + response.toJson());
                }

                if (response == null || response.getErrCode() != 0) {
                    DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
                    return;
                }

                // Only the comment timestamp is refreshed here; the emotion timestamp is left as
                // it was.
                item.commentTS = response.getCommentTs();

                if (item.comments != null) {
                    item.comments.remove(message);
                }
                // The counter drops by one even if the comments list was null and nothing was
                // removed.
                item.totalComments--;

                // The adapter wraps the same comments list, so removing the message and notifying
                // is enough to refresh the rows.
                commentAdapter.notifyDataSetChanged();

                EventBus.getDefault().post(item);
            }
        });
        unregisterEvent(request);
    }

    private void postComment(TimelineItem item, final String content) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "comment  timeline");
        }

        // Message type byte 0 with the typed text as content; likeTimeline uses type 3 with
        // content "1" for a like.
        LiveMessageBean bean = new LiveMessageBean(MyApplication.getUserProfile().userid, MyApplication.getUserProfile().iconUrl,
                MyApplication.getUserProfile().nickname, MyApplication.getUserProfile().from,
                (byte) 0, TimeHelper.currentMillis(), "", content, 0, 0L, (byte) 0, 0, null);
        final TimeLineChatRequest request = new TimeLineChatRequest(item.timeLineID, 0, bean,
                item.emotionTS, item.commentTS);
        request.setListener(new TimeoutListener<TimeLineChatResponse>(TAG) {
            @Override
            public void onTimeout() {
                DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[TimeLineChatResponse] = " + response.toJson());
                }

                if (response == null || response.getErrCode() != 0) {
                    DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
                    return;
                }

                // Both timestamps come from the reply so the next request asks only for later
                // changes.
                item.commentTS = response.getCommentTs();
                item.emotionTS = response.getEmotionTs();

                if (response.getContents() != null) {
                    TimelineAdapter.syncComments(response.getContents(), item.comments);
                    // The total is reset to the list size after the merge, so it matches what the
                    // list shows, e.g. 4 shown comments plus 1 merged gives 5.
                    item.totalComments = item.comments.size();
                    commentAdapter.notifyDataSetChanged();
                }

                // A comment reply can also carry new emotions, which are merged and redrawn in the
                // header.
                if (response.getEmotions() != null) {
                    TimelineAdapter.syncComments(response.getEmotions(), item.emotions);
                    bindEmotions(item);
                }

                // Scrolls so the newest comment row is in view after the merge.
                commentList.setSelection(commentAdapter.getCount() - 1);

                EventBus.getDefault().post(item);
            }
        });
        unregisterEvent(request);

        // The input is cleared and the keyboard hidden right after sending, without waiting for
        // the reply; a failed send does not restore the text.
        commentInput.setText("");
        KeyboardUtils.forceHideKeyboard((Context) getActivity());
    }

    private void bindFriendState(TimelineItem timeline) {
        // Friend posts have no image grid or live title; the operation text and its like button
        // are shown instead.
        postGridView.setVisibility(View.GONE);
        liveTitleLayout.setVisibility(View.GONE);
        operationView.setVisibility(View.VISIBLE);
        operationLikeView.setVisibility(View.VISIBLE);

        TimeLineAddFriendBean addFriendBean = timeline.data1;
        // Prefers a contact remark over the nickname for the accepted user.
        String name = ContactUtil.getRemarkOrName(addFriendBean.acceptedUserid, addFriendBean.acceptedNickname);
        SpannableString spannableString = new SpannableString(String.format("与%s成为好友", name));
        ForegroundColorSpan span = new ForegroundColorSpan(MyApplication.getInstance().getResources().getColor(R
                .color.red_theme));
        // The name begins after the single leading character of the template, so for name "Amy"
        // the text is "与Amy成为好友" and the span 1 to 4 colors exactly "Amy".
        spannableString.setSpan(span, 1, name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        operationView.setText(spannableString);
        // Stores the accepted user's id as the view's tag.
        operationView.setTag(addFriendBean.acceptedUserid);
    }

    private void bindArticle(TimelineItem timeline) {
        nameView.setText(timeline.authNickname);

        TimeLineActivityResult result = timeline.data8;
        String text = result.comment;

        postTextView.setText(text);

        // Uses TimelineItemAdapter so a tap on an image of this activity post opens the run detail
        // screen instead of the default image action.
        TimelineItemAdapter adapter = new TimelineItemAdapter();

        adapter.setImages(result.photoLayout.badgeURLs, true);
        postGridView.setDataSource(adapter);
        TimelineGridLayout layout = new TimelineGridLayout(getActivity());
        postGridView.setLayoutManager(layout);

    }

    private void bindMedia(TimelineItem timeline) {
        nameView.setText(timeline.authNickname);
        TimeLinePhotosBean photosBean = timeline.data6;
        String text = photosBean.comment;
        // Photo posts hide the text view when the caption is empty; article posts always show it.
        if (!TextUtils.isEmpty(text)) {
            postTextView.setVisibility(View.VISIBLE);
            postTextView.setText(text);
        } else {
            postTextView.setVisibility(View.GONE);
        }

        // Plain ImageGridAdapter, so taps keep the default image behaviour.
        ImageGridAdapter adapter = new ImageGridAdapter(getActivity());
        adapter.setImages(photosBean.photoLayout.badgeURLs, true);
        postGridView.setDataSource(adapter);
        TimelineGridLayout layout = new TimelineGridLayout(getActivity());
        postGridView.setLayoutManager(layout);
    }

    private void bindEmotions(TimelineItem timeline) {
        // Skipped once the fragment is detached, since every step below needs the activity for
        // inflating and measuring.
        if (getActivity() != null) {
            List<LiveMessageBean> emotions = timeline.emotions;

            // A null list counts as empty, which hides the whole emotions row.
            int emotionCount = emotions == null ? 0 : emotions.size();
            if (emotionCount > 0) {
                emotionsLayout.setVisibility(View.VISIBLE);
                // The row is rebuilt from scratch on each call, so repeated binds do not duplicate
                // avatars.
                emotionsGroup.removeAllViews();

                int width = DisplayUtils.dpToPx(getActivity(), DisplayUtils.getScreenSizeDp(getActivity()).x);
                int left = DisplayUtils.dpToPx(getActivity(), 64);
                int right = DisplayUtils.dpToPx(getActivity(), 30);
                int margin = DisplayUtils.dpToPx(getActivity(), 5);
                // Width left for avatars after the 64 dp left and 30 dp right insets; each avatar
                // is assumed to take 30 dp plus a 5 dp margin.
                int gap = width - left - right;
                int itemWidth = margin + right;

                // Avatars and the overflow count use this filtered list, not the raw emotions.
                List<LiveMessageBean> validEmotions = TimelineAdapter.filterEmotions(emotions);

                // Walks from the last emotion to the first. For a 360 dp screen where one dp is
                // one pixel, gap is 360-64-30=266 and itemWidth is 35, so counts 1 to 7 fit (245)
                // and the eighth (280) stops the loop.
                for (int i = validEmotions.size() - 1, all = 0; i >= 0; i--) {
                    // The counter rises before the state check, so skipped entries still use up
                    // width.
                    all++;
                    final LiveMessageBean msg = validEmotions.get(i);

                    // Entries with state 1 get no avatar.
                    if (msg.state == 1) {
                        continue;
                    }

                    // Seeing the user's own emotion marks the post liked; nothing here sets it
                    // back to false.
                    if (msg.senderUserid == MyApplication.getUserProfile().userid) {
                        liked = true;
                    }

                    View emotionView1 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_avatar_with_tag_small,
                            emotionsGroup, false);
                    RoundedImageView avatar = (RoundedImageView) emotionView1.findViewById(R.id.iv_avatar);

                    ImageView tag = (ImageView) emotionView1.findViewById(R.id.iv_tag);
                    MyApplication.displayThumbnail(msg.senderIconUrl, avatar);
                    // The emotion's content picks the tag drawable level; likes sent by
                    // likeTimeline carry "1", and text that is not a number keeps level 1.
                    int tagIndex = 1;
                    try {
                        tagIndex = Integer.valueOf(msg.content);
                    } catch (Exception e) {
                        // non-numeric content keeps the default level
                    }

                    tag.getBackground().setLevel(tagIndex);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emotionView1.getLayoutParams();
                    params.setMargins(0, 0, margin, 0);

                    // The avatar is added only while total width so far stays under the gap.
                    if (itemWidth * all < gap) {
                        emotionsGroup.addView(emotionView1);
                        totalCountView.setVisibility(View.GONE);
                        totalCountView.setText("");
                        emotionView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sender id 0 or an id equal to MyApplication.getSyncedAtUnused()
                                // opens the user timeline without a contact lookup.
                                if (msg.senderUserid == 0 || msg.senderUserid == MyApplication.getSyncedAtUnused()) {
                                    Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
                                    intent.putExtra("uid", msg.senderUserid);
                                    startActivity(intent);
                                } else {
                                    // Other senders are looked up first; contactState 1 opens
                                    // their timeline, any other state opens their profile, and a
                                    // null result shows the retry toast.
                                    ContactUtil.sendMessageById((BaseActivity) getActivity(), msg.senderUserid, new
                                            ContactListListener.Callback2() {
                                                @Override
                                                public void onResult(SimpleUserInfoBean userInfoBean) {
                                                    if (userInfoBean != null) {
                                                        if (userInfoBean.contactState == 1) {
                                                            Intent intent = new Intent(getActivity(), UserTimelineActivity
                                                                    .class);
                                                            intent.putExtra("uid", msg.senderUserid);
                                                            startActivity(intent);
                                                        } else {
                                                            Intent intent = new Intent(getActivity(), ProfileActivity
                                                                    .class);
                                                            intent.putExtra("intent_uid", msg.senderUserid);
                                                            startActivity(intent);
                                                        }
                                                    } else {
                                                        DiscoverDetailFragment.this.showToast(R.string
                                                                .toast_operation_fail_try_again);
                                                    }
                                                }
                                            });
                                }
                            }
                        });
                    } else {
                        // On overflow the full count of filtered emotions is shown, e.g. "12" when
                        // only 7 avatars fit, and the loop stops.
                        totalCountView.setVisibility(View.VISIBLE);
                        totalCountView.setText("" + validEmotions.size());
                        break;
                    }
                }

                // Called in both branches so the like controls always follow the liked flag after
                // a rebind.
                refreshLikeState();
            } else {
                emotionsLayout.setVisibility(View.GONE);
                refreshLikeState();
            }
        }
    }

    private void bindComments(final TimelineItem timeline) {
        // A new adapter per bind, wrapping the item's own comments list, which later merges edit
        // in place before notifyDataSetChanged.
        commentAdapter = new DiscoverLivingAdapter((BaseActivity) getActivity(), timeline.comments, timelineAdapterHelper);
        commentList.setAdapter(commentAdapter);

        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem goes through the list's adapter, which includes the header row; the
                // header carries no data, so its item is null and is ignored below.
                final LiveMessageBean message = (LiveMessageBean) parent.getAdapter().getItem(position);
                if (message == null) {
                    return true;
                }
                // Deletion is offered only to the post's author or the comment's sender; for
                // anyone else the long press is consumed with no dialog.
                if (DiscoverDetailFragment.this.timeline.authUserid != MyApplication.getUserProfile().userid &&
                        message.senderUserid != MyApplication.getUserProfile().userid) {
                    return true;
                }

                new AlertDialog.Builder(getActivity()).setMessage("删除该评论?").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(DiscoverDetailFragment.this.timeline, message);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                // Returning true in every branch keeps the long press from also counting as a
                // click.
                return true;
            }
        });
    }

    private void likeTimeline(TimelineItem item) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "like  timeline");
        }

        // A like is sent as a chat message of type byte 3 with content "1", which bindEmotions
        // later reads as tag level 1.
        LiveMessageBean bean = new LiveMessageBean(MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl, MyApplication.getUserProfile().nickname, MyApplication.getUserProfile().from,
                (byte) 3, TimeHelper.currentMillis(), "", "1", 0, 0L, (byte) 0, 0, null);
        TimeLineChatRequest request = new TimeLineChatRequest(item.timeLineID, 0, bean,
                item.emotionTS, item.commentTS);
        request.setListener(new TimeoutListener<TimeLineChatResponse>(TAG) {

            @Override
            public void onTimeout() {
                DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[TimeLineChatResponse] = " + response.toJson());
                }
                if (response == null || response.getErrCode() != 0) {
                    DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
                    return;
                }
                item.emotionTS = response.getEmotionTs();
                item.commentTS = response.getCommentTs();

                // Set before the merge so bindEmotions and refreshLikeState show the liked state.
                liked = true;
                if (response.getEmotions() != null && response.getEmotions().size() > 0) {
                    TimelineAdapter.syncComments(response.getEmotions(), item.emotions);
                    bindEmotions(item);
                }
                // A like reply may also carry new comments, merged into the same list the adapter
                // shows.
                if (response.getContents() != null && response.getContents().size() > 0) {
                    TimelineAdapter.syncComments(response.getContents(), item.comments);
                    commentAdapter.notifyDataSetChanged();
                }

                EventBus.getDefault().post(item);
            }
        });
        unregisterEvent(request);
    }

    private void cancelLike(final TimelineItem item) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "cancel like");
        }

        // Revokes the first emotion sent by the current user; if none is found the id stays 0.
        long emotionLiveMsgId = 0;
        for (LiveMessageBean msg : item.emotions) {
            if (msg.senderUserid == MyApplication.getUserProfile().userid) {
                emotionLiveMsgId = msg.liveMsgID;
                break;
            }
        }
        TimeLineChatRevokeRequest request = new TimeLineChatRevokeRequest(emotionLiveMsgId,
                item.emotionTS, item.commentTS);
        request.setListener(new TimeoutListener<TimeLineChatResponse>(TAG) {

            @Override
            public void onTimeout() {
                DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[TimeLineChatResponse] = " + response.toJson());
                }
                if (response == null || response.getErrCode() != 0) {
                    DiscoverDetailFragment.this.showToast(R.string.toast_operation_fail_try_again);
                    return;
                }
                // Only the emotion timestamp is taken from an unlike reply.
                item.emotionTS = response.getEmotionTs();

                liked = false;

                // Removes only the first emotion from the current user, the same one whose id was
                // sent above.
                for (int i = 0; i < item.emotions.size(); i++) {
                    if (item.emotions.get(i).senderUserid == MyApplication.getUserProfile().userid) {
                        LogUtil2.debug(TAG, "[remove emotion like index] = " + i);
                        item.emotions.remove(i);
                        break;
                    }
                }
                // Rebinding redraws the avatars and, with liked now false, switches the controls
                // back unless another own emotion remains.
                bindEmotions(item);
                EventBus.getDefault().post(item);
            }
        });
        unregisterEvent(request);
    }

    private void refreshLikeState() {
        // Drawable level 0 is the liked look and level 1 the default for both the text view's left
        // icon and the operation button.
        if (liked) {
            likeView.getCompoundDrawables()[0].mutate().setLevel(0);
            likeView.setText(R.string.liked);
            operationLikeView.getBackground().setLevel(0);
        } else {
            likeView.getCompoundDrawables()[0].mutate().setLevel(1);
            likeView.setText(R.string.like);
            operationLikeView.getBackground().setLevel(1);
        }
    }

    /**
     * Called when the private status of an activity changes.
     */
    public void onEvent(TimestampFlag purebleFlag) {
        LogUtil2.debug(TAG, "onEvent ActivityPrivateStatusChangedEvent");
        // Acts only when the shown item is an activity post whose activityID equals the event's
        // timestamp field.
        if (timeline.timelineType == 8 &&
                purebleFlag.timestamp == timeline.data8.activityID) {
            TimeLineActivityResult activityResult = timeline.data8;

            // Maps active to visibility 1 and inactive to 0; the header is not redrawn, but later
            // taps read the new value.
            byte visibility = (byte) (purebleFlag.active ? 1 : 0);
            if (activityResult.visibility != visibility) {
                activityResult.visibility = visibility;
            }
        }
    }

    /**
     * Inner class so it can read the fragment's current timeline and activity at tap time, not at
     * creation.
     */
    private class TimelineItemAdapter extends ImageGridAdapter {

        public TimelineItemAdapter() {
            super(getActivity());
        }

        @Override
        public void onClick(View view, int position) {

            // For activity posts any tapped image opens the run detail, passing the visibility as
            // a boolean (1 means true) and the post's text.
            if (timeline.timelineType == 8) {
                TimeLineActivityResult activityResult = timeline.data8;
                RunDetailActivity.start(getActivity(), activityResult.activityID, false,
                        timeline.authUserid, activityResult.visibility == 1, activityResult.comment);
            } else {
                // Other post types keep ImageGridAdapter's own tap handling.
                super.onClick(view, position);
            }
        }
    }
}
