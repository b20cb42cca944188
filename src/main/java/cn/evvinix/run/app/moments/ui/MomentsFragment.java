/*
 * Runs the moments timeline screen. It is a pull-to-zoom list whose header holds the user's
 * avatar, nickname, a zoomable background and a grid of live runners, and a comment panel opens
 * over the list. Pulls, clicks, title bar actions and picture results are passed to
 * MomentPresenterImpl, which answers through the MomentActionView callbacks that fill the adapter,
 * the header and a new-message banner. One rotating animator on the header's loading icon is
 * shared by the resume load and pull-down refresh, and its listener shows the icon while it runs
 * and hides it on end or cancel. initViews must build the list before the header views, because
 * the header comes from the list, and the comment panel is created last.
 */
package cn.evvinix.run.app.moments.ui;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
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
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.adapter.MomentAdapter;
import cn.evvinix.run.app.moments.adapter.PhotoGridAdapter;
import cn.evvinix.run.app.moments.model.MomentPhoto;
import cn.evvinix.run.app.moments.presenter.MomentPresenter;
import cn.evvinix.run.app.moments.presenter.MomentPresenterImpl;
import cn.evvinix.run.app.moments.view.MomentActionView;
import cn.evvinix.run.customviews.DiscoverNewMsgLayout;
import cn.evvinix.run.customviews.FlowGridLayout;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.PullToZoomAndLoadMoreListViewEx;
import cn.evvinix.run.customviews.PullToZoomBase;
import cn.evvinix.run.customviews.ScrollHeaderListener;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.ViewUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * Serves as the presenter's view and as the refresh listener for both the zoom container and the
 * inner pull-to-refresh list.
 */
public class MomentsFragment extends BaseFragment implements MomentActionView, PullToZoomBase.OnRefreshListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private CommentPanel commentBar;
    private MomentAdapter adapter;
    /**
     * Built at field initialisation with this fragment as its view, so it already exists when
     * initViews hands it to the item listener and the comment panel.
     */
    private MomentPresenter presenter = new MomentPresenterImpl(this);
    private PullToZoomAndLoadMoreListViewEx listView;
    private View headerView;
    private ImageView avatarView;
    private ImageView zoomView;
    private TextView nicknameView;
    private DiscoverNewMsgLayout newMsgLayout;
    private View livingInfoLayout;
    private TextView livingCountView;
    private XGridView runnersGrid;
    /**
     * Path returned when a camera capture is started from the change-background dialog, read back
     * in onActivityResult for request code 101.
     */
    private String picturePath;
    /**
     * Created lazily by whichever of startLoadingAnimation or onPullDownToRefresh runs first. The
     * repeat count set by that first creator (3 or infinite) stays for every later start.
     */
    private ObjectAnimator loadingAnimator;
    private View loadingView;

    public static BaseFragment newInstance() {
        return new MomentsFragment();
    }

    @Override
    public void onPause2() {
        // Shows the dotted menu icon only when the host is MainActivity and the title bar exists;
        // onStop2 and refreshActions put back the plain icon.
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    @Override
    public void onStop2() {
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }

    }

    @Override
    protected boolean isBlockingOverride() {
        // Hides the comment panel and passes CommentPanel.hide's result back to BaseFragment as
        // the blocking answer.
        return commentBar.hide(false);
    }

    @Override
    protected void onResume2() {
        // Each resume spins the loader and reloads the list; showMoments cancels the spinner once
        // data arrives.
        startLoadingAnimation();
        presenter.initListData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling triggers onAnimationCancel, which sets the loading icon to GONE.
        if (loadingAnimator != null && loadingAnimator.isRunning()) {
            loadingAnimator.cancel();
        }
    }

    @Override
    public void addMoment(TimelineItem moment) {
        commentBar.show2(moment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_moment;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        // Order matters: initListView sets listView and headerView, and initHeaderViews reads
        // both.
        initListView(root);
        initHeaderViews();
        initKeyboardListener(root);
    }

    private void initKeyboardListener(View root) {
        ((ImeFrameLayout) root.findViewById(R.id.ifl_root)).setOnSoftKeyboardListener(new ImeFrameLayout.EmptySoftKeyboardListener() {
            @Override
            public void onKeyboardHidden(int currentLineTop, int keyboardHeight) {
                // Collapses the comment panel whenever the soft keyboard goes away.
                commentBar.hide(false);
            }
        });
        // This fragment is passed as the listener, and onClick sends btn_post_comment and
        // v_mask_layer clicks back to this panel.
        commentBar = new CommentPanel(root, presenter, this);
    }

    private void initHeaderViews() {
        zoomView = (ImageView) listView.getZoomView();
        // The zoom view is matched by reference in onClick, not by id, and opens the
        // change-background dialog.
        zoomView.setOnClickListener(this);

        View header = headerView;
        avatarView = (ImageView) header.findViewById(R.id.iv_avatar);
        nicknameView = (TextView) header.findViewById(R.id.tv_nickname);
        loadingView = header.findViewById(R.id.iv_loading);
        avatarView.setOnClickListener(this);

        View livingInfoLayout = header.findViewById(R.id.ll_living_info);
        livingInfoLayout.setOnClickListener(this);
        this.livingInfoLayout = livingInfoLayout;
        livingCountView = (TextView) livingInfoLayout.findViewById(R.id.tv_living_count);

        XGridView runnersGrid = (XGridView) livingInfoLayout.findViewById(R.id.pl_living_runners);
        runnersGrid.setViewFactory(new PhotoGridAdapter.GridImageFactory());
        runnersGrid.setLayoutManager(new FlowGridLayout(6, ViewUtil.dipToPxInt(getContext(), 3)));
        // showEmotions and clearEmotions cast the data source back to PhotoGridAdapter, so it must
        // stay that type.
        runnersGrid.setDataSource(new PhotoGridAdapter());
        this.runnersGrid = runnersGrid;
    }

    private void initListView(View root) {
        listView = (PullToZoomAndLoadMoreListViewEx) root.findViewById(R.id.lv_moments);
        PullToZoomAndLoadMoreListViewEx ptrScrollView = this.listView;
        headerView = ptrScrollView.getHeaderView();

        // A width of -1 is MATCH_PARENT; the height comes from the fake_header_height dimension.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.fake_header_height));
        ptrScrollView.setHeaderLayoutParams(layoutParams);

        // The inner ListView is reached through the PullToRefreshListView; its divider is removed
        // so rows draw without separators.
        ListView listView = (ListView) ((PullToRefreshListView) ptrScrollView.getPullRootView()).getRefreshableView();
        listView.setDivider(null);

        ((PullToRefreshListView) ptrScrollView.getPullRootView()).setOnRefreshListener(this);
        // The zoom container's refresh goes to onRefresh, which reuses the pull-down path with a
        // null argument.
        ptrScrollView.setOnRefreshListener(this);
        ptrScrollView.setOnHeaderScrolledListener(new ScrollHeaderListener(listView, titleBar, this.headerView));
        // Item actions from each row reach the same presenter through this listener.
        MomentItemListener momentItemListener = new MomentItemListener(getContext(), this, presenter);
        adapter = new MomentAdapter(getContext(), momentItemListener, getChildFragmentManager());
        ptrScrollView.setAdapter(adapter);
    }

    private void showNewMsgLayout(String imageUrl, int newCount) {
        DiscoverNewMsgLayout layout = this.newMsgLayout;
        // On first use the banner is inflated, its click opens the related messages, and it is
        // added as a list header.
        if (layout == null) {
            ListView listView = (ListView) ((PullToRefreshListView) this.listView.getPullRootView()).getRefreshableView();
            layout = (DiscoverNewMsgLayout) ViewUtil.inflateLayout(listView, R.layout.layout_moment_newmsg);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.openRelevantMessages(getContext());
                }
            });
            newMsgLayout = layout;
            listView.addHeaderView(layout);
        } else if (!layout.isAttached()) {
            ListView listView = (ListView) ((PullToRefreshListView) this.listView.getPullRootView()).getRefreshableView();
            listView.removeHeaderView(layout);
            listView.addHeaderView(layout);
        }

        // For example, a newCount of 3 fills newmsg_format with 3, and the image URL comes from
        // showActionResult's avatars argument.
        layout.setImage(imageUrl);
        layout.setText(getString(R.string.newmsg_format, newCount));
        layout.setVisibility(View.VISIBLE);
    }

    private void removeNewMsgLayout() {
        // Only the header is detached; the field keeps the instance, so a later showNewMsgLayout
        // re-adds the same view.
        if (newMsgLayout != null) {
            ((ListView) ((PullToRefreshListView) listView.getPullRootView()).getRefreshableView()).removeHeaderView(newMsgLayout);
        }
    }

    private void showChangeBackDialog() {
        DialogUtil.showAlertDialog(getContext(), R.array.change_back_pic, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 starts the camera and saves the target path for request 101. Item 1 opens
                // the gallery, whose result arrives as request 100.
                if (which == 0) {
                    picturePath = CameraPictureUtil.takePhotoFromFragment(MomentsFragment.this);
                } else if (which == 1) {
                    CameraPictureUtil.pickImageFromFragment(MomentsFragment.this);
                }
            }
        });
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void showEmotions(List<MomentPhoto> photos) {
        // A null or empty list hides the strip through clearEmotions.
        if (FormatUtils.isEmptyList(photos)) {
            clearEmotions();
        } else {
            livingInfoLayout.setVisibility(View.VISIBLE);
            ((PhotoGridAdapter) runnersGrid.getDataSource()).setPhotos(photos);
            // For example, four photos give living_count_format filled with 4.
            int count = FormatUtils.sizeOrZero(photos);
            livingCountView.setText(getString(R.string.living_count_format, count));
        }
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void clearEmotions() {
        // INVISIBLE rather than GONE keeps the strip's space in the header, so the header height
        // stays the same.
        livingInfoLayout.setVisibility(View.INVISIBLE);
        ((PhotoGridAdapter) runnersGrid.getDataSource()).setPhotos(null);
    }

    @Override
    public void showMoments(List<TimelineItem> list) {
        // Replaces the list, ends the pull-refresh state and cancels the spinner, which hides the
        // loading icon through its listener.
        adapter.setData(list);
        ((PullToRefreshListView) listView.getPullRootView()).onRefreshComplete();

        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
    }

    @Override
    public void appendMoments(List<TimelineItem> moreList) {
        // Unlike showMoments, appending ends the pull state but leaves the spinner alone.
        adapter.appendMoments(moreList);
        ((PullToRefreshListView) listView.getPullRootView()).onRefreshComplete();
    }

    @Override
    protected void onStart2() {
        titleBar.setTitle(R.string.drawer_list_item_friends);
        // The navigation click casts the host to MainActivity to open its drawer from the start
        // edge.
        titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.START);
            }
        });

        titleBar.setMenuAction(R.menu.menu_camera, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.postMoment(getContext());
                return true;
            }
        });

        // Tapping the title bar scrolls the inner list smoothly back to the top.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView listView = (ListView) ((PullToRefreshListView) MomentsFragment.this.listView.getPullRootView()).getRefreshableView();
                listView.smoothScrollToPosition(0);
            }
        });

        // mutate() gives this bar its own drawable state, so setting alpha to 0 does not change
        // other views that share the same background.
        titleBar.getBackground().mutate().setAlpha(0);
        titleBar.setTitleTextColor(0xffffff);
        ViewCompat.setElevation(titleBar, ViewUtil.dipToPxInt(getContext(), 5));
    }

    @Override
    public void onRetry() {
        // Progress shown on retry is dismissed by refreshData.
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void onRefresh() {
        // onPullDownToRefresh never reads its argument, so null is fine here.
        onPullDownToRefresh(null);
    }

    @Override
    public void showActionLoading() {
        ListView listView = (ListView) ((PullToRefreshListView) this.listView.getPullRootView()).getRefreshableView();
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void hideActionLoading() {
        ((MainActivity) getActivity()).setFriendsCount(0);
        // Clears the friends count on MainActivity and detaches the new-message banner.
        removeNewMsgLayout();
    }

    @Override
    public void showActionResult(String avatars, int newCount) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setFriendsCount(newCount);
        // The count is sent both to the host activity and to the in-list banner.
        showNewMsgLayout(avatars, newCount);
    }

    @Override
    public void showActionDialog(String nickname, String avatar, String background) {
        nicknameView.setText(nickname);
        MyApplication.displayDefault(avatar, avatarView);
        // The background is cached in memory and on disk and drawn with the plain bitmap displayer
        // at scale 1.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        MyApplication.displayScaled(background, zoomView, 1f, options);
    }

    @Override
    public void showActionSuccess() {
        // Both success and error clear the friends new flag on MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFriendsNewFlag(false);
        }
    }

    @Override
    public void showActionError() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFriendsNewFlag(false);
        }
    }

    @Override
    public void refreshActions() {
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    @Override
    public void onClick(View view) {
        // The zoom view is checked first by reference; every other click is routed by view id.
        if (view == zoomView) {
            showChangeBackDialog();
        } else {
            switch (view.getId()) {
                case R.id.iv_avatar:
                    onAvatarClick();
                    break;
                case R.id.ll_living_info:
                    presenter.openLivingList(getContext());
                    break;
                case R.id.btn_post_comment:
                    commentBar.postComment();
                    break;
                case R.id.v_mask_layer:
                    commentBar.hide(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored without feedback.
        if (resultCode == Activity.RESULT_OK) {
            String imagePath = null;
            switch (requestCode) {
                // Request 100 reads the gallery result and leaves the path null when data is
                // missing.
                case 100: {
                    // picture chosen from the gallery
                    if (data != null) {
                        imagePath = CameraPictureUtil.getImageFromGallery2(getActivity(), data);
                    }
                    break;
                }
                // Request 101 uses the path saved when the camera was started.
                case 101: {
                    // picture taken with the camera
                    imagePath = picturePath;
                    break;
                }
                // Request 103 takes the most recent path kept by CameraPictureUtil.
                case 103: {
                    imagePath = CameraPictureUtil.getLastImagePath();
                    break;
                }
                default:
                    break;
            }

            // A null or empty path, including from an unknown request code with RESULT_OK, shows a
            // failure toast instead of uploading.
            if (!TextUtils.isEmpty(imagePath)) {
                presenter.uploadTimelineBgImg(getContext(), imagePath);
            } else {
                showToast(R.string.toast_operation_fail_try_again);
            }
        }
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<ListView> pullToRefreshBase) {
        if (loadingAnimator == null) {
            // A rotation to 3600 degrees is ten turns over 5000 ms, and the pull-down version
            // repeats without end until cancelled.
            loadingAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 3600f);
            loadingAnimator.setDuration(5000);
            loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            loadingAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        // While the animator runs, a further pull neither restarts it nor asks for new data again.
        // This also holds while the resume spinner is still running.
        if (!loadingAnimator.isRunning()) {
            loadingAnimator.start();
            presenter.loadNewListData2();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Pull-up asks the presenter for the next page, which arrives through appendMoments.
        presenter.loadMoreListData2();
    }

    @Override
    public void onRecordStart() {
        // Redraws every row from the adapter's current data.
        adapter.notifyDataSetChanged();
    }

    public void onAvatarClick() {
        presenter.openMomentCenter(getContext());
    }

    public void startLoadingAnimation() {
        if (loadingAnimator == null) {
            loadingAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 3600f);
            loadingAnimator.setDuration(5000);
            // A repeat count of 3 means four runs of 5000 ms, up to 20 seconds, unless showMoments
            // cancels it first.
            loadingAnimator.setRepeatCount(3);
            loadingAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        loadingAnimator.start();
    }
}
