/*
 * Adapter that turns a list of live-room messages into list rows. getView inflates a row or reuses
 * a recycled one, keeps its child views in a holder stored as the row's tag, then bindView fills
 * that holder according to the message's contentType. Type 0 shows the text, type 2 shows a voice
 * bubble sized by duration that plays the content through the MediaPlayUtil when tapped, type 4
 * shows a coloured status line, types 1 and 3 are only logged, and any other type shows a fixed
 * notice. A non-null list passed to the constructor is kept as is, not copied.
 */
package cn.evvinix.run.app.living.adapter;

import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.listener.UserClickListener;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {

    /**
     * Starts empty so getCount works when the constructor receives null; otherwise it is replaced
     * by the caller's own list.
     */
    private List<LiveMessageBean> comments = new ArrayList<LiveMessageBean>();
    private MediaPlayUtil callback;
    private UserClickListener avatarClickListener;
    private BaseActivity activity;

    public CommentAdapter(BaseActivity activity, List<LiveMessageBean> commentList, MediaPlayUtil callback) {
        this.activity = activity;
        if (commentList != null) {
            comments = commentList;
        }
        this.callback = callback;
        // One listener instance serves every row's avatar; the sender id for each row travels on
        // the avatar's tag, which bindView sets.
        avatarClickListener = new UserClickListener(activity);
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class CommentViewHolder {
        RoundedImageView avatar;
        TextView nameText;
        TextView contentText;
        TextView timeText;
        LinearLayout voiceLayout;
        FrameLayout voiceFrame;
        TextView voiceDurationText;
    }

    public LiveMessageBean getComment(int position) {
        return comments.get(position);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public long getItemId(int position) {
        // The message's liveMsgID serves as the row id.
        return comments.get(position).liveMsgID;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty whatever getCount returns, including when the list holds no messages.
        return false;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        CommentViewHolder holder;
        if (rowView == null) {
            rowView = LayoutInflater.from(activity).inflate(R.layout.list_item_comment, parent, false);
            holder = new CommentViewHolder();
            holder.avatar = (RoundedImageView) rowView.findViewById(R.id.iv_avatar);
            holder.nameText = (TextView) rowView.findViewById(R.id.tv_name);
            holder.contentText = (TextView) rowView.findViewById(R.id.tv_content);
            holder.voiceDurationText = (TextView) rowView.findViewById(R.id.tv_voice_duration);
            holder.timeText = (TextView) rowView.findViewById(R.id.tv_time);
            holder.voiceLayout = (LinearLayout) rowView.findViewById(R.id.ll_voice);
            holder.voiceFrame = (FrameLayout) rowView.findViewById(R.id.fl_voice);

            // Set once, when the row is inflated; recycled rows keep this listener and only get a
            // new avatar tag on each bind.
            holder.avatar.setOnClickListener(avatarClickListener);

            rowView.setTag(holder);
        } else {
            holder = (CommentViewHolder) rowView.getTag();
        }
        bindView(getComment(position), holder, position);
        return rowView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false, so long clicks are not consumed here.
        return false;
    }

    /**
     * Rebinds every field that varies by message, because the holder may still show a different
     * message from an earlier use of the row.
     */
    private void bindView(final LiveMessageBean message, final CommentViewHolder holder, int position) {

        MyApplication.displayAvatar(message.senderIconUrl, holder.avatar);
        holder.nameText.setText(message.senderNickname + ":");
        holder.timeText.setText(TimeHelper.formatFriendlyTime(activity, message.postTime));
        // The avatar's tag carries the sender id for the shared avatar listener.
        holder.avatar.setTag(message.senderUserid);
        // Each branch sets which of the text view and the voice layout is visible, except the 1/3
        // branch, which leaves the views as they are.
        if (message.contentType == 0) {
            holder.voiceLayout.setVisibility(View.GONE);
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(message.content);
        } else if (message.contentType == 2) {
            holder.voiceLayout.setVisibility(View.VISIBLE);
            holder.contentText.setVisibility(View.GONE);

            holder.voiceDurationText.setText(String.valueOf(message.duration));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.voiceFrame.getLayoutParams();
            Point p = DisplayUtils.getScreenSizeDp(activity);
            // The dp screen size is converted back to pixels, so screenWidth is the full screen
            // width in px, not the row's width.
            int screenWidth = DisplayUtils.dpToPx(activity, p.x);
            // voice bubble grows with the duration, capped at the screen width
            if (message.duration > 5) {
                // Integer division happens before the multiply. With screenWidth 1080, (1080 -
                // 140) / 60 = 15, so 10 seconds gives 140 + 150 = 290, and 70 seconds gives 1190,
                // which the check below caps at 1080. A duration of 5 or less keeps the 140
                // minimum.
                lp.width = 140 + (screenWidth - 140) / 60 * message.duration;
            } else {
                lp.width = 140;
            }
            if (lp.width > screenWidth) {
                lp.width = screenWidth;
            }
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            holder.voiceFrame.setLayoutParams(lp);

            // A new listener is set on every bind so that it captures the current message; a
            // recycled row would otherwise play the previous message's audio.
            holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.play(message.content);
                    }
                }
            });
        } else if (message.contentType == 1 || message.contentType == 3) {
            LogUtil2.debug("CommentAdapter", "comment contentType = " + message.contentType);
        } else if (message.contentType == 4) {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.voiceLayout.setVisibility(View.GONE);
            // The status line drops the ':' that the other types add after the nickname.
            holder.nameText.setText(message.senderNickname);

            String preMark = "发布了跑步状态:";
            String markText = String.format("%s%s", preMark, message.content);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.red_theme));
            SpannableStringBuilder builder = new SpannableStringBuilder(markText);
            // The span starts where the fixed prefix ends, so only the appended content is
            // coloured. For a prefix of 8 characters and content "5km", that is 8 to 11.
            builder.setSpan(colorSpan, markText.length() - message.content.length(), markText.length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
            holder.contentText.setText(builder);
        } else {
            // Fallback for any contentType not handled above: shows a fixed notice instead of the
            // content.
            holder.contentText.setVisibility(View.VISIBLE);
            holder.voiceLayout.setVisibility(View.GONE);
            holder.nameText.setText(message.senderNickname);
            holder.contentText.setText("当前版本不支持此消息");
        }
    }
}
