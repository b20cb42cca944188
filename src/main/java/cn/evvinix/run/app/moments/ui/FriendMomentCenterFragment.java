/*
 * Shows one user's profile page. It has a pull-to-zoom header with the avatar and running totals,
 * a second list header with run and medal counts, shared friends and a friendship button, and that
 * user's moments below. initViews builds the presenter from a numeric or an encrypted uid, then
 * the list, headers and comment panel in that order. The order matters because the row listener
 * and CommentPanel need the presenter, and the header binders need the views made by initListView.
 * The presenter pushes data back through the UserMomentView callbacks. Every click registered with
 * this fragment lands in onClick, which forwards it to the presenter or the comment panel.
 */
package cn.evvinix.run.app.moments.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.moments.adapter.MomentAdapter;
import cn.evvinix.run.app.moments.adapter.item.MomentActionListener;
import cn.evvinix.run.app.moments.model.MomentPhoto;
import cn.evvinix.run.app.moments.presenter.FriendMomentCenterPresenterImpl;
import cn.evvinix.run.app.moments.presenter.MomentActions;
import cn.evvinix.run.app.moments.view.UserMomentView;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.PullToZoomAndLoadMoreListViewEx;
import cn.evvinix.run.customviews.RoundedAvatarFactory;
import cn.evvinix.run.customviews.ScrollHeaderListener;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.ViewUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Locale;

public class FriendMomentCenterFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, UserMomentView {
    /**
     * Created last in initViews. The keyboard-hidden callback reads this field when it fires, not
     * when it is registered.
     */
    private CommentPanel commentPanel;
    private MomentActions presenter;
    private PullToZoomAndLoadMoreListViewEx listView;
    private MomentAdapter momentAdapter;

    private TextView nicknameView;
    private TextView staffInfoView;
    private ImageView genderView;
    private ImageView avatarView;
    private ImageView zoomImage;

    private View headerView;
    private View sameFriendsPanel;
    private View friendshipPanel;
    private TextView sameFriendsView;
    private TextView addFriendButton;
    private TextView runCountView, medalCountView;
    /**
     * Kept so showPhotos can hand it a new list. It is bound to the grid once, in
     * bindHeader2Views.
     */
    private SameFriendsAdapter sameFriendsAdapter;
    private TextView totalDistanceView, totalSpeedView, totalHourView;
    private View header2View;

    /**
     * Stores the uid under intent_uid, the key initViews checks first to pick the presenter
     * constructor.
     */
    public static BaseFragment newInstanceByUid(long uid) {
        BaseFragment fragment = new FriendMomentCenterFragment();
        Bundle args = new Bundle();
        args.putLong("intent_uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // Arguments must come from one of the two factory methods. Without intent_uid the
        // encrypted uid is read, and Bundle.getString gives null if that key is missing too.
        if (getArguments().containsKey("intent_uid")) {
            long uid = getArguments().getLong("intent_uid");
            presenter = new FriendMomentCenterPresenterImpl(this, uid);
        } else {
            String encUid = getArguments().getString("intent_encrypted_uid");
            presenter = new FriendMomentCenterPresenterImpl(this, encUid);
        }
        // initListView creates headerView and header2View, which initViews() binds. The presenter
        // must exist before the item listener and CommentPanel are built.
        initListView(view);
        initViews();
        initCommentPanel(view);
    }

    /**
     * Pull-down does nothing. Only the end of the list can trigger loading, and only after
     * showEmptyState has enabled that mode.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        presenter.loadMoreListData2();
    }

    /**
     * Reached from onClick when the header avatar is tapped. The presenter gets the activity and
     * the avatar view.
     */
    public void onAvatarClick() {
        presenter.loadImage(getActivity(), avatarView);
    }

    /**
     * Second step after item 2 in showContent's dialog. Confirming calls presenter.hideLoading
     * whatever index the dialog reports.
     */
    private void confirmDeleteFriend() {
        DialogUtil.showSingleActionDialog(getContext(), "确定删除好友?", "删除", new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                presenter.hideLoading();
            }
        });
    }

    /**
     * Redraws the moment rows without changing the adapter's data.
     */
    @Override
    public void onRecordStart() {
        momentAdapter.notifyDataSetChanged();
    }

    private void initListView(View view) {
        listView = (PullToZoomAndLoadMoreListViewEx) view.findViewById(R.id.lv_moments);
        zoomImage = (ImageView) listView.getZoomView();
        headerView = listView.getHeaderView();
        // The zoom header gets a fixed height from resources rather than wrapping its content.
        int height = getResources().getDimensionPixelSize(R.dimen.moment_center_header1_height);
        listView.setHeaderLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

        // The pull-to-zoom view wraps a PullToRefreshListView. The real ListView inside it takes
        // the divider setting and the second header.
        ListView innerListView = ((PullToRefreshListView) listView.getPullRootView()).getRefreshableView();
        innerListView.setDivider(null);
        header2View = ViewUtil.inflateLayout(innerListView, R.layout.layout_friend_moment_center_header2);
        // Added as a list header, so it scrolls away with the moments instead of staying fixed
        // above them.
        innerListView.addHeaderView(header2View, null, true);

        ((PullToRefreshListView) listView.getPullRootView()).setOnRefreshListener(this);
        // The listener gets the inner list, the title bar and the zoom image so it can react to
        // header scrolling.
        listView.setOnHeaderScrolledListener(new ScrollHeaderListener(innerListView, titleBar, zoomImage));
        // This fragment is passed as the list view, so a comment tap on a row comes back through
        // addMoment and opens the comment panel.
        MomentActionListener listener = new MomentItemListener(getContext(), this, presenter);
        momentAdapter = new MomentAdapter(getContext(), listener, getChildFragmentManager());
        // After the adapter is set, pull loading is disabled until showEmptyState switches it to
        // PULL_FROM_END.
        listView.setAdapter(momentAdapter);
        ((PullToRefreshListView) listView.getPullRootView()).setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Stores the uid under intent_encrypted_uid. initViews falls back to this key when intent_uid
     * is absent.
     */
    public static BaseFragment newInstanceByEncryptedUid(String encryptedUid) {
        BaseFragment fragment = new FriendMomentCenterFragment();
        Bundle args = new Bundle();
        args.putString("intent_encrypted_uid", encryptedUid);
        fragment.setArguments(args);
        return fragment;
    }

    private void initCommentPanel(View view) {
        ImeFrameLayout imeLayout = (ImeFrameLayout) view.findViewById(R.id.ifl_root);
        // When the soft keyboard closes, the panel fades out but keeps its draft and target,
        // because hide gets false.
        imeLayout.setOnSoftKeyboardListener(new ImeFrameLayout.EmptySoftKeyboardListener() {
            @Override
            public void onKeyboardHidden(int widthMeasureSpec, int heightMeasureSpec) {
                commentPanel.hide(false);
            }
        });
        // This fragment is the click listener, so the panel's mask and post button are handled in
        // onClick.
        commentPanel = new CommentPanel(view, presenter, this);
    }

    private void initViews() {
        bindHeaderViews();
        bindHeader2Views();
    }

    private void bindHeaderViews() {
        View headerView = this.headerView;
        avatarView = (ImageView) headerView.findViewById(R.id.iv_avatar);
        // Avatar taps dim the image and go to onClick, which calls onAvatarClick.
        ViewUtil.enableTouchDim(avatarView);
        avatarView.setOnClickListener(this);

        nicknameView = (TextView) headerView.findViewById(R.id.tv_nickname);
        genderView = (ImageView) headerView.findViewById(R.id.iv_gender);
        staffInfoView = (TextView) headerView.findViewById(R.id.tv_staff_info);
        totalDistanceView = (TextView) headerView.findViewById(R.id.tv_total_distance);
        totalSpeedView = (TextView) headerView.findViewById(R.id.tv_total_average_speed);
        totalHourView = (TextView) headerView.findViewById(R.id.tv_total_hour);
        // The three totals share one typeface, applied in a single call.
        FontUtils.applyTypeface(totalDistanceView, totalSpeedView, totalHourView);
    }

    private void bindHeader2Views() {
        View headerView = this.header2View;
        runCountView = (TextView) headerView.findViewById(R.id.tv_total_run_count);
        medalCountView = (TextView) headerView.findViewById(R.id.tv_total_medal_count);
        sameFriendsPanel = headerView.findViewById(R.id.ll_same_friends_panel);
        sameFriendsView = (TextView) headerView.findViewById(R.id.tv_same_friends);
        // The grid draws rounded avatars from SameFriendsAdapter. The assignment inside
        // setDataSource also keeps the adapter for showPhotos.
        XGridView gridView = (XGridView) headerView.findViewById(R.id.xgv_simple_same_friends);
        gridView.setViewFactory(new RoundedAvatarFactory());
        gridView.setLayoutManager(new XGridView.GridLayoutManager(getContext(), 10));
        gridView.setDataSource(sameFriendsAdapter = new SameFriendsAdapter());

        // These four buttons and the add-friend button all reach onClick, which maps each id to
        // one presenter call.
        headerView.findViewById(R.id.btn_run_histories).setOnClickListener(this);
        headerView.findViewById(R.id.btn_medals).setOnClickListener(this);
        headerView.findViewById(R.id.btn_best_records).setOnClickListener(this);
        headerView.findViewById(R.id.btn_all_same_friends).setOnClickListener(this);

        friendshipPanel = headerView.findViewById(R.id.ll_friendship_panel);
        addFriendButton = (TextView) friendshipPanel.findViewById(R.id.btn_add_friend);
        addFriendButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend_moment_center;
    }

    /**
     * Returns true only when the comment panel was visible and a fade-out began. It returns false
     * when the panel is already hidden or already fading.
     */
    @Override
    protected boolean isBlockingOverride() {
        return commentPanel.hide(false);
    }

    /**
     * Paired with onRetry: onRetry shows the shared progress dialog and this call dismisses it.
     */
    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void clearEmotions() {
    }

    /**
     * Closes the hosting activity.
     */
    @Override
    public void showProgress() {
        getActivity().finish();
    }

    /**
     * The cast gives null a List type so the List-taking setData is chosen, emptying the moment
     * list.
     */
    @Override
    public void showRetry() {
        momentAdapter.setData((List<TimelineItem>) null);
    }

    /**
     * Opens a three-item action dialog. The tapped index picks the presenter call, and item 2
     * first asks for confirmation.
     */
    @Override
    public void showContent() {
        final String[] items = new String[]{"查看二维码", "设置备注", "删除好友"};
        DialogUtil.showActionDialog(getContext(), "好友操作", items, new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                if (index == 0) {
                    presenter.onResume(getContext());
                } else if (index == 1) {
                    presenter.onAttach(getContext());
                } else if (index == 2) {
                    confirmDeleteFriend();
                }
            }
        });
    }

    @Override
    public void showEmotions(List<MomentPhoto> photos) {
    }

    /**
     * Enables pulling from the end, so onPullUpToRefresh can load more pages.
     */
    @Override
    public void showEmptyState() {
        ((PullToRefreshListView) listView.getPullRootView()).setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    /**
     * Hides only the shared-friends panel and leaves the friendship panel as it is.
     */
    @Override
    public void showLoading() {
        sameFriendsPanel.setVisibility(View.GONE);
    }

    /**
     * Hides the friendship panel. Any of the three set*Status methods shows it again.
     */
    @Override
    public void hideLoading() {
        friendshipPanel.setVisibility(View.GONE);
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    /**
     * Backs the shared-friends grid with the list last given to showPhotos. items stays null until
     * that first call.
     */
    private class SameFriendsAdapter extends XGridView.GridDataSource {

        private List<SimpleUserInfoBean> items;

        @Override
        public int getCount() {
            // At most 10 cells are shown, and sizeOrZero turns a null list into 0. Example: 14
            // shared friends give 10 cells, while showPhotos still prints 14 in the label.
            return Math.min(FormatUtils.sizeOrZero(items), 10);
        }

        @Override
        public boolean isItemClickable(int position) {
            return true;
        }

        @Override
        public void onClick(View view, int position) {
            // Opens the tapped friend's profile by userId.
            ProfileActivity.start(getContext(), items.get(position).userId);
        }

        @Override
        public void bindView(View convertView, int position) {
            // The cast requires every grid cell view to be an ImageView.
            MyApplication.displayThumbnail(items.get(position).iconUrl, (ImageView) convertView);
        }
    }

    @Override
    public void showFriendCount(int count) {
        // Formats the count with the device's default locale.
        runCountView.setText(String.format(Locale.getDefault(), "%d 次", count));
    }

    @Override
    public void showLikeCount(int count) {
        medalCountView.setText(String.format(Locale.getDefault(), "%d 枚", count));
    }

    @Override
    public void showPhotos(List<SimpleUserInfoBean> photos) {
        // A null or empty list hides the panel. Otherwise the adapter receives the whole list and
        // the label shows the full count, not the capped cell count.
        int total = FormatUtils.sizeOrZero(photos);
        if (total > 0) {
            sameFriendsPanel.setVisibility(View.VISIBLE);
            sameFriendsAdapter.items = photos;
            sameFriendsAdapter.notifyDataSetChanged();
            sameFriendsView.setText(getString(R.string.same_friends_format, total));
        } else {
            sameFriendsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * setFavoriteStatus and setFollowStatus style the button alike, with Cm text on the goprofile
     * background. setLikeStatus uses white text on the add background. Each re-shows the
     * friendship panel and applies the text and clickability given by the presenter.
     */
    @Override
    public void setFavoriteStatus(String text, boolean clickable) {
        friendshipPanel.setVisibility(View.VISIBLE);
        TextView addButton = this.addFriendButton;
        addButton.setText(text);
        addButton.setClickable(clickable);
        addButton.setTextColor(getResources().getColor(R.color.Cm));
        addButton.setBackgroundResource(R.drawable.selector_friendship_goprofile);
    }

    @Override
    public void setLikeStatus(String text, boolean clickable) {
        friendshipPanel.setVisibility(View.VISIBLE);
        TextView addButton = this.addFriendButton;
        addButton.setText(text);
        addButton.setClickable(clickable);
        addButton.setTextColor(Color.WHITE);
        addButton.setBackgroundResource(R.drawable.selector_friendship_add);
    }

    @Override
    public void setFollowStatus(String text, boolean clickable) {
        friendshipPanel.setVisibility(View.VISIBLE);
        TextView addButton = this.addFriendButton;
        addButton.setText(text);
        addButton.setClickable(clickable);
        addButton.setTextColor(getResources().getColor(R.color.Cm));
        addButton.setBackgroundResource(R.drawable.selector_friendship_goprofile);
    }

    @Override
    protected void onStart2() {
        titleBar.setTitle(R.string.profile);
        titleBar.setLeftViewAsBack(new BackNavigationListener(getActivity()));
        // Any menu item click calls presenter.showLoading and is reported as handled.
        titleBar.setMenuAction(R.menu.menu_more, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.showLoading();
                return true;
            }
        });
        // Tapping the title bar scrolls the inner list back to the top.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView innerListView = ((PullToRefreshListView) listView.getPullRootView()).getRefreshableView();
                innerListView.smoothScrollToPosition(0);
            }
        });
        // mutate keeps this alpha change from reaching other users of the same background
        // drawable. The background and the title text (alpha 0) both start fully transparent.
        titleBar.getBackground().mutate().setAlpha(0);
        titleBar.setTitleTextColor(0x00FFFFFF);
        android.support.v4.view.ViewCompat.setElevation(titleBar, ViewUtil.dipToPxInt(getContext(), 5));
    }

    /**
     * Runs on every resume, not only the first.
     */
    @Override
    protected void onResume2() {
        presenter.showEmpty();
    }

    /**
     * Called through MomentItemListener.onComment and opens the comment panel for that moment.
     */
    @Override
    public void addMoment(TimelineItem timelineItem) {
        commentPanel.show2(timelineItem);
    }

    @Override
    public void showMoments(List<TimelineItem> items) {
        momentAdapter.setData(items);
    }

    @Override
    public void appendMoments(List<TimelineItem> items) {
        ((PullToRefreshListView) listView.getPullRootView()).onRefreshComplete();
        momentAdapter.appendList(items);
    }

    @Override
    public void showMoment(long uid, String nickname, String staffId, String thumbUrl, String largeUrl, int gender) {
        titleBar.setTitle(nickname);
        nicknameView.setText(nickname);
        staffInfoView.setText(staffId);
        MyApplication.displayThumbnail(thumbUrl, avatarView);
        // An invalid large URL falls back to the bundled header drawable, so the zoom image is
        // reset rather than left as it was.
        if (MyApplication.isImageUrlValid(largeUrl)) {
            MyApplication.displayDefault(largeUrl, zoomImage);
        } else {
            zoomImage.setImageResource(R.drawable.bg_moment_header);
        }
        // Only gender 1 gets level 1. Every other value, including 0 and unknown codes, gets level
        // 0.
        genderView.setImageLevel(gender == 1 ? 1 : 0);
    }

    @Override
    public void showOperationResult(String distance, String speed, String hour) {
        totalDistanceView.setText(distance);
        totalSpeedView.setText(speed);
        totalHourView.setText(hour);
    }

    /**
     * Single click router for the header, second header, friendship button and comment panel. Ids
     * not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_avatar) {
            onAvatarClick();
        } else if (id == R.id.btn_post_comment) {
            commentPanel.postComment();
        } else if (id == R.id.v_mask_layer) {
            commentPanel.hide(false);
        } else if (id == R.id.btn_run_histories) {
            presenter.onPause(getContext());
        } else if (id == R.id.btn_medals) {
            presenter.onStart(getContext());
        } else if (id == R.id.btn_best_records) {
            presenter.onCreate(getContext());
        } else if (id == R.id.btn_all_same_friends) {
            presenter.onStop(getContext());
        } else if (id == R.id.btn_add_friend) {
            presenter.onDestroy(getContext());
        }
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }
}
