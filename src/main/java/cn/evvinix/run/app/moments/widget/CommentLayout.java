/*
 * Shows a post's comments as a vertical stack of inflated rows, capped at three while collapsible,
 * with a trailing text view giving the total count when more exist. setComments stores the
 * comments in reverse order, then updateChildViews adds or removes rows to match the expected
 * count, and bindChildren fills row i from comment i. Each row caches its subviews as view tags
 * keyed by resource ids; createChildView sets these tags and bindChildren reads them, so the two
 * must agree. Row and delete-button clicks go through one CommentClickListener, which dispatches
 * by view id to the registered CommentInteractListener.
 */
package cn.evvinix.run.app.moments.widget;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.customviews.SpanTextView;
import cn.evvinix.run.customviews.TextClickSpan;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentLayout extends LinearLayout {
    /**
     * Own list, cleared and refilled by setComments, holding the caller's comments in reverse
     * order; index i feeds child row i.
     */
    private List<LiveMessageBean> comments;

    private CommentClickListener itemClickHandler;
    private ProfileClickListener avatarClickListener;

    /**
     * Null whenever no "more" view is attached; hasMoreView and addMoreView rely on that.
     */
    private TextView moreCommentsView;

    private boolean collapsible = true;
    private boolean deleteBtnAvailable = false;

    public interface CommentInteractListener {
        void onItemClick(LiveMessageBean comment);
        void onDeleteClick(LiveMessageBean comment);
    }

    public CommentLayout(Context context) {
        this(context, null);
    }

    public CommentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        setOrientation(VERTICAL);
        itemClickHandler = new CommentClickListener();
        comments = new ArrayList<>(0);
        avatarClickListener = new ProfileClickListener(getContext());
    }

    /**
     * Voice comments (type 2) show an icon and a seconds label, type 4 shows a fixed prefix and
     * the content in the theme red, and anything else shows the content, prefixed by "回复" and a
     * dark nickname span when it replies to a user.
     */
    private void bindCommentContent(LiveMessageBean bean, SpanTextView view) {
        if (bean.contentType == 2) { // voice
            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bg_comment_green_voice, 0, 0, 0);

            int duration;
            // Duration is in milliseconds and caps at 60 seconds; for example 2600 ms becomes
            // round(2.6) = 3 and is shown as 3".
            if (bean.duration > 60000) {
                duration = 60;
            } else {
                duration = Math.round(bean.duration / 1000.0f);
            }
            view.setText(String.format(Locale.getDefault(), "%d\"", duration));
        } else if (bean.contentType == 4) { // running status
            view.beginSpans();
            view.appendText("发布了跑步状态:");
            int color = getResources().getColor(R.color.red_theme);
            view.appendColoredText(bean.content, new ForegroundColorSpan(color));
            view.endSpans();
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            UserBaseInfoBean reply = bean.replyTargetUser;
            if (reply != null) {
                view.beginSpans();
                view.appendText("回复 ");
                view.appendSpan(new TextClickSpan(reply.nickname + ": ", null, null, 0xff222222, false, true));
                view.appendText(bean.content);
                view.endSpans();
            } else {
                view.beginSpans();
                view.appendText(bean.content);
                view.endSpans();
            }
        }
    }

    private void updateChildViews() {
        LogUtil2.debug("CommentLayout", "onDataChanged");

        int size = comments.size();
        // With 5 comments, the cap is 3 while collapsible and 5 otherwise; expected below is the
        // smaller of size and cap.
        int visibleCount = collapsible ? 3 : size;

        // The "more" view is a child too, so it is subtracted to count only comment rows.
        int hasMore = hasMoreView() ? 1 : 0;
        int curCount = getChildCount() - hasMore;

        int expected = Math.min(size, visibleCount);

        if (curCount < expected) {
            int to_add = expected - curCount;
            for (int i = 0; i < to_add; ++i) {
                addView(createChildView());
            }

            if (collapsible) {
                if (size > 3) {
                    addMoreView();
                }
            } else {
                ViewUtil.removeFromParent(moreCommentsView);
                moreCommentsView = null;
            }
        } else if (curCount > expected) {
            // Removes from the highest index down, so each removeViewAt hits a row that has not
            // shifted.
            for (int i = curCount - 1; i >= expected; --i) {
                removeViewAt(i);
            }

            // When collapsible, expected below the cap means fewer than three comments, so the
            // "more" view is no longer needed.
            if (hasMoreView() && expected < visibleCount) {
                removeView(moreCommentsView);
                moreCommentsView = null;
            }
        }

        bindChildren();
    }

    private void bindChildren() {
        // The row count is taken from the children, which updateChildViews has just matched to the
        // comment count.
        int visibleCount = collapsible ? Math.min(getChildCount(), 3) : getChildCount();

        Context context = getContext();
        List<LiveMessageBean> commentData = comments;

        // Compared with each sender id so the delete button shows only on the current user's own
        // comments.
        long myUserId = MyApplication.getSyncedAtUnused();

        for (int i = 0; i < visibleCount; ++i) {
            View child = getChildAt(i);
            LiveMessageBean bean = commentData.get(i);
            // The row's tag is the comment, which CommentClickListener reads back on click.
            child.setTag(bean);

            // Rows built while delete was unavailable have no R.id.btn_delete tag, so
            // setDeleteBtnAvailable is called before comments are set.
            if (deleteBtnAvailable) {
                View delBtn = (View) child.getTag(R.id.btn_delete);
                delBtn.setTag(bean);

                delBtn.setVisibility(myUserId == bean.senderUserid ? VISIBLE : GONE); // only mine
            }

            ImageView imgAvatar = (ImageView) child.getTag(R.id.iv_avatar);
            // The avatar's tag is the sender id rather than the comment.
            imgAvatar.setTag(bean.senderUserid);
            MyApplication.displayThumbnail(bean.senderIconUrl, imgAvatar);

            TextView tvNickname = (TextView) child.getTag(R.id.tv_nickname);
            tvNickname.setText(bean.senderNickname);

            CharSequence timestamp = TimeHelper.formatFriendlyTime(context, bean.postTime);
            TextView tvTimestamp = (TextView) child.getTag(R.id.tv_timestamp);
            tvTimestamp.setText(timestamp);

            SpanTextView tvWords = (SpanTextView) child.getTag(R.id.tv_words);
            bindCommentContent(bean, tvWords);
        }

        int size = comments.size();
        // With 7 comments, the "more" view is created if missing and shows the all_comments_count
        // string formatted with 7.
        if (collapsible && size > 3) {
            addMoreView();
            moreCommentsView.setText(getResources().getString(R.string.all_comments_count, size));
        }
    }

    private boolean hasMoreView() {
        return moreCommentsView != null;
    }

    private View createChildView() {
        View item = ViewUtil.inflateLayout(this, R.layout.adapter_moment_item_comment_subitem);
        // The row gets the item click handler only if a listener is already registered when the
        // row is created.
        if (itemClickHandler.listener != null) {
            item.setOnClickListener(itemClickHandler);
        }

        View avatarView = item.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(avatarClickListener);

        View deleteBtn = item.findViewById(R.id.btn_delete);
        // Without delete support the button is detached from the row, and no R.id.btn_delete tag
        // is stored.
        if (deleteBtnAvailable) {
            deleteBtn.setOnClickListener(itemClickHandler);
            item.setTag(R.id.btn_delete, deleteBtn);
        } else {
            ViewUtil.removeFromParent(deleteBtn);
        }

        // save tags for fast reference
        item.setTag(R.id.iv_avatar, avatarView);
        item.setTag(R.id.tv_nickname, item.findViewById(R.id.tv_nickname));
        item.setTag(R.id.tv_words, item.findViewById(R.id.tv_words));
        item.setTag(R.id.tv_timestamp, item.findViewById(R.id.tv_timestamp));

        return item;
    }

    /**
     * Creates the "more" view lazily, at 13sp with 10dp padding on every side except the bottom,
     * appended as the last child at that moment.
     */
    private void addMoreView() {
        if (moreCommentsView == null) {
            Context context = getContext();
            TextView textView = new TextView(context);
            textView.setTextColor(getResources().getColor(R.color.c_subscript));
            textView.setTextSize(13);
            int padding = DisplayUtils.dpToPx(context, 10);
            textView.setPadding(padding, padding, padding, 0);

            moreCommentsView = textView;
            addView(moreCommentsView);
        }
    }

    public void setCollapsible(boolean collapsible) {
        // Rebuilds only when the value actually changes.
        if (this.collapsible != collapsible) {
            this.collapsible = collapsible;
            updateChildViews();
        }
    }

    /**
     * Copies in reverse, so [a, b, c] is stored as [c, b, a]; null clears the list, and
     * updateChildViews then removes every row.
     */
    public void setComments(List<LiveMessageBean> comments) {
        this.comments.clear();
        if (comments != null) {
            int size = comments.size();
            for (int i = 0; i < size; i++) {
                this.comments.add(comments.get(size - i - 1));
            }
        }

        updateChildViews();
    }

    /**
     * Only read when rows are created or bound, so it takes effect on the next setComments.
     */
    public void setDeleteBtnAvailable(boolean available) {
        deleteBtnAvailable = available;
    }

    /**
     * Toggles clickability on every current child, the "more" view included.
     */
    public void setOnInteractListener(CommentInteractListener listener) {
        itemClickHandler.listener = listener;

        if (listener == null) {
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).setClickable(false);
            }
        } else {
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).setClickable(true);
            }
        }
    }

    /**
     * Row clicks arrive with id R.id.v_item and delete clicks with R.id.btn_delete; both read the
     * comment from the clicked view's tag.
     */
    private class CommentClickListener implements View.OnClickListener {
        CommentInteractListener listener;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_item:
                    listener.onItemClick((LiveMessageBean) v.getTag());
                    break;

                case R.id.btn_delete:
                    if (listener != null) {
                        listener.onDeleteClick((LiveMessageBean) v.getTag());
                    }
                    break;
            }
        }
    }
}
