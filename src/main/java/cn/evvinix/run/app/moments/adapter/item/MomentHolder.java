/*
 * Base for moment rows that have an action bar with delete, like and comment buttons and a panel
 * listing likes and comments. bindMoment keeps the item and position, lets the subclass fill its
 * content through bindContent, and lays out the panel from the item's emotions and comments.
 * setLikesAndComments and setComments later refresh one list while taking the other from the bound
 * item. Clicks on the row and its buttons go to the MomentActionListener, and a row click opens
 * the moment itself unless the listener consumes it. setInteractListener switches the row to
 * non-collapsible comments and an empty-state prompt.
 */
package cn.evvinix.run.app.moments.adapter.item;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.ui.MomentDetailActivity;
import cn.evvinix.run.app.moments.widget.CommentLayout;
import cn.evvinix.run.app.moments.widget.LikeLayout;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public abstract class MomentHolder extends BaseMomentHolder implements View.OnClickListener {

    private RelativeLayout interactPanel;
    private LikeLayout likeLayout;
    private CommentLayout commentLayout;
    private View divider;
    private TextView expectView;

    /**
     * Set only by setInteractListener and never cleared. While true, the panel stays visible with
     * a prompt when there are no likes or comments.
     */
    private boolean interactEnabled;
    /**
     * Clicks and like-item taps call this without a null check, so setActionListener must run
     * before the row is used. MomentAdapter does this when it creates the holder.
     */
    private MomentActionListener actionListener;

    protected int position;
    protected TimelineItem moment;
    View deleteBtn;
    View likeBtn;
    View commentBtn;

    MomentHolder(Context context, ViewGroup parent, int contentLayoutId) {
        super(context, parent, contentLayoutId);
        itemView.setOnClickListener(this);
    }

    private void openMoment(Context context, TimelineItem item) {
        if (item == null) {
            return;
        }

        // Types 1, 6, 8 and 10 open the detail screen and type 7 goes to a live session. Any other
        // type does nothing.
        switch (item.timelineType) {
            case 1:
            case 6:
            case 8:
            case 10:
                MomentDetailActivity.startWithMoment(context, item);
                break;
            case 7: {
                TimeLineStartActivityBean data = item.data7;
                // A null live bean opens nothing, but the analytics event below is still reported.
                // When the author is the current user, liveID is compared with equals, so it must
                // be non-null.
                if (data != null) {
                    // 本人的直播且状态为 1 或 3 时返回主界面，否则进入直播间
                    if (item.authUserid == MyApplication.getSyncedAtUnused()
                            && data.liveID.equals(MyApplication.getLivingId())
                            && (data.state == 1 || data.state == 3)) {
                        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_HOME));
                    } else {
                        LivingRoomActivity.start(context, data.liveID);
                    }
                }
                AnalyticsReporter.reportOp311();
                break;
            }
        }
    }

    private void updateInteractPanel(List<LiveMessageBean> likes, List<LiveMessageBean> comments) {
        boolean noLikes = FormatUtils.isEmptyList(likes);
        boolean noComments = FormatUtils.isEmptyList(comments);

        // Example: two likes and no comments take the third branch and show only the like list.
        // The divider appears only when both lists are present.
        if (noLikes && noComments) {
            interactPanel.setVisibility(View.GONE);
        } else if (noLikes) {
            interactPanel.setVisibility(View.VISIBLE);
            likeLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
        } else if (noComments) {
            interactPanel.setVisibility(View.VISIBLE);
            likeLayout.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            interactPanel.setVisibility(View.VISIBLE);
            likeLayout.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        // Live-session rows (type 7) put the like layout in its emotion-first mode.
        boolean emotionFirst = moment != null && moment.timelineType == 7;
        likeLayout.setLikeData(emotionFirst, likes);
        commentLayout.setComments(comments);

        // In interact mode an empty panel stays visible and holds only the prompt, instead of
        // disappearing.
        if (interactEnabled) {
            if (noLikes && noComments) {
                interactPanel.setVisibility(View.VISIBLE);
                likeLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);

                showExpectPrompt();
                expectView.setVisibility(View.VISIBLE);
            } else if (expectView != null) {
                expectView.setVisibility(View.GONE);
            }
        } else if (expectView != null) {
            // Outside interact mode, a prompt left from earlier is taken out of the panel.
            ViewUtil.removeFromParent(expectView);
        }
    }

    private void showExpectPrompt() {
        // The prompt is built once and reused. It is placed under the divider, and the 20 dp gap
        // gives it 40 dp margins above and below.
        if (expectView == null) {
            int gap = ViewUtil.dipToPxInt(context, 20);
            Resources resources = context.getResources();

            TextView promptView = new TextView(context);
            promptView.setGravity(Gravity.CENTER);
            promptView.setTextSize(14);
            promptView.setTextColor(0xff777777);
            promptView.setText(R.string.expect_for_encourage);
            promptView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.drawable.img_trumpet_gray),
                    null,
                    null);
            promptView.setCompoundDrawablePadding(gap);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.v_hor_line);
            params.topMargin = gap * 2;
            params.bottomMargin = gap * 2;
            interactPanel.addView(promptView, params);
            expectView = promptView;
        }
    }

    public void hideParent() {
        // Hides the delete button's parent view rather than the button alone.
        View actionBar = (View) deleteBtn.getParent();
        actionBar.setVisibility(View.GONE);
    }

    @Override
    void bindViews(View contentView) {
        deleteBtn = contentView.findViewById(R.id.btn_delete);
        likeBtn = contentView.findViewById(R.id.btn_like);
        commentBtn = contentView.findViewById(R.id.btn_comment);
        deleteBtn.setOnClickListener(this);
        likeBtn.setOnClickListener(this);
        commentBtn.setOnClickListener(this);

        View interactive = contentView.findViewById(R.id.rl_interact_panel);
        interactPanel = (RelativeLayout) interactive;
        divider = interactive.findViewById(R.id.v_hor_line);
        likeLayout = (LikeLayout) interactive.findViewById(R.id.ll_like_panel);
        commentLayout = (CommentLayout) interactive.findViewById(R.id.cl_comment_panel);

        likeLayout.setOnItemClickListener(new LikeLayout.OnLikeItemClickListener() {
            @Override
            public void onItemClick(List<LiveMessageBean> likes, LiveMessageBean like, int position) {
                // Taps on a single like are passed unchanged to the row's action listener.
                actionListener.onItemClick(likes, like, position);
            }
        });
    }

    @Override
    public void setActionListener(MomentActionListener listener) {
        actionListener = listener;
    }

    public void setInteractListener(CommentLayout.CommentInteractListener listener) {
        interactEnabled = true;
        // Removes the item's divider view and makes comments fully shown and deletable, reporting
        // to the given listener.
        ViewUtil.removeViewById(itemView, R.id.v_divider);
        commentLayout.setCollapsible(false);
        commentLayout.setDeleteBtnAvailable(true);
        commentLayout.setOnInteractListener(listener);
    }

    protected abstract void bindContent(TimelineItem moment);

    public void setLikesAndComments(List<LiveMessageBean> likes) {
        // Keeps the bound item's comments. Before any bind, the comment list is null.
        List<LiveMessageBean> original = moment == null ? null : moment.comments;
        updateInteractPanel(likes, original);
    }

    /**
     * Image level 1 draws the liked icon and level 0 the unliked one. onClick reads this level
     * back.
     */
    public void setLiked(boolean now) {
        ((ImageView) likeBtn).setImageLevel(now ? 1 : 0);
    }

    public void hideInteractPanel() {
        interactPanel.setVisibility(View.GONE);
    }

    void updateLikeState(TimelineItem moment) {
        long syncedId = MyApplication.getSyncedAtUnused();
        boolean showLiked = false;
        List<LiveMessageBean> emotions = moment.emotions;
        // Example: if the current user's id is the third sender, the loop stops there and sets
        // level 1. A null list leaves the level at 0.
        for (int i = 0, size = FormatUtils.sizeOrZero(emotions); i < size; i++) {
            if (emotions.get(i).senderUserid == syncedId) {
                showLiked = true;
                break;
            }
        }

        ((ImageView) likeBtn).setImageLevel(showLiked ? 1 : 0);
    }

    @Override
    public void bindMoment(TimelineItem data, int position) {
        // Stores the item and position before bindContent, so subclasses and click handlers see
        // the current row.
        moment = data;
        this.position = position;
        bindContent(data);
        updateInteractPanel(data.emotions, data.comments);
    }

    public void setComments(List<LiveMessageBean> comments) {
        List<LiveMessageBean> original = moment == null ? null : moment.emotions;
        updateInteractPanel(original, comments);
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            // A true return from onContentClick consumes the click and skips opening the moment.
            if (!actionListener.onContentClick(v, moment, position)) {
                openMoment(context, moment);
            }
            return;
        }

        switch (v.getId()) {
            case R.id.btn_like:
                ImageView iv = (ImageView) v;
                // Reports the state before the tap: onLike receives true when the row was already
                // liked.
                boolean liked = iv.getDrawable().getLevel() == 1;
                actionListener.onLike(v, moment, position, liked);
                break;
            case R.id.btn_comment:
                actionListener.onComment(v, moment, position);
                break;
            case R.id.btn_delete:
                actionListener.onDelete(v, moment, position);
                break;
        }
    }
}
