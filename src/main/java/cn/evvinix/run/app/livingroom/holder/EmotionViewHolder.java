/*
 * Draws one emotion-group row: the sender's avatar, the message text in the nickname view, and a
 * panel holding one child view per emotion type with its icon and an "x count" label. Child views
 * are reused between binds: renderEmotions inflates new children only when the row has more
 * emotion types than the panel has children, and otherwise hides the extra ones. Taps on the panel
 * or nickname go to MessageClickListener, and a tap on the avatar opens the sender's profile.
 */
package cn.evvinix.run.app.livingroom.holder;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter.ViewHolder;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.livingroom.adapter.ChatAdapter;
import cn.evvinix.run.app.livingroom.emotion.EmotionResources;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.utils.ViewUtil;

import java.util.Locale;

public class EmotionViewHolder extends ViewHolder<ChatMessage> implements View.OnClickListener {
  private final boolean isIncoming;
  private ImageView avatarView;
  private TextView nicknameView;
  private LinearLayout emotionsPanel;
  private ChatMessage message;
  private ChatAdapter.MessageClickListener listener;

  public EmotionViewHolder(ViewGroup parent, boolean isIncoming, ChatAdapter.MessageClickListener listener) {
    super(parent.getContext(),
        ViewUtil.inflateLayout(parent,
            isIncoming
                ? R.layout.adapter_run_chat_msg_in_emotion
                : R.layout.adapter_run_chat_msg_out_emotion));
    this.isIncoming = isIncoming;
    this.listener = listener;
    final View itemView = this.itemView;
    avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
    nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
    emotionsPanel = (LinearLayout) itemView.findViewById(R.id.ll_emotions_panel);
    emotionsPanel.setOnClickListener(this);
    nicknameView.setOnClickListener(this);
    avatarView.setOnClickListener(this);
  }

  /**
   * Example: with 3 children and 5 emotion types, the 3 are shown and 2 are added; with 5 children
   * and 2 types, children 2 to 4 are hidden. After that, the first emotionTypesCount children are
   * rebound by index.
   */
  @SuppressLint("InflateParams") private void renderEmotions(ChatMessage bean) {
    final int childCount = emotionsPanel.getChildCount();
    final int emotionTypesCount = bean.getEmotionTypeCount();
    final int newCount = emotionTypesCount - childCount;
    if (newCount >= 0) {
      for (int i = 0; i < childCount; i++) {
        emotionsPanel.getChildAt(i).setVisibility(View.VISIBLE);
      }
      for (int i = 0; i < newCount; i++) {
        final EmotionItemHolder holder = new EmotionItemHolder(emotionsPanel);
        // The tag holds the item holder so the binding loop can get it back from the child view.
        holder.rootView.setTag(holder);
        emotionsPanel.addView(holder.rootView);
      }
    } else {
      for (int i = emotionTypesCount; i < childCount; i++) {
        emotionsPanel.getChildAt(i).setVisibility(View.GONE);
      }
    }
    for (int i = 0; i < emotionTypesCount; i++) {
      EmotionItemHolder holder = (EmotionItemHolder) emotionsPanel.getChildAt(i).getTag();
      holder.bindEmotion(bean, i);
    }
  }

  @Override public void bind(ChatMessage bean, int position) {
    message = bean;

    if (bean.getEmotionTypeCount() > 0) {
      renderEmotions(bean);
    }
    // 头像
    MyApplication.displayThumbnail(bean.sender, avatarView);
    // 昵称
    nicknameView.setText(bean.text);
  }

  @Override public void onClick(View v) {
    if (v == nicknameView || v == emotionsPanel) {
      listener.onMessageClick(message);
    } else if (v == avatarView) {
      // Only a positive messageId opens a profile, so rows with -1 or 0 ignore avatar taps.
      if (message.messageId > 0L) {
        ProfileActivity.start(context, message.messageId);
      }
    }
  }

  /**
   * Wraps one inflated emotion child: its icon and its count label.
   */
  private class EmotionItemHolder {

    private final ImageView iconView;
    private final TextView countView;
    private final View rootView;

    EmotionItemHolder(ViewGroup parent) {
      View view = ViewUtil.inflateLayout(parent, R.layout.adapter_runner_emotion_v2);
      this.iconView = (ImageView) view.findViewById(R.id.iv_emotion_icon);
      this.countView = (TextView) view.findViewById(R.id.tv_emotion_count);
      this.rootView = view;
    }

    /**
     * isPendingStatus chooses between the runner and watcher image sets. The label reads like "x
     * 3", in dark text on the incoming layout and white on the outgoing one.
     */
    private void bindEmotion(ChatMessage bean, int position) {
      if (bean.isPendingStatus()) {
        // 跑者表情
        EmotionResources.setRunnerEmotionImage(iconView, bean.getEmotionId(position));
      } else {
        // 观众表情
        EmotionResources.setWatcherEmotionImage(iconView, bean.getEmotionId(position));
      }
      countView.setText(String.format(Locale.getDefault(), "x %d", bean.getEmotionCountByGroupIndex(position)));
      countView.setTextColor(isIncoming ? 0xFF373D49 : 0xFFFFFFFF);
    }
  }
}
