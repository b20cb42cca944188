/*
 * Shows a group of friendship items as a three-column grid. Each cell pairs the author's avatar
 * with the accepted user's avatar. Each holder owns one XGridView with its own view factory and
 * data source. bind swaps in the group's beans and refreshes the grid. Both avatars in every cell
 * share one profile click listener and carry their user id as a tag.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.app.discover.model.TimelineGroup;
import cn.evvinix.run.customviews.GridColumnLayout;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class FriendshipHolder extends BaseListAdapter.ViewHolder<TimelineItem> {

    private final XGridView photoGrid;
    private ProfileClickListener friendshipActionListener;

    private FriendshipHolder(Context context, ViewGroup parent) {
        super(context, ViewUtil.inflateLayout(parent, R.layout.adapter_moment_friendship));
        photoGrid = (XGridView) itemView.findViewById(R.id.pl_friendship);
        photoGrid.setViewFactory(new FriendshipItemFactory());
        // The column count of 3 must match the modulo in FriendshipDataSource.bindView, which
        // aligns cells by column.
        photoGrid.setLayoutManager(new GridColumnLayout(parent.getContext(), 3));

        photoGrid.setDataSource(new FriendshipDataSource());
        // The cast requires the parent's context to be a BaseActivity. The context argument is not
        // used for this.
        friendshipActionListener = new ProfileClickListener((BaseActivity) parent.getContext());
    }

    @Override
    public void bind(TimelineItem data, int position) {
        FriendshipDataSource gridAdapter = (FriendshipDataSource) photoGrid.getDataSource();
        // The cast requires the bound item to be a TimelineGroup. Its beans list replaces the
        // previous entries rather than being copied.
        gridAdapter.entries = ((TimelineGroup) data).beans;
        gridAdapter.notifyDataSetChanged();
    }

    public static class FriendshipHolderFactory implements ViewHolderFactory {

        @Override
        public BaseListAdapter.ViewHolder createHolder(int type, ViewGroup parent, Context context) {
            return new FriendshipHolder(context, parent);
        }
    }

    private class FriendshipItemFactory implements XGridView.ViewFactory {

        @Override
        public View createView(Context context) {
            View item = ViewUtil.inflateLayout(photoGrid, R.layout.adapter_moment_friendship_subitem);
            View from = item.findViewById(R.id.iv_avatar_author);
            View to = item.findViewById(R.id.iv_avatar_acceptor);
            from.setOnClickListener(friendshipActionListener);
            to.setOnClickListener(friendshipActionListener);

            ViewUtil.enableTouchDim((ImageView) from);
            ViewUtil.enableTouchDim((ImageView) to);

            // Storing the two avatar views as keyed tags lets bindView reach them without
            // searching the cell again.
            item.setTag(R.id.iv_avatar_author, from);
            item.setTag(R.id.iv_avatar_acceptor, to);
            return item;
        }
    }

    private class FriendshipDataSource extends XGridView.GridDataSource {
        List<TimelineItem> entries;

        @Override
        public int getCount() {
            // A null list gives zero cells.
            return FormatUtils.sizeOrDefault(entries, 0);
        }

        @Override
        public void bindView(View view, int position) {
            ImageView author = (ImageView) view.getTag(R.id.iv_avatar_author);
            ImageView acceptor = (ImageView) view.getTag(R.id.iv_avatar_acceptor);

            TimelineItem item = entries.get(position);
            MyApplication.displayThumbnail(item.authIconUrl, author);
            // Each entry must carry a data1 bean for the acceptor's icon and id.
            MyApplication.displayThumbnail(item.data1.acceptedIconUrl, acceptor);
            // These Long tags are the user ids the shared profile listener works with.
            author.setTag(Long.valueOf(item.authUserid));
            acceptor.setTag(Long.valueOf(item.data1.acceptedUserid));

            // Example: position 4 is column 1 and is centred, while position 5 is column 2 and is
            // pushed to the end, so the outer columns meet the grid edges.
            int col = position % 3;
            LinearLayout layout = (LinearLayout) view;
            if (col == 0) {
                layout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else if (col == 2) {
                layout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                layout.setGravity(Gravity.CENTER);
            }
        }
    }
}
