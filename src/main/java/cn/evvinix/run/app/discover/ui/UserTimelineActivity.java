/*
 * Shows one user's timeline as a pull-to-zoom list, with the user's avatar, name and background
 * image in a header, a title bar that fades in as that header scrolls away, and a comment box for
 * replying to items. initViews reads the "uid" extra and wires the listeners, then initData loads
 * the user info and the first timeline page. Pulling the zoom header calls refreshTimeline for
 * newer items (type 1), and pulling up the inner list calls loadNextPage for older items (type 0).
 * Both go through loadTimeline, whose results are merged into the adapter's backup list and then
 * rebuilt for display by refreshAdapter. A reply flows from showCommentBox, which stores the
 * target item, through the post button to sendComment.
 */
package cn.evvinix.run.app.discover.ui;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.contact.e.ContactDataWrapper;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.adapter.UserTimelineAdapter;
import cn.evvinix.run.app.discover.biz.TimelineBiz;
import cn.evvinix.run.customviews.PullToZoomAndLoadMoreListViewEx;
import cn.evvinix.run.customviews.PullToZoomBase;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.PagedTimelineOfUserRequest;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.QueryUserResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public class UserTimelineActivity extends BaseActivity {

    private TextView nameView;

    private RoundedImageView avatarView;

    private EditText commentInput;

    private Button postButton;

    private PullToZoomAndLoadMoreListViewEx timelineList;

    private ImageView headerImage;

    private ViewGroup userInfoLayout;

    private ViewGroup commentLayout;

    private ViewGroup headerView;

    private ImageView loadingView;

    /**
     * Holds -1 when the intent has no "uid" extra, and stays 0 if there is no intent; loadUserInfo
     * treats 0 as the signed-in user.
     */
    private long userId;

    private UserTimelineAdapter adapter;

    /**
     * Null until loadUserInfo binds a profile; while it is null, tapping the avatar does nothing.
     */
    private UserBaseInfoBean userInfo;

    /**
     * Created on the first call to refreshAdapter and reused after that.
     */
    private TimelineBiz timelineFilter;

    /**
     * Assigned only in showCommentBox, so every post goes to the item most recently passed there.
     */
    private TimelineItem replyTarget;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_timeline;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Pairs with the unregister in onDestroy; ContactDataWrapper events reach onEvent between
        // the two.
        EventBus.getDefault().register(this);

        if (getIntent() != null) {
            userId = getIntent().getLongExtra("uid", -1);
        }
        timelineList = (PullToZoomAndLoadMoreListViewEx) findViewById(R.id.list_user_timeline);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        loadingView = (ImageView) findViewById(R.id.iv_loading);
        nameView = (TextView) findViewById(R.id.tv_name);
        headerView = (ViewGroup) findViewById(R.id.header);
        headerImage = (ImageView) findViewById(R.id.iv_header);
        userInfoLayout = (ViewGroup) findViewById(R.id.ll_user_info);
        timelineList.setOutSideHeader(headerView);
        commentInput = (EditText) findViewById(R.id.et_comment);
        postButton = (Button) findViewById(R.id.btn_post_comment);
        commentLayout = (ViewGroup) findViewById(R.id.ff_comment);

        ListView refreshableList = timelineList.getPullRootView().getRefreshableView();
        refreshableList.setDivider(null);

        postButton.setOnClickListener(this);
        // Any touch on the comment layout closes it and the keyboard; returning true consumes the
        // touch.
        commentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                commentLayout.setVisibility(View.GONE);
                KeyboardUtils.forceHideKeyboard(UserTimelineActivity.this);
                return true;
            }
        });

        // Header height comes from the fake_header_height dimension rather than from the header's
        // own layout.
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.fake_header_height));
        timelineList.setHeaderLayoutParams(headerParams);
        // Only white's RGB channels are kept, so the title text can take any alpha while keeping
        // that colour.
        final int white = getResources().getColor(R.color.white);
        final int red = Color.red(white);
        final int green = Color.green(white);
        final int blue = Color.blue(white);

        // Fade the title bar in as the zoom header scrolls out of view
        timelineList.setOnHeaderScrolledListener(new PullToZoomBase.OnHeaderScrolledListener() {
            @Override
            public void onHeaderScrolled(int scrollY) {
                ListView listView = timelineList.getPullRootView().getRefreshableView();
                // Subtracting the header views gives the first real row; zero or more means the
                // zoom header is fully off screen, so the bar is made opaque.
                int firstVisiblePosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                if (firstVisiblePosition >= 0) {
                    // mutate() stops the alpha change from reaching other users of the same
                    // background drawable.
                    titleBar.getBackground().mutate().setAlpha(255);
                    titleBar.setTitleTextColor(Color.argb(255, red, green, blue));
                } else {
                    // A scrollY of -100 gives alpha 100, while -300 is capped at 255.
                    int alpha = Math.min(-scrollY, 255);
                    titleBar.getBackground().mutate().setAlpha(alpha);
                    titleBar.setTitleTextColor(Color.argb(alpha, red, green, blue));
                }
            }
        });

        // A pull on the zoom header fetches newer items. The inner list's pull-down callback is
        // left empty, and its pull-up loads older items.
        timelineList.setOnRefreshListener(new PullToZoomBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtil2.verbose("UserTimelineActivity", "refresh");
                refreshTimeline();
            }
        });

        timelineList.getPullRootView().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtil2.verbose("UserTimelineActivity", "load more");
                loadNextPage();
            }
        });

        avatarView.setOnClickListener(this);
    }

    /**
     * The item is kept in replyTarget so the post button knows which item the comment answers.
     */
    public void showCommentBox(TimelineItem target) {
        LogUtil2.verbose("UserTimelineActivity", "show commentlayout");
        replyTarget = target;
        commentLayout.setVisibility(View.VISIBLE);
        KeyboardUtils.focusAndShowKeyboard(commentLayout, this);
        commentInput.requestFocus();
    }

    /**
     * The input is cleared only when an adapter exists, but the box and keyboard are hidden in
     * every case.
     */
    public void sendComment(TimelineItem item, String comment) {
        if (adapter != null) {
            adapter.commentTimeline(item, comment);
            commentInput.setText("");
        }
        commentLayout.setVisibility(View.GONE);
        KeyboardUtils.forceHideKeyboard(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           finish();
                                       }
                                   }
        );
        titleBar.setMenuAction(R.menu.menu_user_profile, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(UserTimelineActivity.this, ProfileActivity.class);
                intent.putExtra("intent_uid", userId);
                startActivity(intent);
                return true;
            }
        });
        // Background and title start fully transparent so the header image shows through until the
        // scroll listener raises the alpha.
        titleBar.getBackground().mutate().setAlpha(0);
        titleBar.setTitleTextColor(0);
    }

    @Override
    protected void initData() {
        // For the signed-in user this binds the header at once; otherwise it binds later, when the
        // query answers.
        loadUserInfo();

        // The adapter also takes the list's item clicks.
        adapter = new UserTimelineAdapter(this, null);
        timelineList.setAdapter(adapter);
        timelineList.setOnItemClickListener(adapter);
        // The progress dialog is dismissed by loadTimeline's timeout or response callback.
        DialogUtil.showCancelableProgress(this, true);

        // A cursor of 0 with type 1 asks for the newest items on first load.
        loadTimeline(userId, 0, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar:
                if (null != userInfo) {
                    ImageViewerActivity.open(this, avatarView, userInfo.iconUrl);
                    AnalyticsReporter.reportUserIdEvent(userInfo.userid);
                }
                break;

            case R.id.btn_post_comment:
                String comment = commentInput.getText().toString();
                // Only zero-length text is skipped; text made only of spaces is still sent.
                if (!TextUtils.isEmpty(comment)) {
                    sendComment(replyTarget, commentInput.getText().toString());
                }
                break;
        }
    }

    /**
     * Uses the id of the last backup item as the cursor for older items, so with 20 items it
     * passes getBackupId(19); with none it sends nothing.
     */
    private void loadNextPage() {
        int count = adapter.getBackupCount();
        if (adapter != null && count > 0) {
            loadTimeline(userId, adapter.getBackupId(count - 1), 0);
        }
    }

    /**
     * Uses the time of the first backup item as the cursor, or 0 when the list is empty. The
     * spinner fades on its own timer, not when the response arrives.
     */
    private void refreshTimeline() {
        showLoadingAnimation();
        long cursorId = 0;
        if (adapter != null && adapter.getBackupCount() > 0) {
            cursorId = adapter.getBackupTime(0);

        }
        loadTimeline(userId, cursorId, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // type 1 fetches newer items for the top of the list, 0 fetches the next older page
    private void loadTimeline(long uid, long cursorId, final int type) {
        // The type is narrowed to a byte for the request.
        PagedTimelineOfUserRequest request = new PagedTimelineOfUserRequest(uid, cursorId, (byte) (type));
        request.setListener(new TimeoutListener<PagedTimelineResponse>("UserTimelineActivity") {
            @Override
            public void onTimeout() {
                // On timeout the dialog and the pull state are both reset, so the user can pull
                // again.
                DialogUtil.dismissProgress();
                timelineList.getPullRootView().onRefreshComplete();
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(PagedTimelineResponse response) {
                DialogUtil.dismissProgress();
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("UserTimelineActivity", "[PagedTimelineResponse] = " + response.toJson());
                }
                // A null response or a non-zero error code is dropped without a message; only the
                // dialog has been dismissed by then.
                if (null != response && 0 == response.getErrCode()) {
                    if (type == 1) {
                        // Newer items go in front of the backup list, and then the displayed list
                        // is rebuilt.
                        adapter.insertBackupTimelines(0, response.getItems());
                        refreshAdapter();
                    } else {
                        timelineList.getPullRootView().onRefreshComplete();
                        // Null items mean there is nothing older. Disabling the pull mode stops
                        // further load-more pulls.
                        if (response.getItems() == null) {
                            showToastMessage(getString(R.string.toast_no_more));
                            timelineList.getPullRootView().setMode(PullToRefreshBase.Mode.DISABLED);
                        } else {
                            adapter.addBackupTimelines(response.getItems());
                            refreshAdapter();
                        }
                    }
                }
            }
        });
        sendRequest(request);
    }

    /**
     * The displayed list is always rebuilt from the whole backup list, so the backup holds the raw
     * items and the adapter's display list is only derived from it.
     */
    private void refreshAdapter() {
        List<TimelineItem> items = adapter.getBackupTimelines();
        if (timelineFilter == null) {
            timelineFilter = new TimelineBiz();
        }
        List<TimelineItem> filter = timelineFilter.groupByDay(items);
        adapter.clearTimelines();
        adapter.addTimelines(filter);
    }

    private void loadUserInfo() {
        // Uses the cached profile of the signed-in user without a request when userId is 0 or
        // matches it.
        if (userId == 0L || userId == MyApplication.getUserProfile().userid) {
            userInfo = MyApplication.getUserProfile();
            bindUserInfo();
        } else {
            QueryUserRequest request = new QueryUserRequest(userId, null);
            request.setListener(new TimeoutListener<QueryUserResponse>("UserTimelineActivity") {
                @Override
                public void onTimeout() {

                }

                @Override
                public void onResponse(QueryUserResponse response) {
                    if (0 == response.getErrCode()) {
                        userInfo = response.getUserInfo();
                        bindUserInfo();
                    }
                }
            });
            sendRequest(request);
        }
    }

    private void bindUserInfo() {
        if (userInfo != null) {
            MyApplication.displayAvatar(userInfo.iconUrl, avatarView);
            String name = ContactUtil.getRemarkOrNameOfUser(userInfo);
            nameView.setText(name);
            titleBar.setTitle(name);
            // Setting the colour back to 0 keeps the new name hidden until the scroll listener
            // fades the title in.
            titleBar.setTitleTextColor(0);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            // The background image is cached in memory and on disk.
            MyApplication.displayImage(userInfo.timelineBackUrl, headerImage, options);
        }
    }

    /**
     * Restarts the rotation and shows the icon at full alpha. After 2000 ms it fades over another
     * 2000 ms, so the icon stays visible for about four seconds in all.
     */
    private void showLoadingAnimation() {
        Animation rotate_anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        loadingView.startAnimation(rotate_anim);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setAlpha(1.0f);
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoadingAnimation();
            }
        }, 2000);
    }

    private void hideLoadingAnimation() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(loadingView, "alpha", 0f);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Stops the rotation once the fade ends. Making the view invisible keeps it hidden
                // even though the next show resets alpha to 1.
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
        animator.start();
    }

    /**
     * Only a memo set on the shown user renames it, and only in the name view. The title bar
     * keeps the name it was given in bindUserInfo.
     */
    public void onEvent(ContactDataWrapper wrapper) {
        LogUtil2.verbose("UserTimelineActivity", "onevent FriendMemoChangeEvent");
        SimpleUserInfoBean friend = wrapper.getData();
        // Events for other users are ignored; the memo name is shown as given, even if it is
        // empty.
        if (friend.userId == userId) {
            nameView.setText(friend.memoName);
        }
    }
}
