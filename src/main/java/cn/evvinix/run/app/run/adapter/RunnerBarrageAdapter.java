/*
 * Keeps a time-ordered list of RunSession rows built from live messages and draws each row as
 * text, voice or an emotion grid for a list view. addMessage drops a message it has already
 * applied and gives each non-emotion message its own session. For emotion messages (contentType 3)
 * it computes how much a sender's count for one emotion type has grown, then merges that growth
 * into the preceding session when that session is an emotion session with the same id. groups
 * holds display order, groupsByKey maps a message id to the session currently holding its counts,
 * and emotionCounts remembers the highest total seen per sender and type. The inner view holder
 * binds sessions and routes clicks, and playingMessage decides which voice row animates until its
 * playback completes.
 */
package cn.evvinix.run.app.run.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.living.ui.VoicePlayingAniView;
import cn.evvinix.run.app.run.model.RunSession;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.SortedList;
import cn.evvinix.run.utils.ViewUtil;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

import java.util.Comparator;
import java.util.List;

public class RunnerBarrageAdapter extends BaseAdapter {

    private final Context context;

    private final int emotionSize;

    // 管理播放时的item显示状态
    private LiveMessageBean playingMessage;
    /**
     * Player for downloaded voice clips; when null the download still runs but nothing is played.
     */
    private MediaPlayUtil cache;
    /**
     * Directory handed to LocalFileUtil.getVoiceMessagePath to build each clip's local path.
     */
    private String cacheDir;

    /**
     * Display order, ascending by endTime through the comparator built in the constructor; a row's
     * position is its index here.
     */
    private SortedList<RunSession> groups;

    /**
     * Keyed by liveMsgID; for an emotion message it points at the session that last absorbed that
     * message's counts, so a repeat of the id can move them.
     */
    private LongSparseArray<RunSession> groupsByKey;
    /**
     * Sender id to a map of emotion type to the largest duration value seen for that type.
     */
    private LongSparseArray<SparseIntArray> emotionCounts;

    /**
     * Not null-checked before use, so it must be non-null whenever a words or emotion panel can be
     * clicked.
     */
    private OnGroupClickListener listener;

    private void dispatchClick(RunSession session) {
        listener.onGroupClick(session);
    }

    /**
     * Treats an emotion message's duration as a running total per sender and type and returns only
     * the growth. With 3 stored, a message with duration 5 returns 2 and stores 5; a later one
     * with duration 4 returns 0 and 5 stays. The type is parsed from content with 1 passed as the
     * fallback.
     */
    private int computeIncrement(LiveMessageBean liveMessageBean) {
        // 类型, 数量
        SparseIntArray counts = emotionCounts.get(liveMessageBean.senderUserid, null);
        // The first emotion from a sender creates its per-type map, so the lookup below starts at
        // 0.
        if (counts == null) {
            counts = new SparseIntArray();
            emotionCounts.put(liveMessageBean.senderUserid, counts);
        }

        int increment = 0;
        int emotionType = FormatUtils.parseIntOr(liveMessageBean.content, 1);
        int oldCount = counts.get(emotionType, 0);
        increment = liveMessageBean.duration - oldCount;

        // A total lower than the stored one adds nothing instead of subtracting.
        increment = increment > 0 ? increment : 0;
        // Keeps the larger value so an out-of-order lower total cannot roll the stored one back.
        counts.put(emotionType, liveMessageBean.duration > oldCount
                ? liveMessageBean.duration : oldCount);

        return increment;
    }

    /**
     * Such messages show the system notice avatar and do not open a profile on avatar click.
     */
    private boolean isSystemMessage(LiveMessageBean msg) {
        return msg.contentType == 1 || msg.senderUserid == -1;
    }

    public RunnerBarrageAdapter(Context context, MediaPlayUtil cache, String cacheDir, OnGroupClickListener listener) {
        this.context = context;
        this.cache = cache;
        this.cacheDir = cacheDir;
        this.listener = listener;

        // Side length in pixels of each cell in the emotion grid; bindEmotions also uses it as the
        // grid step.
        this.emotionSize = context.getResources().getDimensionPixelSize(R.dimen.runner_emotion_height);

        this.emotionCounts = new LongSparseArray<SparseIntArray>();
        this.groupsByKey = new LongSparseArray<RunSession>();

        Comparator<RunSession> comparator = new Comparator<RunSession>() {
            @Override
            public int compare(RunSession lhs, RunSession rhs) {
                return compareGroups(lhs, rhs);
            }

            // Compares with explicit greater/less tests instead of subtracting, since endTime
            // differences need not fit in an int.
            private int compareGroups(RunSession lhs, RunSession rhs) {
                return lhs.endTime > rhs.endTime ? 1 : (lhs.endTime < rhs.endTime ? -1 : 0);
            }
        };
        this.groups = new SortedList<>(comparator);
    }

    public void openProfile(long senderUserid) {
        ProfileActivity.start(context, senderUserid);
    }

    /**
     * Notifies once for the whole batch, and only if at least one message was actually added.
     */
    public void addMessages(List<LiveMessageBean> messages) {
        if (messages == null || messages.size() <= 0) {
            return;
        }

        boolean refresh = false;
        for (int i = 0; i < messages.size(); i++) {
            if (addMessage(messages.get(i))) {
                refresh = true;
            }
        }
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false only for a message already applied; every other path returns true.
     */
    public boolean addMessage(LiveMessageBean liveMessageBean) {
        boolean refresh = true;

        RunSession session = groupsByKey.get(liveMessageBean.liveMsgID);

        // The same message id whose session already ends at this postTime counts as a duplicate
        // and changes nothing.
        if (session != null && session.endTime == liveMessageBean.postTime) {
            return false;
        }

        // 表情消息：与前一个同一发送者的表情会话合并
        if (liveMessageBean.contentType == 3) {
            // Computed before any grouping so emotionCounts is updated whether or not this message
            // is merged.
            int increment = computeIncrement(liveMessageBean);

            RunSession newSession = new RunSession(liveMessageBean.senderUserid
                    , liveMessageBean.senderIconUrl
                    , liveMessageBean.senderNickname
                    , liveMessageBean.postTime);

            newSession.addCount(liveMessageBean.content, increment, liveMessageBean.postTime);

            // The new session is inserted only to learn its time neighbour; the entry just before
            // it is the merge candidate.
            int insertIndex = groups.insertSorted(newSession);
            RunSession lastSession = insertIndex > 0 ? groups.get(insertIndex - 1) : null;

            if (lastSession != null) {
                // Merges only into an emotion session (sourceType 1) whose id matches the new
                // session's id.
                if (lastSession.sourceType == 1
                        && lastSession.id == newSession.id) {
                    // If this message id was counted in an earlier session, that count for this
                    // type is taken out and moved here, and a session left empty is dropped.
                    RunSession session1 = groupsByKey.get(liveMessageBean.liveMsgID, null);
                    if (session1 != null) {
                        int total = session1.takeCount(FormatUtils.parseIntOr(liveMessageBean.content, Integer.MIN_VALUE));
                        lastSession.addCount(liveMessageBean.content, total, liveMessageBean.postTime);
                        if (session1.isEmpty()) {
                            groups.remove(session1);
                        }
                    }
                    lastSession.addCount(liveMessageBean.content, increment, liveMessageBean.postTime);
                    groupsByKey.put(liveMessageBean.liveMsgID, lastSession);
                    // The temporary session is taken back out, so the merged row is the only one
                    // showing these counts.
                    groups.remove(newSession);
                } else {
                    RunSession session1 = groupsByKey.get(liveMessageBean.liveMsgID, null);
                    if (session1 != null) {
                        int total = session1.takeCount(FormatUtils.parseIntOr(liveMessageBean.content, Integer.MIN_VALUE));
                        newSession.addCount(liveMessageBean.content, total, liveMessageBean.postTime);
                        if (session1.isEmpty()) {
                            groups.remove(session1);
                        }
                    }
                    // No merge: the new session stays as its own row and now owns this message id.
                    groupsByKey.put(liveMessageBean.liveMsgID, newSession);
                }
            } else {
                // Inserted at index 0 there is no earlier row, so the new session stays as the
                // first row.
                groupsByKey.put(liveMessageBean.liveMsgID, newSession);
            }
        } else {
            // Each non-emotion message becomes its own single-message session.
            RunSession newSession = new RunSession(liveMessageBean);
            groups.add(newSession);
            groupsByKey.put(liveMessageBean.liveMsgID, newSession);
        }
        return refresh;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null rather than throwing.
        return position >= 0 && position < groups.size() ? groups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a message is inserted ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageViewHolder viewHolder;

        // Inflates and tags a holder only for new rows; recycled rows reuse the tagged holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_runner_barrage, parent, false);
            viewHolder = new MessageViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageViewHolder) convertView.getTag();
        }

        viewHolder.bind(groups.get(position));

        return convertView;
    }

    public interface OnGroupClickListener {
        void onGroupClick(RunSession session);
    }

    /**
     * Stores the session it last bound, so a click acts on whatever the recycled row currently
     * shows.
     */
    private class MessageViewHolder implements View.OnClickListener {

        private final ImageView avatar;
        private final TextView nickname;

        private final TextView words;

        private final ImageView voiceBg;
        private final TextView voiceDuration;
        private final VoicePlayingAniView voiceAnim;

        private final View wordsPanel;
        private final View voicePanel;
        private final View emotionsPanel;

        private RunSession group;

        public MessageViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);
            words = (TextView) view.findViewById(R.id.tv_words);

            voiceBg = (ImageView) view.findViewById(R.id.iv_voice_bg);
            voiceDuration = (TextView) view.findViewById(R.id.tv_voice_duration);
            voiceAnim = (VoicePlayingAniView) view.findViewById(R.id.iv_voice_play_ani);

            wordsPanel = view.findViewById(R.id.ll_words_panel);
            voicePanel = view.findViewById(R.id.ll_voice_panel);
            emotionsPanel = view.findViewById(R.id.fl_emotions_panel);

            // The voice bubble listener is set in bind for voice rows; these two panels are wired
            // once here.
            wordsPanel.setOnClickListener(this);
            emotionsPanel.setOnClickListener(this);
        }

        @SuppressLint("InflateParams")
        private void bindEmotions(FrameLayout emotionsPanel, RunSession session) {
            final int size = session.getSize();

            for (int j = 0; j < size; j++) {

                View viewGroup = emotionsPanel.getChildAt(j);

                EmotionViewHolder viewHolder;
                if (viewGroup == null) {
                    // Inflated without a parent because explicit FrameLayout parameters are given
                    // to addView below.
                    viewGroup = LayoutInflater.from(context)
                            .inflate(R.layout.adapter_runner_emotion, null);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            emotionSize, emotionSize);
                    layoutParams.leftMargin = j % 4 * emotionSize;
                    layoutParams.topMargin = j / 4 * emotionSize;

                    emotionsPanel.addView(viewGroup, j, layoutParams);
                    viewHolder = new EmotionViewHolder(viewGroup);
                    viewGroup.setTag(viewHolder);
                } else {
                    viewGroup.setVisibility(View.VISIBLE);
                    viewHolder = (EmotionViewHolder) viewGroup.getTag();
                }

                LiveResourceManager.setTouchImage(viewHolder.icon, session.getKeyAt(j));
                int count = session.getValueAt(j);
                // A count of 1 or less hides the badge, so a single emotion shows only its icon.
                if (count <= 1) {
                    viewHolder.count.setVisibility(View.GONE);
                } else {
                    viewHolder.count.setVisibility(View.VISIBLE);
                    viewHolder.count.setText(String.valueOf(count));
                }
            }

            // Hides surplus cells left from a larger session bound earlier to this recycled row.
            for (int j = size; j < emotionsPanel.getChildCount(); j++) {
                emotionsPanel.getChildAt(j).setVisibility(View.GONE);
            }
        }

        /**
         * A tap on the message already playing does nothing; a tap on another message clears the
         * state and redraws, which resets the old row's animation before the new one is marked.
         */
        private void playVoice(final LiveMessageBean liveMessageBean) {
            //判断是不是正在播放的
            if (playingMessage != null) {
                if (playingMessage.liveMsgID == liveMessageBean.liveMsgID) {
                    return;
                } else {
                    playingMessage = null;
                    notifyDataSetChanged();
                }
            }
            playingMessage = liveMessageBean;

            final String remoteUrl = liveMessageBean.content;
            // The local file name is built from the URL's generated name plus its extension, so
            // the same URL always maps to the same cache path.
            final String fileName = String.format("%s%s", LocalFileUtil.generateFileName(remoteUrl), LocalFileUtil.getFileExtension(remoteUrl));
            final String cachePath = LocalFileUtil.getVoiceMessagePath(cacheDir, fileName);
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("RunnerBarrageAdapter", "[chat voice cache path] = " + cachePath);
            }
            try {
                DownloadTask downloadTask = new DownloadTask(context, remoteUrl, cachePath,
                        new AuthListener.Adapter2() {
                            @Override
                            public void onSuccess(DownloadTask t) {
                                if (LogUtil2.isDebugEnabled()) {
                                    LogUtil2.debug("RunnerBarrageAdapter", "[download progress] = " + t.getProgress());
                                }
                            }

                            @Override
                            public void onUpdate(DownloadTask t) {
                                // Playback is started from this callback, not from onSuccess.
                                LogUtil2.debug("RunnerBarrageAdapter", "download finished");
                                if (cache != null) {
                                    cache.play(cachePath, new MediaPlayUtil.PlayCompleteCallback(liveMessageBean) {
                                        @Override
                                        public void onComplete(Object arg) {
                                            LiveMessageBean msg = (LiveMessageBean) arg;
                                            if (msg != null) {

                                                // Clears the state only if it still belongs to this
                                                // message, so a newer playback started meanwhile
                                                // keeps its mark.
                                                if (playingMessage != null) {
                                                    if (playingMessage.liveMsgID == liveMessageBean.liveMsgID) {
                                                        playingMessage = null;
                                                    }
                                                }
                                                // Redraw so the finished row's animation is reset.
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                downloadTask.execute();
            } catch (Exception e) {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error("RunnerBarrageAdapter", "download file error");
                }
            }
        }

        /**
         * sourceType 0 rows hold one stored message; sourceType 1 rows hold an emotion session.
         */
        public void bind(RunSession group) {
            this.group = group;
            if (group.sourceType == 0) {
                LiveMessageBean msg = group.getDbRecord();

                if (isSystemMessage(msg)) {
                    MyApplication.displayWithDefaults("drawable://" + R.drawable.sys_notice_running_female, avatar);
                } else {
                    MyApplication.displayThumbnail(msg.senderIconUrl, avatar);
                }
                // Message rows never show the emotion grid, even on a recycled view.
                emotionsPanel.setVisibility(View.GONE);

                switch (msg.contentType) {
                    case 0:
                    case 1:
                        wordsPanel.setVisibility(View.VISIBLE);
                        voicePanel.setVisibility(View.GONE);
                        nickname.setText(msg.senderNickname);
                        if (msg.replyTargetUser != null) {
                            String nn = ContactUtil.getRemarkOrNameOfUser(msg.replyTargetUser);
                            words.setText("回复 " + nn + ": " + msg.content);
                        } else {
                            words.setText(msg.content);
                        }
                        break;

                    // 语音
                    case 2:
                        wordsPanel.setVisibility(View.GONE);
                        voicePanel.setVisibility(View.VISIBLE);

                        // Milliseconds to whole seconds, rounded: 2600 ms shows 3".
                        int duration = Math.round(msg.duration / 1000f);
                        String voiceDurationString = String.valueOf(duration) + "\"";
                        voiceDuration.setText(voiceDurationString);

                        ViewGroup.LayoutParams layoutParams = voiceBg.getLayoutParams();
                        int maxWidth = DisplayUtils.dpToPx(context, 120);
                        int minWidth = DisplayUtils.dpToPx(context, 60);

                        if (duration > 5) {
                            // Width grows by (max - min) / 20 per second, with integer division
                            // first. If 60dp maps to 60 px and 120dp to 120 px, 10 seconds gives 3
                            // × 10 + 60 = 90 px. From 20 seconds on, the width reaches the
                            // maximum.
                            layoutParams.width = (maxWidth - minWidth) / 20 * duration + minWidth;
                        } else {
                            layoutParams.width = minWidth;
                        }

                        // Caps long clips at the maximum width.
                        if (layoutParams.width > maxWidth) {
                            layoutParams.width = maxWidth;
                        }
                        voiceBg.setLayoutParams(layoutParams);

                        // The animation follows playingMessage, so recycled rows stop animating
                        // when they show another message.
                        if (playingMessage != null && playingMessage.liveMsgID == msg.liveMsgID) {
                            voiceAnim.start();
                        } else {
                            voiceAnim.reset();
                        }
                        voiceBg.setOnClickListener(this);
                        break;

                    // 跑步状态
                    case 4:
                        wordsPanel.setVisibility(View.VISIBLE);
                        voicePanel.setVisibility(View.GONE);
                        nickname.setText(msg.senderNickname);

                        String content1 = "发布了跑步状态:" + msg.content;
                        ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.red_theme));
                        SpannableStringBuilder builder = new SpannableStringBuilder(content1);

                        // start is the prefix length, so only the status text after the prefix is
                        // coloured.
                        int start = content1.length() - msg.content.length();
                        int end = content1.length();
                        builder.setSpan(fcs, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        words.setText(builder);
                        break;
                    default:
                        wordsPanel.setVisibility(View.VISIBLE);
                        voicePanel.setVisibility(View.GONE);
                        nickname.setText(msg.senderNickname);
                        words.setText("当前版本不支持此消息");
                }
            } else if (group.sourceType == 1) {
                // The panels are switched only when the session holds at least one emotion.
                if (group.getSize() > 0) {
                    wordsPanel.setVisibility(View.GONE);
                    voicePanel.setVisibility(View.GONE);
                    emotionsPanel.setVisibility(View.VISIBLE);
                    bindEmotions((FrameLayout) emotionsPanel, group);
                }
                MyApplication.displayThumbnail(group.name, avatar);
            }
            // Applied to every row, so the avatar responds to touch for both row types.
            ViewUtil.enableTouchDim(avatar);
            avatar.setOnClickListener(this);
        }

        /**
         * Routes by the clicked view's id and the bound session's type.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (group.sourceType == 0) {
                LiveMessageBean liveMessageBean = group.getDbRecord();
                if (id == R.id.iv_avatar) {
                    if (!isSystemMessage(liveMessageBean)) {
                        openProfile(liveMessageBean.senderUserid);
                    }
                } else if (id == R.id.iv_voice_bg) {
                    if (liveMessageBean.contentType == 2) {
                        // The animation starts at once, before the download finishes.
                        voiceAnim.start();
                        playVoice(liveMessageBean);
                    }
                } else if (id == R.id.ll_words_panel) {
                    dispatchClick(group);
                }
            } else {
                if (id == R.id.iv_avatar) {
                    // For emotion rows the session id is used as the user id for the profile.
                    openProfile(group.id);
                } else if (id == R.id.fl_emotions_panel) {
                    dispatchClick(group);
                }
            }
        }

        /**
         * Caches one emotion cell's icon and count views, stored as that cell's tag.
         */
        private class EmotionViewHolder {

            private final ImageView icon;
            private final TextView count;

            public EmotionViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.iv_emotion_icon);
                count = (TextView) view.findViewById(R.id.tv_emotion_count);
            }
        }
    }
}
