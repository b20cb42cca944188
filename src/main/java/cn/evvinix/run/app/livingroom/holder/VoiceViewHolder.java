/*
 * Draws a voice row and hands playback to a VoicePlaybackListener, which in this code is
 * ChatAdapter. bind sets the bubble width from the clip length and starts or resets the playing
 * animation according to isPlaying. A tap on the bubble toggles playback, a long press reports the
 * message to MessageClickListener, and a tap on the avatar opens the sender's profile.
 */
package cn.evvinix.run.app.livingroom.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter.ViewHolder;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.living.ui.VoicePlayingAniView;
import cn.evvinix.run.app.livingroom.adapter.ChatAdapter;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.ViewUtil;

public class VoiceViewHolder extends ViewHolder<ChatMessage> implements View.OnClickListener {
  private VoicePlaybackListener playbackController;
  private ImageView avatarView;
  private TextView nameView;
  private FrameLayout bubbleLayout;
  private VoicePlayingAniView playAnimView;
  private TextView durationView;
  private ChatMessage message;
  private ChatAdapter.MessageClickListener listener;

  public VoiceViewHolder(ViewGroup parent, boolean isIncoming,
      VoicePlaybackListener controller, ChatAdapter.MessageClickListener clickListener) {
    super(parent.getContext(),
        ViewUtil.inflateLayout(parent, isIncoming
            ? R.layout.adapter_run_chat_msg_in_voice
            : R.layout.adapter_run_chat_msg_out_voice));
    playbackController = controller;
    this.listener = clickListener;
    final View itemView = this.itemView;
    avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
    nameView = (TextView) itemView.findViewById(R.id.tv_nickname);
    bubbleLayout = (FrameLayout) itemView.findViewById(R.id.ll_voice_bg);
    playAnimView = (VoicePlayingAniView) itemView.findViewById(R.id.iv_voice_play_ani);
    durationView = (TextView) itemView.findViewById(R.id.tv_voice_duration);
    bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                                          @Override
                                          public boolean onLongClick(View v) {
                                            listener.onMessageClick(message);
                                            return true;
                                          }
                                        });
    bubbleLayout.setOnClickListener(this);
    avatarView.setOnClickListener(this);
  }

  @Override public void bind(ChatMessage item, int position) {
    this.message = item;
    MyApplication.displayThumbnail(item.sender, avatarView);
    LiveMessageBean bean = item.getData();
    nameView.setText(item.text);
    // duration is in milliseconds and is rounded to whole seconds: 2600 becomes 3 and is shown as
    // 3".
    int duration = Math.round(bean.duration / 1000f);
    durationView.setText(duration + "\"");
    // The existing layout params are changed in place and set again so the new width takes effect.
    ViewGroup.LayoutParams layoutParams = bubbleLayout.getLayoutParams();
    int minWidth = DisplayUtils.dpToPx(context, 60);
    int maxWidth = DisplayUtils.dpToPx(context, 120);
    // Clips up to 5 s get the minimum width, and longer ones grow by (max - min) / 20 per second,
    // using integer division, up to the cap. Example: with min 120 px and max 240 px, each second
    // adds 6 px, so 10 s gives 180 px and 25 s gives 270 px, capped to 240.
    if (duration > 5) {
      layoutParams.width = minWidth + (maxWidth - minWidth) / 20 * duration;
    } else {
      layoutParams.width = minWidth;
    }
    if (layoutParams.width > maxWidth) {
      layoutParams.width = maxWidth;
    }
    bubbleLayout.setLayoutParams(layoutParams);
    // Recycled rows may show a different clip, so the animation state is worked out again on every
    // bind.
    if (playbackController.isPlaying(item)) {
      playAnimView.start();
    } else {
      playAnimView.reset();
    }
  }

  @Override public void onClick(View v) {
    if (v == nameView) {
      listener.onMessageClick(message);
    } else if (v == avatarView) {
      if (message.messageId > 0) {
        ProfileActivity.start(context, message.messageId);
      }
    } else if (v == bubbleLayout) {
      // The animation changes right away, before the controller is called;
      // ChatAdapter.startPlayback may then refresh the list, which rebinds every visible row.
      if (playbackController.isPlaying(message)) {
        playAnimView.reset();
        playbackController.stopPlayback();
      } else {
        playAnimView.start();
        playbackController.startPlayback(message);
      }
    }
  }

  /**
   * Implemented by ChatAdapter. isPlaying is asked on every bind, and stop and start are driven by
   * bubble taps.
   */
  public interface VoicePlaybackListener {
    void stopPlayback();

    boolean isPlaying(ChatMessage message);

    void startPlayback(ChatMessage bean);
  }
}
