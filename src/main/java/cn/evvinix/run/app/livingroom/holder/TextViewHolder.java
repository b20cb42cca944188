/*
 * Draws a plain text row: the sender's avatar and nickname, plus the content built through
 * SpanTextView. When the bean names a reply target, the text reads "回复 name: content", with the
 * target's remark or name in a colour chosen for the bubble side. Taps on the name or content go
 * to MessageClickListener, and a tap on the avatar opens the sender's profile.
 */
package cn.evvinix.run.app.livingroom.holder;

import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter.ViewHolder;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.livingroom.adapter.ChatAdapter;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.customviews.SpanTextView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.ViewUtil;

public class TextViewHolder extends ViewHolder<ChatMessage> implements View.OnClickListener {
  private ImageView avatarView;
  private TextView nameView;
  private SpanTextView contentView;
  private boolean isIncoming;
  private ChatMessage message;
  private ChatAdapter.MessageClickListener listener;

  public TextViewHolder(ViewGroup parent, boolean isIncoming, ChatAdapter.MessageClickListener listener) {
    super(parent.getContext(),
        ViewUtil.inflateLayout(parent, isIncoming
                ? R.layout.adapter_run_chat_msg_in_text
                : R.layout.adapter_run_chat_msg_out_text));
    this.isIncoming = isIncoming;
    this.listener = listener;
    final View itemView = this.itemView;
    avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
    nameView = (TextView) itemView.findViewById(R.id.tv_nickname);
    contentView = (SpanTextView) itemView.findViewById(R.id.tv_text);
    nameView.setOnClickListener(this);
    contentView.setOnClickListener(this);
    avatarView.setOnClickListener(this);
  }

  @Override public void bind(ChatMessage item, int position) {
    this.message = item;
    MyApplication.displayThumbnail(item.sender, avatarView);
    LiveMessageBean bean = item.getData();
    nameView.setText(bean.senderNickname);
    // Only the reply target's name gets the colour span: dark 0xFF212121 on the incoming layout
    // and light 0xFFE3E3E3 on the outgoing one.
    if (bean.replyTargetUser != null) {
      String name = ContactUtil.getRemarkOrNameOfUser(bean.replyTargetUser);
      final ForegroundColorSpan mColorSpan =
          new ForegroundColorSpan(isIncoming ? 0xFF212121 : 0xFFE3E3E3);
      // The text is built again from begin on every bind, because a recycled view may just have
      // shown another message.
      contentView.begin()
          .append("回复 ")
          .append(name, mColorSpan)
          .append(": " + bean.content)
          .commit();
    } else {
      contentView.begin()
          .append(bean.content)
          .commit();
    }
  }

  @Override public void onClick(View v) {
    if (v == nameView || v == contentView) {
      listener.onMessageClick(message);
    } else if (v == avatarView) {
      // Rows whose messageId is zero or negative do not open a profile.
      if (message.messageId > 0) {
        ProfileActivity.start(context, message.messageId);
      }
    }
  }
}
