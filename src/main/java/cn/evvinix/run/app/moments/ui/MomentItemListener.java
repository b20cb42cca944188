/*
 * Routes row actions from the moment list to a presenter and a MomentListView. A comment tap asks
 * the view to open its input, and a delete passes a menu and a confirm dialog before
 * presenter.deleteItem runs. The like button switches between like and cancelLike. A tap in the
 * likes row opens either the full likes list or one sender's profile.
 */
package cn.evvinix.run.app.moments.ui;

import android.content.Context;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.moments.adapter.item.MomentActionListener;
import cn.evvinix.run.app.moments.presenter.BaseMomentPresenter;
import cn.evvinix.run.app.moments.view.MomentListView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.DialogUtil;

import java.util.List;

public class MomentItemListener implements MomentActionListener {
    private final Context context;
    private final BaseMomentPresenter presenter;
    private final MomentListView view;

    public MomentItemListener(Context context, MomentListView view, BaseMomentPresenter presenter) {
        this.context = context;
        this.view = view;
        this.presenter = presenter;
    }

    @Override
    public void onComment(View v, TimelineItem item, int position) {
        // The view decides how to open its comment input for this item. FriendMomentCenterFragment
        // shows its CommentPanel.
        view.addMoment(item);
    }

    @Override
    public void onDelete(View v, final TimelineItem item, int position) {
        // item is final for the anonymous listener. Only index 0 of the one-entry menu moves on to
        // confirmation.
        DialogUtil.showSingleItemDialog(context, null, "删除", new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                if (index == 0) {
                    confirmDelete(item);
                }
            }
        });
    }

    private void confirmDelete(final TimelineItem item) {
        DialogUtil.showSingleActionDialog(context, "确定删除此条动态？", context.getString(R.string.ok), new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int index) {
                presenter.deleteItem(item);
            }
        });
    }

    @Override
    public void onLike(View v, TimelineItem item, int position, boolean liked) {
        // liked true cancels the like for this item, and false adds one.
        if (liked) {
            presenter.cancelLike(item);
        } else {
            presenter.like(item);
        }
    }

    @Override
    public boolean onContentClick(View v, TimelineItem item, int position) {
        return false;
    }

    @Override
    public void onItemClick(List<LiveMessageBean> likes, LiveMessageBean clickedLike, int position) {
        // Position 5 passes the whole likes list to showAllEmotions. Other positions open the
        // clicked sender's profile.
        if (position == 5) {
            presenter.showAllEmotions(context, likes);
        } else {
            ProfileActivity.start(context, clickedLike.senderUserid);
        }
    }
}
