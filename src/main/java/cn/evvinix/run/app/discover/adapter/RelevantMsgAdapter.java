/*
 * Shows a notification list of replies, likes, emotion reactions and other activity tied to
 * timeline items, one row per TimeLineRelevantBean, and sends a tap to the matching live room or
 * moment page. MessageHolder binds each row in three steps. First come the sender's avatar, name
 * and time from the embedded LiveMessageBean, then the subject the message refers to, then the
 * message body. The body's look depends on deletion state, grouped emotions and content type. The
 * message list is held by reference and can be replaced, appended to or cleared, each followed by
 * a refresh.
 */
package cn.evvinix.run.app.discover.adapter;

import de.greenrobot.event.EventBus;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.ui.MomentDetailActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.SpanTextView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 消息提醒的数据适配器。
 */
public class RelevantMsgAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Starts empty so getCount works before any list is given. A non-null list passed in replaces
     * it by reference, so clear and addMessages change the caller's list.
     */
    private List<TimeLineRelevantBean> messages = new ArrayList<>();
    private BaseActivity activity;

    public RelevantMsgAdapter(BaseActivity activity, List<TimeLineRelevantBean> list) {
        if (list != null) messages = list;
        this.activity = activity;
    }

    /**
     * Builds one emotion chip: the icon for the given index, plus its count shown as text.
     */
    private View createEmotionView(int index, int count, ViewGroup parent) {
        View view = ViewUtil.inflateLayout(parent, R.layout.layout_revelant_msg_emotion);
        ((TextView) view.findViewById(R.id.tv_count)).setText(String.valueOf(count));
        LiveResourceManager.showEmotionIcon((ImageView) view.findViewById(R.id.iv_emotion_icon), index);
        return view;
    }

    public TimeLineRelevantBean getMessage(int position) {
        return messages.get(position);
    }

    public void clear() {
        messages.clear();
        this.notifyDataSetChanged();
    }

    /**
     * A null list is ignored, which keeps the current list and skips the refresh.
     */
    public void setMessages(List<TimeLineRelevantBean> list) {
        if (list != null) {
            messages = list;
            this.notifyDataSetChanged();
        }
    }

    public void addMessages(List<TimeLineRelevantBean> list) {
        if (list != null) {
            messages.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the timeline ID, not the position.
        return getMessage(position).timelineID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder;
        if (convertView == null) {
            convertView = ViewUtil.inflateLayout(parent, R.layout.list_item_relevant_msg);
            holder = new MessageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }
        holder.bind(messages.get(position));
        return convertView;
    }

    private class MessageHolder {
        RoundedImageView avatar;
        TextView nickname;
        SpanTextView content;
        TextView timestamp;
        LinearLayout emotions;
        ImageView subjectIcon;
        TextView subjectText;

        public MessageHolder(View view) {
            avatar = (RoundedImageView) view.findViewById(R.id.iv_avatar);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);
            content = (SpanTextView) view.findViewById(R.id.tv_content);
            timestamp = (TextView) view.findViewById(R.id.tv_timestamp);
            emotions = (LinearLayout) view.findViewById(R.id.ll_emotions);
            subjectIcon = (ImageView) view.findViewById(R.id.iv_subject);
            subjectText = (TextView) view.findViewById(R.id.tv_subject);
        }

        /**
         * 显示发消息方的信息。
         */
        private void bindUser(LiveMessageBean msg) {
            // contentType 1, or a sender id of -1, gets a fixed drawable avatar instead of the
            // sender's icon.
            if (msg.contentType == 1 || msg.senderUserid == -1) {
                MyApplication.displayWithDefaults("drawable://2131165948", avatar);
            } else {
                MyApplication.displayThumbnail(msg.senderIconUrl, avatar);
            }
            nickname.setText(msg.senderNickname);
            timestamp.setText(TimeHelper.formatFriendlyTime(activity, msg.postTime));
        }

        private void bindContent(TimeLineRelevantBean item, LiveMessageBean msg) {
            SpanTextView contentView = content;
            BaseActivity activity = RelevantMsgAdapter.this.activity;

            // state 1 marks deleted content, which is shown as a small boxed label.
            if (msg.state == 1) {
                int padding = ViewUtil.dipToPxInt(activity, 2);
                contentView.setTextSize(12);
                contentView.setPadding(padding, padding, padding, padding);
                contentView.setBackgroundResource(R.drawable.rounded_rectangle_shape);
                contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                contentView.setText("内容已删除");
            } else {
                //还原被修改过的属性。
                contentView.setTextSize(16);
                contentView.setPadding(0, 0, 0, 0);
                contentView.setBackgroundResource(android.R.color.transparent);
                contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                LinearLayout bagEmotions = emotions;
                // A non-empty groupID lists emotions as comma-separated type,count pairs. For
                // example, "2,5,3,1" adds a chip for type 2 with count 5 and one for type 3 with
                // count 1.
                if (!TextUtils.isEmpty(item.groupID)) {
                    contentView.setText(null);
                    bagEmotions.setVisibility(View.VISIBLE);
                    // Chips from a previous binding of this recycled row are removed first.
                    bagEmotions.removeAllViews();

                    LogUtil2.debug("RelevantMsgAdapter", "group id = " + item.groupID);
                    String[] codeArray = item.groupID.split(Pattern.quote(","));
                    // Stepping by two while i + 1 < length ignores an unpaired last value. The
                    // values 0 and 1 are the defaults given to parseIntOr for type and count.
                    for (int i = 0; i + 1 < codeArray.length; i += 2) {
                        int emotionType = FormatUtils.parseIntOr(codeArray[i], 0);
                        int amount = FormatUtils.parseIntOr(codeArray[i + 1], 1);
                        bagEmotions.addView(createEmotionView(emotionType, amount, bagEmotions));
                    }
                } else {
                    // Every branch sets the emotions area's visibility and clears or sets the
                    // compound drawable, since a recycled row may still show the like icon or
                    // chips.
                    switch (msg.contentType) {
                        case 0:
                            bagEmotions.setVisibility(View.GONE);
                            UserBaseInfoBean replyTarget = msg.replyTargetUser;
                            // A reply aimed at the id returned by
                            // MyApplication.getSyncedAtUnused() gets the "回复 我:" prefix before its
                            // text.
                            if (replyTarget != null && replyTarget.userid == MyApplication.getSyncedAtUnused()) {
                                contentView.setText(String.format("回复 我: %s", msg.content));
                            } else {
                                contentView.setText(msg.content);
                            }
                            contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                            break;
                        case 4:
                            bagEmotions.setVisibility(View.GONE);
                            // Builds the text from spans: a fixed prefix, then the content in the
                            // theme red.
                            contentView.beginSpans();
                            contentView.appendText("发布了跑步状态:");
                            int color = activity.getResources().getColor(R.color.red_theme);
                            contentView.appendColoredText(msg.content, new ForegroundColorSpan(color));
                            contentView.endSpans();
                            contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case 2:
                            bagEmotions.setVisibility(View.GONE);
                            contentView.setText("发来一段语音");
                            contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case 3:
                            // An empty liveID is shown as text with a like icon to its right.
                            // Otherwise content carries an emotion index (default 1), shown as a
                            // single chip with count 1.
                            if (TextUtils.isEmpty(item.liveID)) {
                                //说说里的点赞
                                bagEmotions.setVisibility(View.GONE);
                                contentView.beginSpans();
                                contentView.appendText("点了一个赞");
                                contentView.endSpans();
                                // Sets 4 dp of space between the text and the like icon.
                                contentView.setCompoundDrawablePadding(ViewUtil.dipToPxInt(activity, 4));
                                contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_like_yes, 0);
                            } else {
                                //直播里的评价
                                bagEmotions.setVisibility(View.VISIBLE);
                                contentView.setText(null);
                                int emotion = FormatUtils.parseIntOr(msg.content, 1);
                                bagEmotions.removeAllViews();
                                bagEmotions.addView(createEmotionView(emotion, 1, bagEmotions));
                                contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            break;
                        default:
                            // Unknown content types show a fixed not-supported text.
                            bagEmotions.setVisibility(View.GONE);
                            contentView.setText("当前版本不支持此消息");
                            contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                    }
                }
            }
        }


        private void bindSubject(TimeLineRelevantBean item) {
            // Types 7, 1, 2 and 3 show the abstract as text, so "%@ ran 5 km" with owner nickname
            // X reads "X ran 5 km". Any other type shows the thumbnail image instead.
            switch (item.timelineType) {
                case 7:
                case 1:
                case 2:
                case 3:
                    //摘要中的%@替换为发布者昵称
                    subjectIcon.setVisibility(View.GONE);
                    subjectText.setText(item.timelineAbstract.replace("%@", item.timeLineOwnerNickname));
                    break;
                default:
                    subjectIcon.setVisibility(View.VISIBLE);
                    subjectText.setText(null);
                    // The text is cleared and the icon shown, so a recycled row does not keep the
                    // other layout.
                    MyApplication.displayWithDefaults(item.timelineThumb, subjectIcon);
                    break;
            }
        }

        public void bind(TimeLineRelevantBean item) {
            // Guarded so toJson runs only when debug logging is on.
            if (LogUtil2.isDebugEnabled()) LogUtil2.debug("RelevantMsgAdapter", item.toJson());
            LiveMessageBean msg = item.lmb;
            bindUser(msg);
            bindSubject(item);
            bindContent(item, msg);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TimeLineRelevantBean msg = getMessage(position);
        if (msg != null) {
            int type = msg.timelineType;
            // Type 7 opens a live room. The exception is a room whose owner is the logged-in user
            // and whose liveID equals MyApplication.getLivingId(). In that case an IntBox with
            // MainActivity.INDEX_HOME is posted on the default EventBus instead.
            if (type == 7) {
                if (msg.timeLineOwnerUserid == (MyApplication.getUserProfile().userid) &&
                        msg.liveID.equals(MyApplication.getLivingId())) {
                    EventBus.getDefault().post(new IntBox(MainActivity.INDEX_HOME));
                } else {
                    LivingRoomActivity.start(activity, msg.liveID);
                }
            } else if (type == 10 ||
                    type == 8 ||
                    type == 6 ||
                    type == 1) {
                // Types 10, 8, 6 and 1 open the moment detail by timelineID. Other types open
                // nothing.
                MomentDetailActivity.startById(activity, msg.timelineID);
            }
            // Logged for every tapped non-null item, whether or not a page opened.
            AnalyticsReporter.logEventId(activity, "runCycleNewsDetail");
        }
    }
}
