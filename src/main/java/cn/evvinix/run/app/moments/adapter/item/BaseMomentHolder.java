/*
 * Base for rows that share an author header. It inflates a common frame with avatar, nickname and
 * timestamp, fills the frame's stub with the subclass layout, and passes that content view to
 * bindViews. bind fills the header from the item, then calls bindMoment for the subclass content.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.discover.listener.ProfileClickListener;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

public abstract class BaseMomentHolder extends BaseListAdapter.ViewHolder<TimelineItem> {

    protected TextView nicknameView;
    protected TextView timestampView;
    protected ImageView avatarView;

    BaseMomentHolder(Context context, ViewGroup parent, int contentLayoutId) {
        super(context, ViewUtil.inflateLayout(parent, R.layout.adapter_moment_base));

        View view = itemView;
        nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
        timestampView = (TextView) view.findViewById(R.id.tv_timestamp);

        avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
        ViewUtil.enableTouchDim(avatarView);
        avatarView.setOnClickListener(new ProfileClickListener(context));

        ViewStub stub = (ViewStub) view.findViewById(R.id.vs_content);

        stub.setLayoutResource(contentLayoutId);
        View subView = stub.inflate();
        // This runs inside the superclass constructor, before subclass field initializers. Any
        // subclass field assigned in bindViews must have no initializer, or it is reset once this
        // constructor returns.
        bindViews(subView);
    }

    abstract void bindViews(View contentView);

    /**
     * Does nothing here. MomentHolder overrides it to keep the listener.
     */
    public void setActionListener(MomentActionListener listener) {
    }

    @Override
    public void bind(TimelineItem data, int position) {
        long uid = data.authUserid;

        MyApplication.displayWithDefaults(data.authIconUrl, avatarView);
        nicknameView.setText(ContactUtil.getRemarkOrName(uid, data.authNickname));
        timestampView.setText(TimeHelper.formatFriendlyTime(itemView.getContext(), data.postTime));
        // The avatar's tag carries the author uid as a Long, for the profile listener set in the
        // constructor.
        avatarView.setTag(Long.valueOf(uid));

        // Subclasses fill their own content only after the header is bound.
        bindMoment(data, position);
    }

    abstract void bindMoment(TimelineItem data, int position);
}
