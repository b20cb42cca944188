/*
 * Shows one user's profile page. It is a pull-to-zoom list whose header shows the avatar,
 * nickname, gender icon, staff info and total distance, speed and hours, followed by that user's
 * moments. The uid given to newInstance travels in the fragment arguments to initViews. There it
 * builds MyMomentCenterPresenterImpl, wires the list, header and comment panel, and calls loadAll.
 * The presenter answers through the MomentPublishView callbacks, which fill the header and the
 * adapter. The inner list's pull mode is set to DISABLED.
 */
package cn.evvinix.run.app.moments.ui;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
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
import cn.evvinix.run.app.moments.adapter.MomentAdapter;
import cn.evvinix.run.app.moments.model.MomentPhoto;
import cn.evvinix.run.app.moments.presenter.MyMomentCenterPresenterImpl;
import cn.evvinix.run.app.moments.view.MomentPublishView;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.PullToZoomAndLoadMoreListViewEx;
import cn.evvinix.run.customviews.ScrollHeaderListener;
import cn.evvinix.run.customviews.TitleBar;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.ViewUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * Serves as the presenter's view and as the inner list's refresh listener.
 */
public class MyMomentCenterFragment extends BaseFragment implements MomentPublishView, PullToRefreshBase.OnRefreshListener2<ListView> {
    private MomentAdapter adapter;
    private MyMomentCenterPresenterImpl presenter;
    private PullToZoomAndLoadMoreListViewEx listView;
    private CommentPanel commentBar;
    private View headerView;
    private ImageView avatarView;
    private ImageView zoomView;
    private TextView nicknameView;
    private ImageView genderView;
    private TextView staffInfoView;
    private TextView distanceView;
    private TextView speedView;
    private TextView hourView;

    public static BaseFragment newInstance(long uid) {
        MyMomentCenterFragment fragment = new MyMomentCenterFragment();
        Bundle args = new Bundle();
        // Stored under "intent_uid" and read back in initViews; without arguments, Bundle.getLong
        // would give 0.
        args.putLong("intent_uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void addMoment(TimelineItem moment) {
        commentBar.show2(moment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_moment_center;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        long uid = getArguments().getLong("intent_uid");
        // Created here instead of at field initialisation because the uid comes from the
        // arguments. It must exist before initListView and initKeyboardListener, which both take
        // it.
        presenter = new MyMomentCenterPresenterImpl(this, uid);
        initListView(root);
        initHeaderViews();
        initKeyboardListener(root);
        // Loading starts only after every view is bound, so the callbacks can fill them.
        presenter.loadAll();
    }

    private void initKeyboardListener(View root) {
        ((ImeFrameLayout) root.findViewById(R.id.ifl_root)).setOnSoftKeyboardListener(new ImeFrameLayout.EmptySoftKeyboardListener() {
            @Override
            public void onKeyboardHidden(int currentLineTop, int keyboardHeight) {
                // Collapses the comment panel whenever the soft keyboard goes away.
                commentBar.hide(false);
            }
        });
        commentBar = new CommentPanel(root, presenter, this);
    }

    private void initHeaderViews() {
        View header = headerView;
        avatarView = (ImageView) header.findViewById(R.id.iv_avatar);
        // The avatar is clickable; onClick passes it to the presenter's showAvatar.
        ViewUtil.enableTouchDim(avatarView);
        avatarView.setOnClickListener(this);
        nicknameView = (TextView) header.findViewById(R.id.tv_nickname);
        genderView = (ImageView) header.findViewById(R.id.iv_gender);
        staffInfoView = (TextView) header.findViewById(R.id.tv_staff_info);

        distanceView = (TextView) header.findViewById(R.id.tv_total_distance);
        speedView = (TextView) header.findViewById(R.id.tv_total_average_speed);
        hourView = (TextView) header.findViewById(R.id.tv_total_hour);
        // The three stat views share the typeface from FontUtils.
        FontUtils.applyTypeface(distanceView, speedView, hourView);
    }

    private void initListView(View root) {
        // listView and ptrScrollView name the same container.
        PullToZoomAndLoadMoreListViewEx ptrScrollView = listView = (PullToZoomAndLoadMoreListViewEx) root.findViewById(R.id.lv_moments);
        zoomView = (ImageView) ptrScrollView.getZoomView();
        headerView = ptrScrollView.getHeaderView();

        // A width of -1 is MATCH_PARENT; the height comes from the moment_center_header1_height
        // dimension.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.moment_center_header1_height));
        ptrScrollView.setHeaderLayoutParams(layoutParams);

        ((PullToRefreshListView) ptrScrollView.getPullRootView()).setOnRefreshListener(this);

        ListView listView = (ListView) ((PullToRefreshListView) ptrScrollView.getPullRootView()).getRefreshableView();
        // Unlike the timeline screen, the scroll listener gets the zoom view instead of the header
        // view.
        ptrScrollView.setOnHeaderScrolledListener(new ScrollHeaderListener(listView, titleBar, zoomView));

        MomentItemListener listener = new MomentItemListener(getContext(), this, presenter);
        adapter = new MomentAdapter(getContext(), listener, getChildFragmentManager());
        // Once the adapter is set, the inner list's pull mode is switched to DISABLED.
        ptrScrollView.setAdapter(adapter);
        ((PullToRefreshListView) ptrScrollView.getPullRootView()).setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void showEmotions(List<MomentPhoto> photos) {

    }

    @Override
    public void showPublished(long uid, String nickname, String avatar, String zoomImg, int sex) {
        nicknameView.setText(nickname);
        MyApplication.displayThumbnail(avatar, avatarView);
        MyApplication.displayDefault(zoomImg, zoomView);

        // A valid URL is loaded into the zoom view; otherwise it shows the Cm colour resource.
        if (MyApplication.isImageUrlValid(zoomImg)) {
            MyApplication.displayDefault(zoomImg, zoomView);
        } else {
            zoomView.setImageResource(R.color.Cm);
        }

        // A sex of 1 selects image level 1; any other value, such as 0 or 2, selects level 0.
        genderView.setImageLevel(sex == 1 ? 1 : 0);
    }

    @Override
    public void showPublishing() {
        // Labels come from operation_my_profile. Index 0 opens the user's code, and any other
        // index opens profile settings.
        String[] actionNames = getResources().getStringArray(R.array.operation_my_profile);
        DialogUtil.showActionDialog(getContext(), "操作", actionNames, new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int which) {
                if (which == 0) {
                    presenter.openMyCode(getContext());
                } else {
                    presenter.openProfileSetting(getContext());
                }
            }
        });
    }

    @Override
    public void showPublishError(String distance, String speed, String hour) {
        // Writes the three given strings into the stat views as they are, with no formatting here.
        distanceView.setText(distance);
        speedView.setText(speed);
        hourView.setText(hour);
    }

    @Override
    public void showMoments(List<TimelineItem> list) {
        // Replaces the adapter's data.
        adapter.setData(list);
    }

    @Override
    public void appendMoments(List<TimelineItem> moreList) {
        adapter.appendMoments(moreList);
    }

    @Override
    protected void onStart2() {
        TitleBar titleBar = this.titleBar;
        // The left view acts as back navigation for the host activity.
        titleBar.setLeftViewAsBack(new BackNavigationListener(getActivity()));
        titleBar.setTitle(R.string.profile);
        titleBar.setMenuAction(R.menu.menu_more, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.refreshView();
                return true;
            }
        });
        // Tapping the title bar scrolls the inner list smoothly back to the top.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView listView = (ListView) ((PullToRefreshListView) MyMomentCenterFragment.this.listView.getPullRootView()).getRefreshableView();
                listView.smoothScrollToPosition(0);
            }
        });

        // mutate() gives this bar its own drawable state, so setting alpha to 0 does not change
        // other views that share the same background.
        titleBar.getBackground().mutate().setAlpha(0);
        titleBar.setTitleTextColor(0xffffff);
        ViewCompat.setElevation(this.titleBar, ViewUtil.dipToPxInt(getContext(), 5));
    }

    @Override
    protected void onResume2() {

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
    public void clearEmotions() {

    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id; the avatar case passes the clicked ImageView itself to the
        // presenter.
        switch (view.getId()) {
            case R.id.v_mask_layer:
                commentBar.hide(false);
                break;
            case R.id.btn_post_comment:
                commentBar.postComment();
                break;
            case R.id.iv_avatar:
                presenter.showAvatar(getActivity(), (ImageView) view);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecordStart() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRetry() {
        // Progress shown on retry is dismissed by refreshData.
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Asks the presenter for the next page, which arrives through appendMoments.
        presenter.loadMoreListData2();
    }
}
