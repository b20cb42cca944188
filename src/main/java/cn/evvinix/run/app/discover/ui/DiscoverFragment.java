/*
 * Drives a social timeline screen: a pull-to-zoom list whose header shows the user's avatar, name
 * and a changeable background, plus a new-message banner, a running-friends banner and an inline
 * comment box. Timeline items are held twice in the adapter: a raw cached list, filled from disk
 * by LoadTimelineTask and from paged server replies in loadTimeline, and a display list that
 * cacheRecommendedUsers rebuilds from it after each change. EventBus onEvent handlers patch single
 * items or trigger a refresh. Two CountDownTimers, started in onResume and cancelled in onPause,
 * advance live-run clocks every second and poll live status every ten seconds. Changing the header
 * background goes from the camera or gallery through onActivityResult, an upload,
 * HeaderImageHandler and then updateUserInfo, and onDestroy writes the cached list back to disk
 * with a sync time.
 */
package cn.evvinix.run.app.discover.ui;

import cn.evvinix.run.app.moments.presenter.RefreshEvent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import de.greenrobot.event.EventBus;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.discover.adapter.TimelineAdapter;
import cn.evvinix.run.app.discover.biz.TimelineBiz;
import cn.evvinix.run.app.discover.cache.DiscoverCache;
import cn.evvinix.run.app.discover.model.DiscoverData;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.app.record.model.TimestampFlag;
import cn.evvinix.run.app.run.event.RunDataEvent;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.PagedTimelineRequest;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.RunningFriendNumRequest;
import cn.evvinix.run.message.RunningFriendNumResponse;
import cn.evvinix.run.message.TeletoriumExpressesRequest;
import cn.evvinix.run.message.TeletoriumExpressesResponse;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.TimeLineRelevantResponse;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.customviews.DiscoverNewMsgLayout;
import cn.evvinix.run.customviews.PullToZoomAndLoadMoreListViewEx;
import cn.evvinix.run.customviews.PullToZoomBase;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends BaseFragment {
    public static int MAX_COMMENT_LENGTH = 140;
    private PullToZoomAndLoadMoreListViewEx listView;
    private TimelineAdapter adapter;
    private ViewGroup header;
    private ImageView headerBgView;
    private ViewGroup userInfoLayout;
    private RoundedImageView avatar;
    private TextView nameView;
    private ImageView loadingView;
    private ViewGroup newMsgHeader;
    private DiscoverNewMsgLayout newMsgLayout;
    private List<TimeLineRelevantBean> relevantMsgs = new ArrayList<>();
    private EditText commentInput;  // 所选item的评论
    private Button postCommentButton;  // 发送按钮
    /**
     * Item whose comment box is open; set by showCommentLayout and read when the post button is
     * pressed, so a comment always goes to the item chosen most recently.
     */
    private TimelineItem selectedTimeline;
    private ViewGroup commentLayout;
    /**
     * Path returned when the camera is launched from onRecordStart; onActivityResult reads it back
     * for request code 101.
     */
    private String pendingImagePath;
    /**
     * Created lazily by cacheRecommendedUsers on first use and reused for every later rebuild of
     * the display list.
     */
    public TimelineBiz recommendHelper;

    /**
     * Count from the last successful RunningFriendNumResponse; zero hides the running-friends
     * banner, any other value shows it.
     */
    private int livingFriendNum;
    private FrameLayout rootLayout;
    private TextView livingMsgView;
    /**
     * One-second ticker that advances the clocks of live runs; it is null whenever it is not
     * running, which is how startDurationTimer and stopDurationTimer tell the two states apart.
     */
    private CountDownTimer durationTimer;
    /**
     * Ten-second poller started by getClassName and cancelled by stopLivingRefresh; like
     * durationTimer it is null whenever it is not running.
     */
    private CountDownTimer livingRefreshTimer;
    /**
     * Built on the first running-friend request and then reused by every later one, so only one
     * listener object exists for this request type.
     */
    private TimeoutListener<RunningFriendNumResponse> runningFriendNumCallback;
    /**
     * Built on the first live-status request and kept for later ones; it closes over the item list
     * passed to updateLivingStatus when it was created.
     */
    private TimeoutListener<TeletoriumExpressesResponse> expressesCallback;

    @Override
    protected void onStart2() {
        LogUtil2.debug("Test", "widthDpi = " + getActivity().getResources().getDisplayMetrics().densityDpi + ", combineDpi = " + getActivity().getResources().getInteger(R.integer.critical_combined_screen_width_dpi));
        titleBar.setTitle(R.string.drawer_list_item_friends);
        // The cast assumes the host activity is MainActivity; under any other host, tapping the
        // navigation icon throws a ClassCastException.
        titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.LEFT);
            }
        });
        titleBar.setMenuAction(R.menu.menu_camera, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openPostImage();
                return true;
            }
        });
        // Tapping anywhere on the title bar smoothly scrolls the inner ListView back to its first
        // row.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ListView) listView.getPullRootView().getRefreshableView()).smoothScrollToPosition(0);
            }
        });

        // The bar starts fully transparent with an invisible title, and onHeaderScrolled fades
        // both in as the header scrolls away. mutate() gives this drawable its own state, so the
        // alpha change does not reach other users of the same drawable.
        titleBar.getBackground().mutate().setAlpha(0);
        titleBar.setTitleTextColor(Color.TRANSPARENT);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        listView = (PullToZoomAndLoadMoreListViewEx) rootView.findViewById(R.id.discover_list);
        ((ListView) listView.getPullRootView().getRefreshableView()).setHeaderDividersEnabled(false);
        avatar = (RoundedImageView) rootView.findViewById(R.id.iv_avatar);
        loadingView = (ImageView) rootView.findViewById(R.id.iv_loading);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        header = (ViewGroup) rootView.findViewById(R.id.header);
        headerBgView = (ImageView) rootView.findViewById(R.id.iv_header);
        userInfoLayout = (ViewGroup) rootView.findViewById(R.id.fl_user_info);
        ((ListView) listView.getPullRootView().getRefreshableView()).setDivider(null);
        livingMsgView = (TextView) rootView.findViewById(R.id.tv_living_msg);
        commentInput = (EditText) rootView.findViewById(R.id.et_comment);
        postCommentButton = (Button) rootView.findViewById(R.id.btn_post_comment);
        commentLayout = (ViewGroup) rootView.findViewById(R.id.ff_comment);
        rootLayout = (FrameLayout) rootView.findViewById(R.id.fl_root);
        // This fragment is the click listener for all of these views; onClick tells them apart by
        // view id.
        postCommentButton.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        livingMsgView.setOnClickListener(this);
        commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConfig.screenHeight)});
        header.setOnClickListener(this);
        // The zoom view may be absent, so it only gets the listener when it exists.
        if (listView.getZoomView() != null) {
            listView.getZoomView().setOnClickListener(this);
        }
        // Any touch on the comment overlay hides it and the keyboard. Returning true consumes the
        // touch, so it never reaches the list underneath.
        commentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                commentLayout.setVisibility(View.GONE);
                KeyboardUtils.forceHideKeyboard((Context) getActivity());
                return true;
            }
        });

        // The list header takes its height from the fake_header_height dimension and spans the
        // full width.
        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.fake_header_height));
        listView.setHeaderLayoutParams(params);
        // The title fades in as white; the colour is split into channels once here, so the scroll
        // callback only has to change the alpha.
        final int color = getResources().getColor(R.color.white);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        // 当Header滚动时，标题栏背景的alpha值会改变，根据参数确定其改变的方向
        listView.setOnHeaderScrolledListener(new PullToZoomBase.OnHeaderScrolledListener() {
            @Override
            public void onHeaderScrolled(int scrollValue) {
                ListView lv = (ListView) listView.getPullRootView().getRefreshableView();
                // Once the first visible position is past every header view, the header has
                // scrolled off completely and the bar is drawn opaque.
                if (lv.getFirstVisiblePosition() - lv.getHeaderViewsCount() >= 0) {
                    titleBar.getBackground().mutate().setAlpha(255);
                    titleBar.setTitleTextColor(Color.argb(255, red, green, blue));
                } else {
                    // While the header is still partly visible, alpha follows the negated scroll
                    // offset, capped at 255: a scrollValue of -100 gives alpha 100, and -400 gives
                    // 255.
                    int alpha = Math.min(-scrollValue, 255);
                    titleBar.getBackground().mutate().setAlpha(alpha);
                    titleBar.setTitleTextColor(Color.argb(alpha, red, green, blue));
                }
            }
        });
        listView.setOnRefreshListener(new PullToZoomBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("DiscoverFragment", "refresh");
                }
                // The id of the newest displayed item anchors the request. With an empty adapter
                // it stays 0, and loadTimeline then replaces the whole cache instead of merging.
                long id = 0;
                if (adapter != null && adapter.getCount() > 0) {
                    id = adapter.getItemId(0);
                }
                refreshTimeline(id);
            }
        });

        listView.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZoomEnd() {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("DiscoverFragment", "pull end");
                }
            }

            @Override
            public void onPullZoomScroll(int newScrollValue) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("DiscoverFragment", "onPullZooming [newScrollValue] = " + newScrollValue);
                }
            }
        });
        // 上拉加载更早的动态
        ((PullToRefreshListView) listView.getPullRootView()).setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
                // Pulling up at the end of the list fetches the page of items older than the last
                // cached one.
                loadOlderTimeline();
            }

            // Left empty, so a pull-down on the inner list does nothing here.
            @Override
            public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
            }
        });

        // Only logs row positions and whether each visible row has a duration view, and only when
        // debug logging is on.
        listView.setOnListScrollListener(new PullToZoomBase.OnListScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (LogUtil2.isDebugEnabled()) {

                    LogUtil2.verbose("DiscoverFragment", "[firstVisibleItem] = " + firstVisibleItem + "   [visibleItemCount] = " + visibleItemCount + "   [totalItemCount] = " + totalItemCount + "[firstVisibleItemPos]" + listView.getPullRootView().getRefreshableView().getFirstVisiblePosition() + "[lastVisiblePosition] = "
                            + listView.getPullRootView().getRefreshableView().getLastVisiblePosition() + "[ headerviewcount] = " + listView.getPullRootView().getRefreshableView().getHeaderViewsCount());

                    ListView listView1 = listView.getPullRootView().getRefreshableView();
                    View view1 = listView1.getChildAt(listView1.getFirstVisiblePosition());
                    View lastView = listView1.getChildAt(listView1.getLastVisiblePosition());
                    for (int i = listView1.getFirstVisiblePosition(); i <= listView1.getLastVisiblePosition(); i++) {
                        View childView = listView1.getChildAt(i - listView1.getFirstVisiblePosition());
                        if (childView.findViewById(R.id.tv_duration) == null) {
                            LogUtil2.verbose("DiscoverFragment", "[child pos] = " + i + "  no textview");
                        } else {
                            LogUtil2.verbose("DiscoverFragment", "[child pos] = " + i + "  has textview");
                        }
                    }
                }
            }
        });
        LogUtil2.verbose("DiscoverFragment", "register event bus");
        // Sticky registration hands over the latest sticky event of each subscribed type at once,
        // so an update posted before this view existed is still applied; onDestroy unregisters.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_discover;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onPause2 only swaps the navigation icon for the variant with a dot, marking unseen
        // timeline posts or unread messages.
        if (MomentCache.getTimelineCount() > 0 || MomentCache.getUnreadCount() > 0) {
            onPause2();
        }
        // With unread messages, the banner header is added at once and shows the unread count and
        // an icon.
        if (MomentCache.getUnreadCount() > 0) {
            addNewMsgHeader();
            newMsgLayout.setText(String.format("%d条新消息", MomentCache.getUnreadCount()));
            String iconUrl = MomentCache.getUserId();
            if (iconUrl != null && iconUrl.startsWith("drawable://")) {
                MyApplication.displayWithDefaults(iconUrl, newMsgLayout.getImageView());
            } else {
                MyApplication.displayThumbnail(iconUrl, newMsgLayout.getImageView());
            }
        }
    }

    /**
     * Remembers the target item and then shows the overlay and keyboard. Focus is requested on the
     * input last, after the overlay is visible.
     */
    public void showCommentLayout(TimelineItem item) {
        LogUtil2.verbose("DiscoverFragment", "show commentlayout");
        selectedTimeline = item;
        commentLayout.setVisibility(View.VISIBLE);
        KeyboardUtils.focusAndShowKeyboard(commentLayout, getActivity());
        commentInput.requestFocus();
    }

    /**
     * The input is cleared only when an adapter exists to post through; the overlay and keyboard
     * close in either case.
     */
    public void sendComment(TimelineItem item, String content) {
        if (adapter != null) {
            adapter.postComment(item, content);
            commentInput.setText("");
        }
        commentLayout.setVisibility(View.GONE);
        KeyboardUtils.forceHideKeyboard((Context) getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opening the message list resets the friends badge on the main screen, removes the
            // banner header, restores the plain navigation icon through onStop2 and logs two
            // analytics events.
            case R.id.ll_new_emotion_msg:
                ((MainActivity) (MainActivity) getActivity()).setFriendsCount(0);
                startActivity(new Intent(getActivity(), RelevantMsgListActivity.class));
                removeNewMsgHeader();
                onStop2();
                AnalyticsReporter.reportOp305();
                AnalyticsReporter.logEventId(getActivity(), "runCycleNews");
                break;
            // Tapping the header starts the background-picture flow.
            case R.id.header:
                onRecordStart();
                break;
            case R.id.fl_user_info:
                Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
                intent.putExtra("uid", MyApplication.getUserProfile().userid);
                startActivity(intent);
                break;
            // Input is trimmed first, so whitespace-only text counts as empty and only shows a
            // toast. Otherwise the trimmed text goes to selectedTimeline.
            case R.id.btn_post_comment:
                if (!TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                    sendComment(selectedTimeline, commentInput.getText().toString().trim());
                } else {
                    showToastMessage(getActivity().getString(R.string.toast_no_empty));
                }
                break;
            case R.id.tv_living_msg:
                AnalyticsReporter.reportOp304();
                startActivity(new Intent(getActivity(), LiveListActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Shows a two-choice dialog. Choice 0 launches the camera and keeps the path it will write to,
     * and choice 1 opens the gallery. Both come back through onActivityResult, which uploads the
     * chosen image as the timeline background.
     */
    private void onRecordStart() {
        DialogUtil.showAlertDialog(getActivity(), R.array.change_back_pic, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        pendingImagePath = CameraPictureUtil.takePhotoFromFragment(DiscoverFragment.this);
                        break;
                    }
                    case 1:
                        CameraPictureUtil.pickImageFromFragment(DiscoverFragment.this);
                        break;
                    default: {
                        break;
                    }
                }
            }
        });
        // The event is logged as soon as the dialog opens, whichever choice follows and even if it
        // is dismissed.
        AnalyticsReporter.logEventId(MyApplication.getInstance(), "postImage");
    }

    /**
     * Shows the spinner and asks for items newer than minId (direction 1).
     */
    private void refreshTimeline(long minId) {
        showLoadingAnimation();
        loadTimeline(minId, 1);
    }

    /**
     * direction 1 requests the page next to direction_Adjacent on the newer side, and 0 the older
     * side. For direction 1 the reply is merged into or replaces the front of the cached list, and
     * for 0 it is appended, after which the display list is rebuilt.
     */
    private void loadTimeline(long direction_Adjacent, final int direction) {

        PagedTimelineRequest pagedTimelineMessage = new PagedTimelineRequest(direction_Adjacent, (byte) direction);
        pagedTimelineMessage.setListener(new TimeoutListener<PagedTimelineResponse>("DiscoverFragment") {
            // On a timeout only the pull-up indicator is closed; the list is left as it was.
            @Override
            public void onTimeout() {
                ((PullToRefreshListView) (listView.getPullRootView())).onRefreshComplete();
            }

            @Override
            public void onResponse(PagedTimelineResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    Log.d("DiscoverFragment", "[PagedTimelineResponse] = " + response.toJson());
                }
                // Every reply, in either direction, clears the unseen-timeline count, the dot icon
                // and the main screen's friends flag before the items are handled.
                MomentCache.setTimelineCount(0);
                refreshNewMsgDot();
                ((MainActivity) getActivity()).setFriendsNewFlag(false);
                final boolean adjacent = response.isAdjacent();
                final List<TimelineItem> result = response.getItems();
                if (direction == 1) {
                    if (result != null && result.size() > 0) {
                        // Items of timelineType 0 never enter the cache; onEvent(TimelineItem)
                        // likewise removes entries that come back as type 0.
                        List<TimelineItem> delete = new ArrayList<>();
                        for (TimelineItem item : result) {
                            if (item.timelineType == 0) {
                                delete.add(item);
                            }
                        }

                        LogUtil2.verbose("DiscoverFragment", "[delete timeline size] = " + delete.size());
                        result.removeAll(delete);

                        // With no anchor, or with a reply the server marks as not adjacent, the
                        // new page does not join the cached list, so the cache is cleared and
                        // replaced.
                        if (direction_Adjacent <= 0 || adjacent == false) {
                            LogUtil2.verbose("DiscoverFragment", "clear all");
                            adapter.clearCachedTimelines();
                            adapter.addCachedTimelines(result);
                        } else {
                            // Otherwise the first ten cached items (fewer if the cache is shorter)
                            // are removed before the reply is inserted at the front. Example: 25
                            // cached and 3 returned leaves 15, then 18 after the insert.
                            List<TimelineItem> will_delete = new ArrayList<>();
                            for (int i = 0; i < 10 && i < adapter.getCachedCount(); i++) {
                                if (LogUtil2.isDebugEnabled()) {
                                    LogUtil2.verbose("DiscoverFragment", "delete repeat item i= " + i);
                                }
                                will_delete.add(adapter.getCachedTimelines().get(i));
                            }
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.verbose("DiscoverFragment", "[before remove size] = " + adapter.getCachedCount());
                            }
                            adapter.getCachedTimelines().removeAll(will_delete);
                            LogUtil2.verbose("DiscoverFragment", "[after remove size] = " + adapter.getCachedCount());
                            LogUtil2.verbose("DiscoverFragment", "[load new  size] = " + result.size());
                            adapter.insertCachedTimelines(0, result);
                        }
                        // The display list is rebuilt from the updated cache only when the reply
                        // held items.
                        cacheRecommendedUsers();
                    }
                } else {
                    ((PullToRefreshListView) (listView.getPullRootView())).onRefreshComplete();
                    // For older pages, the pull-up indicator is closed first. Results are appended
                    // to the end of the cache, or an empty reply shows a no-more toast.
                    if (result != null && result.size() > 0) {
                        adapter.addCachedTimelines(result);
                        cacheRecommendedUsers();
                    } else {
                        showToastMessage("没有更多了");
                    }
                }
            }
        });
        // The listener set above receives this request's reply or timeout.
        unregisterEvent(pagedTimelineMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil2.verbose("DiscoverFragment", "onActivityResult");
        // Results other than RESULT_OK are ignored, and so is a cancelled camera or gallery.
        if (resultCode == Activity.RESULT_OK) {
            String imgPath = "";
            switch (requestCode) {
                // 101 uses the camera path kept by onRecordStart, 100 resolves a path from the
                // gallery intent when one is returned, and 103 takes the last image path known to
                // CameraPictureUtil.
                case 101:
                    imgPath = pendingImagePath;
                    break;
                case 100:
                    if (data != null) {
                        imgPath = CameraPictureUtil.getImageFromGallery2(getActivity(), data);
                    }
                    break;
                case 103:
                    imgPath = CameraPictureUtil.getLastImagePath();
                    break;
                // 12289 is the request code used by the adapter's IntentCallback in onResume2. It
                // refreshes the recommended users and returns before the upload step.
                case 12289:
                    if (adapter != null) {
                        adapter.refreshRecommendUsers();
                        return;
                    }
                    break;
                default:
                    break;
            }
            LogUtil2.debug("DiscoverFragment", "[imgPath] = " + imgPath);
            // An empty path, whether from a missing gallery intent or an unlisted request code,
            // ends with a retry toast instead of an upload.
            if (!TextUtils.isEmpty(imgPath)) {
                uploadImage(imgPath);
            } else {
                showToast(R.string.toast_operation_fail_try_again);
            }
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.verbose("DiscoverFragment", "[img path] = " + imgPath);
            }
        }
    }

    /**
     * Shows a progress dialog before the upload. HeaderImageHandler dismisses it when the result
     * arrives; if the call throws at once, it is dismissed here and a toast is shown.
     */
    private void uploadImage(String imgPath) {
        try {
            DialogUtil.showProgress(getActivity());
            FileUploadUtil.uploadFile(getActivity(), FileUploadUtil.imageType, imgPath, null, new HeaderImageHandler(this));
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("DiscoverFragment", "upload error", e);
            }
            DialogUtil.dismissProgress();
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * Holds the fragment only weakly, so a pending upload result does not keep the fragment alive.
     * When the fragment is gone, the message is ignored.
     */
    private static class HeaderImageHandler extends Handler {

        private WeakReference<DiscoverFragment> fragmentRef;

        public HeaderImageHandler(DiscoverFragment fragment) {
            fragmentRef = new WeakReference<DiscoverFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef.get() != null) {
                DialogUtil.dismissProgress();
                // A non-null obj is turned into a string and stored as the profile's
                // timelineBackUrl, and the updated profile is sent to the server. A null obj means
                // the upload failed.
                if (msg.obj != null) {
                    LogUtil2.verbose("DiscoverFragment", "[timelin header bg img] = " + msg.obj);
                    UserBaseInfoBean profileBean = MyApplication.getUserProfile();
                    profileBean.timelineBackUrl = String.valueOf(msg.obj);
                    fragmentRef.get().updateUserInfo(profileBean);
                } else {
                    fragmentRef.get().showToast(R.string.toast_operation_fail_try_again);
                }
            }
        }
    }

    /**
     * Sends the whole profile bean to the server with a progress dialog shown; the timeout and
     * response paths both dismiss it.
     */
    private void updateUserInfo(UserBaseInfoBean bean) {
        DialogUtil.showProgress(getActivity());
        UpdateUserBaseInfoMessage message = new UpdateUserBaseInfoMessage(bean);
        message.setListener(new TimeoutListener<UpdateUserBaseInfoResponseMessage>("DiscoverFragment") {
            @Override
            public void onTimeout() {
                DialogUtil.dismissProgress();
                Toast.makeText(MyApplication.getInstance(), R.string.toast_operation_fail_try_again, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(UpdateUserBaseInfoResponseMessage msg) {
                DialogUtil.dismissProgress();
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("DiscoverFragment", "[UpdateUserBaseInfoResponseMessage] = " + msg.toJson());
                }
                // On success the returned profile replaces the app-wide one and the header
                // background is redrawn from it with memory and disk caching.
                if (msg.getErrCode() == 0) {
                    UserBaseInfoBean bean = msg.getUserInfo();

                    MyApplication.setUserProfile(bean);
                    DisplayImageOptions userHeadImageOption = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(new SimpleBitmapDisplayer())
                            .build();
                    MyApplication.displayImage(bean.timelineBackUrl, headerBgView, userHeadImageOption);
                    // Posting the profile also reaches this fragment's own
                    // onEvent(UserBaseInfoBean), which redraws the header and refreshes the
                    // timeline.
                    EventBus.getDefault().post(MyApplication.getUserProfile());
                } else {
                    String[] texts = MyApplication.getInstance().getResources().getStringArray(R.array.error_update_user_info);
                    // The error text is chosen by wrapping errCode over the array length: errCode
                    // 5 with 3 texts shows texts[2].
                    Toast.makeText(MyApplication.getInstance(), texts[msg.getErrCode() % texts.length], Toast.LENGTH_SHORT).show();
                }
            }
        });
        unregisterEvent(message);
    }

    /**
     * Reads the disk cache on a worker thread in doInBackground, then fills the adapter on the
     * main thread in onPostExecute, with a progress dialog shown in between.
     */
    private class LoadTimelineTask extends AsyncTask<Void, Void, List<TimelineItem>> {

        @Override
        protected void onPreExecute() {
            DialogUtil.showProgress(getActivity());
        }

        protected List<TimelineItem> loadCachedTimeline(Void... params) {
            List<TimelineItem> timelineItems = DiscoverCache.readCache();

            return timelineItems;
        }

        @Override
        protected void onPostExecute(List<TimelineItem> result) {
            onTimelineLoaded(result);
        }

        protected void onTimelineLoaded(List<TimelineItem> result) {
            DialogUtil.dismissProgress();
            // The cached list is replaced wholesale by what was read from disk, and then the
            // display list is rebuilt from it.
            adapter.clearCachedTimelines();
            adapter.addCachedTimelines(result);
            cacheRecommendedUsers();
            if (LogUtil2.isDebugEnabled()) {
                // Logs the time since the last sync, rounded down to a multiple of 90 seconds: a
                // gap of 200 s logs 180.
                LogUtil2.verbose("DiscoverFragment", "[duration] = " + ((TimeHelper.currentMillis() - MyApplication.getSyncedAt()) / 90 / 1000) * 90 );
                LogUtil2.verbose("DiscoverFragment", "[getCurTimeMillis] = " + TimeHelper.currentMillis());
                LogUtil2.verbose("DiscoverFragment", "[LastLeaveTimelineTime] = " + MyApplication.getSyncedAt());
            }
            // A full server refresh (anchor 0) follows when nothing is displayed, or when at least
            // 90 s have passed since onDestroy stored the sync time. Example: 60 s later, the
            // cached list is shown as it is.
            if (adapter.getCount() == 0 || TimeHelper.currentMillis() - MyApplication.getSyncedAt() >= 90 * 1000) {
                refreshTimeline(0);
            }
            // Both timers are started here as well; each start is guarded, so a timer that is
            // already running is not duplicated.
            startDurationTimer();
            getClassName();
        }

        @Override
        protected List<TimelineItem> doInBackground(Void... params) {
            return loadCachedTimeline(params);
        }

    }

    private void openPostImage() {
        Intent intent = new Intent(getActivity(), PostImageActivity.class);
        startActivity(intent);
        AnalyticsReporter.reportOp317();
    }


    /**
     * Starts the ten-second live poll if it is not already running. Each tick, while the fragment
     * is visible, refreshes the running-friends count and gathers the displayed items of type 7
     * whose data7.state is 1, together with their adapter positions.
     */
    private void getClassName() {
        if (livingRefreshTimer == null) {
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the timer ticks
            // until stopLivingRefresh cancels it.
            livingRefreshTimer = new CountDownTimer(Integer.MAX_VALUE, 10 * 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!isHidden()) {
                        requestRunningFriendNum();
                        List<TimelineItem> livingTimeline = new ArrayList<TimelineItem>();
                        List<Integer> ref = new ArrayList<Integer>();
                        if (adapter != null) {
                            int start = 0;
                            for (int i = start; i < adapter.getCount(); i++) {
                                TimelineItem item = adapter.getTimeline(i);
                                if (item != null && (item instanceof TimelineItem)) {
                                    TimelineItem newsFeedsItemBean = item;
                                    LogUtil2.verbose("DiscoverFragment", "[type] = " + newsFeedsItemBean.timelineType);
                                    if (newsFeedsItemBean.timelineType == 7 && newsFeedsItemBean.data7.state == 1) {
                                        LogUtil2.verbose("DiscoverFragment", "[living timeline position] = " + i);
                                        livingTimeline.add(newsFeedsItemBean);
                                        ref.add(i);
                                    }
                                }
                            }
                        }
                        // The per-second counter is reset only when there are live items whose
                        // status is about to be requested.
                        if (livingTimeline.size() > 0) {
                            elapsedSeconds = 0;
                            updateLivingStatus(livingTimeline, ref);
                        }
                    }
                }

                // 当计时结束的时候执行的动作
                @Override
                public void onFinish() {

                }
            };
            livingRefreshTimer.start();
        }
    }

    /**
     * Seconds counted by durationTimer since the last reset in the live poll; it is added to each
     * live item's data7.duration for display.
     */
    private long elapsedSeconds;

    /**
     * Starts the one-second ticker if it is not already running. Each visible tick increments
     * elapsedSeconds and rewrites the duration text of the live rows currently on screen.
     */
    private void startDurationTimer() {
        if (durationTimer == null) {
            durationTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!isHidden()) {
                        LogUtil2.verbose("DiscoverFragment", "[millisUntilFinished] = " + millisUntilFinished / 1000);
                        LogUtil2.verbose("DiscoverFragment", "[milisPassed] = " + (Integer.MAX_VALUE - millisUntilFinished) / 1000);
                        elapsedSeconds++;
                        // ListView positions include header rows, so the adapter index is position
                        // minus headerCount and the child index is position minus firstPosition.
                        // Example: with 2 headers and rows 1 to 6 visible, position 1 is skipped
                        // and position 3 maps to item 1 and child 2.
                        int headerCount = (listView.getPullRootView().getRefreshableView()).getHeaderViewsCount();
                        int firstPosition = listView.getPullRootView().getRefreshableView().getFirstVisiblePosition();
                        int lastPosition = listView.getPullRootView().getRefreshableView().getLastVisiblePosition();
                        for (int i = firstPosition; i <= lastPosition; i++) {
                            if (i < headerCount || adapter == null) {
                                continue;
                            }
                            if (i - headerCount >= adapter.getCount()) {
                                break;
                            }
                            TimelineItem item = (TimelineItem) adapter.getTimeline(i - headerCount);
                            View v = listView.getPullRootView().getRefreshableView().getChildAt(i - firstPosition);
                            if (item != null) {
                                LogUtil2.verbose("DiscoverFragment", "[type] = " + item.timelineType);
                                // Only live items (type 7, state 1) show a running clock: a
                                // duration of 600 with 5 elapsed displays 605 seconds, padded by
                                // TimeHelper.
                                if (item.timelineType == 7 && item.data7.state == 1) {
                                    if (v != null) {
                                        TextView tvDuration = (TextView) v.findViewById(R.id.tv_duration);
                                        if (tvDuration != null) {
                                            tvDuration.setText(TimeHelper.formatDurationPadded(item.data7.duration + elapsedSeconds));
                                        }
                                    } else {
                                        LogUtil2.verbose("DiscoverFragment", "view is null");
                                    }
                                }
                            }
                        }

                    }
                }

                @Override
                public void onFinish() {
                    // 当计时结束的时候执行的动作
                }
            };
            LogUtil2.verbose("DiscoverFragment", "start CountDownTimer");
            durationTimer.start();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows that may have changed while the fragment was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        startDurationTimer();
        getClassName();
        // Marks this screen as scene 1 for analytics; onDestroy resets the scene.
        AnalyticsReporter.setScene((short) 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers are cancelled and nulled, so the next onResume builds fresh ones.
        stopDurationTimer();
        stopLivingRefresh();
    }

    /**
     * Each call redraws the header, creates a new adapter, attaches it to the list and starts
     * LoadTimelineTask to refill it from disk. Screens the adapter opens through the callback come
     * back as request 12289.
     */
    @Override
    protected void onResume2() {
        refreshUserInfo();
        IntentCallback callback = new IntentCallback() {
            @Override
            public void onIntent(Intent intent) {
                startActivityForResult(intent, 12289);
            }
        };
        adapter = new TimelineAdapter((BaseActivity) getActivity(), null, callback);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        new LoadTimelineTask().execute();
    }

    @Override
    public void onPause2() {
        // Shows the navigation icon with a dot; the instance and null checks let this be called
        // before the title bar exists or under another host.
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    @Override
    public void onStop2() {
        // Restores the plain navigation icon, which removes the dot set by onPause2.
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    /**
     * The spinner is hidden 4 s after it starts, whether or not the request has finished, and
     * hideLoadingAnimation fades it out over 2 s.
     */
    private void showLoadingAnimation() {
        if (getActivity() != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_rotate);
            loadingView.startAnimation(animation);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setAlpha(1.0f);
        }
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoadingAnimation();
            }
        }, 4000);
    }

    private void hideLoadingAnimation() {
        ObjectAnimator objectAnim = ObjectAnimator.ofFloat(loadingView, "alpha", 0.0f);
        objectAnim.setDuration(2000);
        objectAnim.setInterpolator(new LinearInterpolator());
        objectAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // clearAnimation stops the rotation started in showLoadingAnimation before the
                // view is made invisible.
                loadingView.clearAnimation();
                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        objectAnim.start();
    }

    /**
     * Finds the item by timeLineID in the display list. The index is incremented before each test,
     * so after a match it holds the matching position. Type 0 removes the entry and any other type
     * replaces it; with no match the list is left unchanged.
     */
    public void onEvent(TimelineItem timelineItem) {
        List<TimelineItem> items = adapter.getTimelines();
        int index = -1;
        boolean found = false;
        for (TimelineItem item : items) {
            index++;
            if (item.timeLineID == timelineItem.timeLineID) {
                found = true;
                break;
            }
        }
        if (found && index > -1 && index < items.size()) {

            if (timelineItem.timelineType == 0) {
                items.remove(index);
            } else {
                items.set(index, timelineItem);
            }

            adapter.notifyDataSetChanged();

        }

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose("DiscoverFragment", "onEvent  [TimelineItemBean] = " + timelineItem.toJson());
            LogUtil2.verbose("DiscoverFragment", "[index] = " + index);
        }
    }


    /**
     * 用户信息更新后刷新头像等信息并刷新列表
     */
    public void onEvent(UserBaseInfoBean bean) {
        LogUtil2.debug("DiscoverFragment", "用户信息更新");
        refreshUserInfo();
        // As with pull-down, the newest displayed id anchors the refresh, and 0 replaces the whole
        // list when nothing is displayed.
        long id = 0;
        if (adapter != null && adapter.getCount() > 0) {
            id = adapter.getItemId(0);
        }
        refreshTimeline(id);
    }


    /**
     * A RefreshEvent triggers the same refresh as a manual pull-down.
     */
    public void onEvent(RefreshEvent event) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose("DiscoverFragment", "refresh event");
        }
        long id = 0;
        if (adapter != null && adapter.getCount() > 0) {
            id = adapter.getItemId(0);
        }
        refreshTimeline(id);
    }


    /**
     * Acts only while there are unread messages. The event's list must then hold at least one
     * entry, because the first sender's icon is shown on the banner.
     */
    public void onEvent(TimeLineRelevantResponse evt) {
        LogUtil2.verbose("DiscoverFragment", "NewTimeLineRelevantMsg");

        if (MomentCache.getUnreadCount() > 0) {
            List<TimeLineRelevantBean> ms = evt.getContents();
            onPause2();
            if (newMsgHeader == null) {
                addNewMsgHeader();
            }
            newMsgLayout.setText(String.format("%d条新消息", MomentCache.getUnreadCount()));
            MyApplication.displayThumbnail(ms.get(0).lmb.senderIconUrl, newMsgLayout.getImageView());
            boolean refresh = false;
            int start = 0;
            if (adapter != null) {
                for (TimeLineRelevantBean bean : ms) {
                    // Each message is matched against at most the first ten displayed items, and
                    // every matching item gets a copy of the message.
                    for (int i = start; i < adapter.getCount() && i < 10; i++) {
                        TimelineItem item = (TimelineItem) adapter.getTimeline(i);
                        if (item.timeLineID == bean.timelineID) {
                            LiveMessageBean l = bean.lmb;
                            // contentType 0 and 2 are appended to comments and 3 to emotions; any
                            // other type adds nothing but still forces a redraw.
                            if (l.contentType == 0 || l.contentType == 2) {
                                item.comments.add(l);
                                refresh = true;
                            } else if (l.contentType == 3) {
                                item.emotions.add(l);
                                refresh = true;
                            } else {
                                refresh = true;
                            }
                        }
                    }
                }
            }
            if (refresh) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The header is inflated against the ListView for its layout params without being attached,
     * then added as a header view. The early return keeps at most one banner in the list.
     */
    private void addNewMsgHeader() {
        if (newMsgHeader != null) {
            return;
        }
        newMsgHeader = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.layout_discover_new_msg_header, (ViewGroup) listView.getPullRootView().getRefreshableView(), false);
        newMsgLayout = (DiscoverNewMsgLayout) newMsgHeader.findViewById(R.id.ll_new_emotion_msg);
        (listView.getPullRootView().getRefreshableView()).addHeaderView(newMsgHeader);
        newMsgLayout.setOnClickListener(this);
    }

    /**
     * Both fields are nulled, so a later addNewMsgHeader inflates a fresh banner.
     */
    private void removeNewMsgHeader() {
        if (newMsgHeader != null) {
            (listView.getPullRootView().getRefreshableView()).removeHeaderView(newMsgHeader);
            newMsgHeader = null;
            newMsgLayout = null;
        }
    }

    /**
     * Anchors on the id of the last cached item and asks for the older side (direction 0); an
     * empty cache sends 0.
     */
    private void loadOlderTimeline() {
        int count = adapter.getCachedCount();
        long direction_adjacent = 0;
        if (adapter != null && count > 0) {
            direction_adjacent = adapter.getCachedTimelineId(count - 1);
        }
        loadTimeline(direction_adjacent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.verbose("DiscoverFragment", "ondestory");
        // Saves the cached list under the user's id and records the time, which LoadTimelineTask
        // compares against its 90 s threshold. Both steps are skipped when there is no profile.
        if (MyApplication.getUserProfile() != null) {
            DiscoverCache.saveCache(adapter.getCachedTimelines(), MyApplication.getUserProfile().userid);
            MyApplication.setSyncedAt(TimeHelper.currentMillis());
        }

        // Balances the registerSticky call in initViews, so this fragment receives no events after
        // it is destroyed.
        EventBus.getDefault().unregister(this);
        AnalyticsReporter.resetScene();
    }

    /**
     * 更新 timeline 中活动的可见性
     */
    public void onEvent(TimestampFlag evt) {
        LogUtil2.debug("DiscoverFragment", "onEvent ActivityPrivateStatusChangedEvent");

        // Only type 8 items with data8 are checked. evt.timestamp is compared with
        // data8.activityID, and active maps to visibility 1, otherwise 0. The loop stops at the
        // first match.
        TimelineItem selectedItem = null;
        List<TimelineItem> items = adapter.getTimelines();
        for (TimelineItem item : items) {
            if (item.timelineType != 8 || item.data8 == null) {
                continue;
            }
            if (item.data8.activityID == evt.timestamp) {
                selectedItem = item;
                TimeLineActivityResult result = selectedItem.data8;
                byte newVisibility = (byte) (evt.active ? 1 : 0);
                if (result.visibility != newVisibility) {
                    result.visibility = newVisibility;
                }
                break;
            }
        }
    }


    /**
     * 跑步结束后更新列表中对应直播条目的状态
     */
    public void onEvent(final RunDataEvent stopRunEvent) {
        LogUtil2.debug("DiscoverFragment", "onEvent() called with: stopRunEvent = [" + stopRunEvent + "]");
        final List<TimelineItem> items = adapter.getTimelines();
        if (adapter == null || items.size() <= 0) return;

        // The scan runs on an io thread (subscribeOn) and its result is delivered on the main
        // thread (observeOn), where the adapter is notified. Only the first type 7 item whose
        // data7.liveID equals the event's livingId is updated, and its state is set to 2.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean updated = false;
                for (final TimelineItem item : items) {
                    if (item.timelineType != 7 || item.data7 == null
                            || !item.data7.liveID.equals(stopRunEvent.livingId)) {
                        continue;
                    }
                    // 更新状态
                    item.data7.state = 2;
                    item.data7.distance = stopRunEvent.distance;
                    item.data7.duration = stopRunEvent.duration;
                    item.data7.speed = stopRunEvent.distance / stopRunEvent.duration;
                    updated = true;
                    break;
                }
                // Emits whether any item changed, so the main-thread step redraws only when
                // needed.
                subscriber.onNext(Boolean.valueOf(updated));
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (aBoolean) adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Splits the cached list through TimelineBiz: the topics go to ContactBiz's recommended-user
     * cache, and the timelines become the adapter's new display list. Every cache change is
     * followed by this call, so the two lists stay in step.
     */
    private void cacheRecommendedUsers() {
        List<TimelineItem> timelineItems = adapter.getCachedTimelines();
        if (recommendHelper == null) recommendHelper = new TimelineBiz();
        DiscoverData data = recommendHelper.buildResult(timelineItems);
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("DiscoverFragment", "cache recommended users from timeline loaded, size = " + FormatUtils.sizeOf(data.topics));
        }
        ContactBiz.getInstance().cacheRecommendUsers(data.topics);
        adapter.clearTimelines();
        adapter.addTimelines(data.timelines);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Redraws when the fragment is shown again, since both timers skip their work while it is
        // hidden.
        super.onHiddenChanged(hidden);
        LogUtil2.verbose("DiscoverFragment", "onHiddenChanged " + hidden);
        if (hidden == false && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a fresh request on each ten-second tick but attaches the same stored listener every
     * time.
     */
    private void requestRunningFriendNum() {
        RunningFriendNumRequest runningFriendNumRequest = new RunningFriendNumRequest();
        if (runningFriendNumCallback == null) {
            runningFriendNumCallback = new TimeoutListener<RunningFriendNumResponse>("DiscoverFragment") {
                @Override
                public void onTimeout() {
                }

                @Override
                public void onResponse(RunningFriendNumResponse response) {
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.verbose("DiscoverFragment", "[RunningFriendNumResponse] = " + response.toJson());
                    }
                    // Failed or null replies leave the banner as it was.
                    if (response != null && response.getErrCode() == 0) {
                        livingFriendNum = response.getNum();
                        if (livingFriendNum == 0) {
                            livingMsgView.setVisibility(View.GONE);
                        } else {
                            livingMsgView.setVisibility(View.VISIBLE);
                            livingMsgView.setText(livingFriendNum + "个好友正在跑步");
                        }
                    }
                }
            };
        }
        runningFriendNumRequest.setListener(runningFriendNumCallback);
        unregisterEvent(runningFriendNumRequest);
    }

    private void stopLivingRefresh() {
        if (livingRefreshTimer != null) {
            livingRefreshTimer.cancel();
            livingRefreshTimer = null;
        }
    }

    private void stopDurationTimer() {
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    /**
     * Sends the timeLineID of each live item; in the reply, every returned bean replaces the data7
     * of the items in the listener's list with the same liveID.
     */
    private void updateLivingStatus(final List<TimelineItem> items, final List<Integer> ref) {
        LogUtil2.verbose("DiscoverFragment", "[update living data size] = " + items.size());
        Long[] liveIds = new Long[items.size()];
        int i = 0;
        for (TimelineItem item : items) {
            liveIds[i] = item.timeLineID;
            i++;
        }
        TeletoriumExpressesRequest request = new TeletoriumExpressesRequest(liveIds);
        if (expressesCallback == null) {
            expressesCallback = new TimeoutListener<TeletoriumExpressesResponse>("DiscoverFragment") {
                @Override
                public void onTimeout() {
                }

                @Override
                public void onResponse(TeletoriumExpressesResponse response) {
                    LogUtil2.verbose("DiscoverFragment", "[TeletoriumExpressesResponse] = " + response.toJson());
                    if (response != null && response.getErrCode() == 0) {
                        List<TimeLineStartActivityBean> livingList = response.getContents();
                        if (livingList != null && livingList.size() > 0) {
                            for (int i = 0; i < items.size(); ++i) {
                                for (int j = 0; j < livingList.size(); ++j) {
                                    // TextUtils.equals also treats two null liveIDs as equal.
                                    if (TextUtils.equals(items.get(i).data7.liveID, livingList.get(j).liveID)) {
                                        items.get(i).data7 = livingList.get(j);
                                    }
                                }
                            }
                            // The adapter is redrawn only when the reply holds at least one bean.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };
        }
        request.setListener(expressesCallback);
        unregisterEvent(request);
    }

    /**
     * Redraws the avatar, nickname and header background from the app-wide profile, which must be
     * set by the time this runs.
     */
    private void refreshUserInfo() {
        MyApplication.displayAvatar(MyApplication.getUserProfile().iconUrl, avatar);
        nameView.setText(MyApplication.getUserProfile().nickname);
        DisplayImageOptions userHeadImageOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        MyApplication.displayImage(MyApplication.getUserProfile().timelineBackUrl, headerBgView, userHeadImageOption);
    }

}
