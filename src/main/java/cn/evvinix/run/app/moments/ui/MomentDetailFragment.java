/*
 * Shows one moment with its likes and comments, plus an inline comment box that targets either the
 * moment or a single comment. onResume2 builds the presenter from the arguments, and the presenter
 * calls back through MomentCommentView. showMomentDetail builds the item view once and rebinds it
 * afterwards, and the comment and like callbacks update that same holder. Taps inside the item
 * arrive through MomentActionListener and CommentInteractListener, and the box's mask and post
 * button arrive in onClick.
 */
package cn.evvinix.run.app.moments.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.moments.adapter.MomentAdapter;
import cn.evvinix.run.app.moments.adapter.item.MomentActionListener;
import cn.evvinix.run.app.moments.adapter.item.MomentHolder;
import cn.evvinix.run.app.moments.presenter.MomentDetailPresenterImpl;
import cn.evvinix.run.app.moments.presenter.MomentsView;
import cn.evvinix.run.app.moments.view.MomentCommentView;
import cn.evvinix.run.app.moments.widget.CommentLayout;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.customviews.EmotionPlayer;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class MomentDetailFragment extends BaseFragment implements MomentActionListener,
        MomentCommentView, CommentLayout.CommentInteractListener {

    private EditText commentInput;
    private MomentsView presenter;
    private View commentPanelView;
    /**
     * The comment being replied to. It is set only by showReplyPanel with a non-null target and
     * cleared by hideCommentPanel(true).
     */
    private LiveMessageBean replyTarget;
    /**
     * Built by the first showMomentDetail. showComments, appendComments, showEmptyComments,
     * hideEmotions and showLikeStatus all need it to exist already.
     */
    private MomentHolder detailViewHolder;

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        ViewGroup commentPanel = (ViewGroup) view.findViewById(R.id.ll_comment_panel);
        TextView limitView = (TextView) commentPanel.findViewById(R.id.tv_limit);
        commentInput = (EditText) commentPanel.findViewById(R.id.et_comment);
        InputFilter emotionPlayer = new EmotionPlayer(limitView, AppConfig.screenHeight);
        // setFilters replaces any filters declared in the layout.
        commentInput.setFilters(new InputFilter[]{emotionPlayer});
        commentPanel.findViewById(R.id.v_mask_layer).setOnClickListener(this);
        commentPanel.findViewById(R.id.btn_post_comment).setOnClickListener(this);
        commentPanelView = commentPanel;

        ImeFrameLayout imeFrameLayout = (ImeFrameLayout) view.findViewById(R.id.ifl_root);
        imeFrameLayout.setOnSoftKeyboardListener(new ImeFrameLayout.EmptySoftKeyboardListener() {
            @Override
            public void onKeyboardHidden(int widthMeasureSpec, int heightMeasureSpec) {
                // When the keyboard closes, the panel fades out but keeps the draft and the reply
                // target.
                hideCommentPanel(false);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_moment_detail;
    }

    @Override
    public void showMomentDetail(TimelineItem item) {
        showDetail(item);
    }

    private void showDetail(TimelineItem item) {
        MomentHolder holder;
        // ScrollView allows only one direct child, so the item view is built and added once and
        // later calls only rebind it.
        if (detailViewHolder == null) {
            ScrollView headView = (ScrollView) getView().findViewById(R.id.sv_detail_panel);
            // A throwaway adapter holding just this item produces a holder of the same kind the
            // moment list uses.
            MomentAdapter adapter = new MomentAdapter(getContext(), this, getChildFragmentManager());
            adapter.appendItems(new TimelineItem[]{item});
            holder = (MomentHolder) adapter.createHolderForFirstItem(headView);
            View itemView = holder.itemView;
            // Drops the row's click listener and gives it a white background inside the detail
            // page.
            itemView.setOnClickListener(null);
            itemView.setBackgroundColor(Color.WHITE);
            headView.addView(itemView);
            // Comment taps and comment deletes inside the item come back to
            // onItemClick(LiveMessageBean) and onDeleteClick.
            holder.setInteractListener(this);
            detailViewHolder = holder;
        } else {
            holder = detailViewHolder;
        }
        holder.bindMoment(item, 0);
    }

    @Override
    public void showComments(List<LiveMessageBean> comments) {
        detailViewHolder.setLikesAndComments(comments);
    }

    @Override
    public void appendComments(List<LiveMessageBean> comments) {
        detailViewHolder.setComments(comments);
    }

    @Override
    public void onItemClick(List<LiveMessageBean> likes, LiveMessageBean clickedLike, int position) {
        // Position 5 calls showEmotionPicker. Any other position passes the tapped like to
        // showEmotion.
        if (position == 5) {
            presenter.showEmotionPicker(getContext());
        } else {
            presenter.showEmotion(getContext(), clickedLike);
        }
    }

    @Override
    public void showEmptyComments() {
        detailViewHolder.setComments(null);
    }

    @Override
    public void showCommentLoading() {
    }

    @Override
    public void hideCommentLoading() {
        // Closes the hosting activity.
        getActivity().finish();
    }

    @Override
    protected boolean isBlockingOverride() {
        // Returns true only when the panel was visible and its fade-out started.
        return hideCommentPanel(false);
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    protected void onStart2() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(getActivity()));
        titleBar.setTitle("动态详情");
        android.support.v4.view.ViewCompat.setElevation(titleBar, ViewUtil.dipToPxInt(getContext(), 5));
    }

    @Override
    protected void onResume2() {
        // A new presenter is built on every resume, from the full moment under intent_moment or
        // from the id under intent_moment_id. One of the two keys must be present on the first
        // resume, or presenter is still null when onLoadComplete is called.
        Bundle arguments = getArguments();
        if (arguments.containsKey("intent_moment")) {
            TimelineItem timelineItem = (TimelineItem) arguments.getSerializable("intent_moment");
            presenter = new MomentDetailPresenterImpl(this, timelineItem, 0);
        } else if (arguments.containsKey("intent_moment_id")) {
            long timelineId = arguments.getLong("intent_moment_id", -1);
            presenter = new MomentDetailPresenterImpl(this, null, timelineId);
        }
        presenter.onLoadComplete();
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    /**
     * There is no in-progress flag here, unlike CommentPanel.hide. Every call while the panel is
     * visible returns true and starts a new fade.
     */
    private boolean hideCommentPanel(boolean postDelayed) {
        View panelView = this.commentPanelView;
        boolean visible = panelView.getVisibility() == View.VISIBLE;
        if (visible) {
            KeyboardUtils.forceHideKeyboard(getContext());
            panelView.animate().alpha(0).setDuration(400).withEndAction(new Runnable() {
                @Override
                public void run() {
                    panelView.setVisibility(View.GONE);
                }
            }).start();
            // true is passed after a post and drops the sent text and the reply target.
            if (postDelayed) {
                commentInput.setText(null);
                replyTarget = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onComment(View v, TimelineItem item, int position) {
        showReplyPanel(null);
    }

    @Override
    public void hideEmotions() {
        detailViewHolder.setLikesAndComments(null);
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    /**
     * A non-null target clears the text, sets a reply hint with the sender's nickname and becomes
     * the reply target. A null target leaves the text, the hint and any earlier target unchanged.
     */
    private void showReplyPanel(LiveMessageBean replyTarget) {
        View panelView = this.commentPanelView;
        panelView.setVisibility(View.VISIBLE);
        panelView.animate().alpha(1f).setDuration(400).start();
        KeyboardUtils.focusAndShowKeyboard(commentInput, getActivity());

        if (replyTarget != null) {
            commentInput.setText(null);
            commentInput.setHint("回复 " + replyTarget.senderNickname + ": ");
            this.replyTarget = replyTarget;
        }
    }

    private void postComment() {
        String content = commentInput.getText().toString().trim();
        if (content.isEmpty()) {
            showToastMessage("评论信息不能空");
            KeyboardUtils.forceHideKeyboard(getContext());
        } else {
            // A reply sends the text with the target's user id, nickname and icon URL to
            // showShareDialog. Otherwise the text alone goes to showCommentDialog.
            if (replyTarget != null) {
                LiveMessageBean target1 = this.replyTarget;
                presenter.showShareDialog(getContext(), content, target1.senderUserid, target1.senderNickname, target1.senderIconUrl);
            } else {
                presenter.showCommentDialog(getContext(), content);
            }
            hideCommentPanel(true);
        }
    }

    @Override
    public void onDelete(View v, TimelineItem item, int position) {
        // Two-step delete: this one-entry menu, then a confirm dialog that calls
        // presenter.onLoadFailed.
        DialogUtil.showSingleItemDialog(getContext(), null, "删除", new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                if (index == 0) {
                    confirmDeleteMoment();
                }
            }
        });
    }

    private void confirmDeleteMoment() {
        DialogUtil.showSingleActionDialog(getContext(), "确定删除此条动态？", getString(R.string.ok), new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                presenter.onLoadFailed();
            }
        });
    }

    @Override
    public void onLike(View v, TimelineItem item, int position, boolean liked) {
        // liked true calls cancelLikeMoment, and false calls hideLoading.
        if (liked) {
            presenter.cancelLikeMoment();
        } else {
            presenter.hideLoading();
        }
    }

    @Override
    public boolean onContentClick(View v, TimelineItem item, int position) {
        // Returns true, where MomentItemListener returns false for the same callback.
        return true;
    }

    @Override
    public void onItemClick(LiveMessageBean clickedComment) {
        // Tapping a comment opens the panel as a reply to that comment.
        showReplyPanel(clickedComment);
    }

    @Override
    public void showLikeStatus(boolean anyLiked) {
        detailViewHolder.setLiked(anyLiked);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_mask_layer) {
            hideCommentPanel(false);
        } else if (id == R.id.btn_post_comment) {
            postComment();
        }
    }

    @Override
    public void onDeleteClick(LiveMessageBean comments) {
        // After confirmation the comment is passed to presenter.onEmotionSelected.
        DialogUtil.showSingleActionDialog(getContext(), "确定删除此条评论？", getString(R.string.ok), new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                presenter.onEmotionSelected(comments);
            }
        });
    }
}
