/*
 * Draws a system text row that always shows the host's avatar and nickname given at construction,
 * with the bean's content as the text. Tapping the avatar opens the host's profile.
 */
package cn.evvinix.run.app.livingroom.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter.ViewHolder;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.ViewUtil;

public class SystemTextViewHolder extends ViewHolder<ChatMessage> {
  private ImageView avatarView;
  private TextView nameView;
  private TextView contentView;
  private final long ownerId;
  private final String nickname;
  private final String avatarUrl;

  public SystemTextViewHolder(ViewGroup parent, boolean isIncoming, long hostUserId, String hostNickname, String hostAvatarUrl) {
    super(parent.getContext(),
        ViewUtil.inflateLayout(parent,
            isIncoming
                ? R.layout.adapter_run_chat_msg_in_system_text
                : R.layout.adapter_run_chat_msg_out_system_text));
    this.ownerId = hostUserId;
    this.nickname = hostNickname;
    this.avatarUrl = hostAvatarUrl;
    final View itemView = this.itemView;
    avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
    nameView = (TextView) itemView.findViewById(R.id.tv_nickname);
    contentView = (TextView) itemView.findViewById(R.id.tv_text);
    avatarView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ProfileActivity.start(context, ownerId);
      }
    });
  }

  /**
   * The sender fields of the ChatMessage are not used, so the content text is the only thing that
   * changes from one system row to the next.
   */
  @Override public void bind(ChatMessage item, int position) {
    MyApplication.displayThumbnail(avatarUrl, avatarView);
    nameView.setText(nickname);
    LiveMessageBean bean = item.getData();
    contentView.setText(bean.content);
  }
}
