/*
 * Feeds a ListView with live-room chat rows kept in a list ordered by postTime, picks one of eight
 * row layouts per message, and leaves the drawing to the holder classes. Incoming LiveMessageBean
 * objects enter through addMessage. Content types 3 and 4 are emotion tallies that get merged into
 * an adjacent ChatMessage with the same messageId, and messagesById records which row currently
 * holds each liveMsgID; every other type becomes its own row. The adapter is also the
 * VoiceViewHolder playback controller: startPlayback downloads the clip into cacheDir and plays
 * it, and playingMessage records the current bean so rebound rows can start or reset their
 * animation.
 */
package cn.evvinix.run.app.livingroom.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter.ViewHolder;
import cn.evvinix.run.app.livingroom.holder.EmotionViewHolder;
import cn.evvinix.run.app.livingroom.holder.SystemTextViewHolder;
import cn.evvinix.run.app.livingroom.holder.TextViewHolder;
import cn.evvinix.run.app.livingroom.holder.VoiceViewHolder;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.SortedList;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

import java.util.Comparator;
import java.util.List;

public class ChatAdapter extends BaseAdapter implements VoiceViewHolder.VoicePlaybackListener {
  private final Context context;
  /**
   * 录音播放
   */
  private MediaPlayUtil fileCache;

  /**
   * Kept ordered by the postTime comparator set in the constructor; getCount, getMessage and
   * getItemViewType index straight into it.
   */
  private SortedList<ChatMessage> messages;
  /**
   * Only emotion beans (types 3 and 4) are recorded here, so the duplicate check at the top of
   * addMessage only rejects repeated emotion beans, and only when their postTime also matches.
   */
  private LongSparseArray<ChatMessage> messagesById;
  /**
   * Bean whose voice clip is current, or null; isPlaying and startPlayback compare it by
   * liveMsgID.
   */
  private LiveMessageBean playingMessage;
  private int emotionHeight;
  /**
   * For each sender id, the highest running count seen per emotion id in type 4 beans;
   * cacheEmotionCount uses it to turn running totals into increments.
   */
  private LongSparseArray<SparseIntArray> emotionCounts;
  /**
   * Same table for type 3 beans, where the emotion id is parsed from content instead of
   * emotionURL.
   */
  private LongSparseArray<SparseIntArray> watcherEmotionCounts;
  private String cacheDir;
  /**
   * Host user id; getItemViewType checks it for system rows, and it is passed to
   * SystemTextViewHolder so the avatar opens the host's profile.
   */
  private final long ownerId;
  private final String nickname;
  private final String avatarUrl;
  private MessageClickListener listener;

  public ChatAdapter(Context context, MediaPlayUtil fileCache, String cacheDir, long hostUserId,
      String hostNickname, String hostAvatarUrl, MessageClickListener listener) {
    this.context = context;
    this.fileCache = fileCache;
    this.cacheDir = cacheDir;
    this.ownerId = hostUserId;
    this.nickname = hostNickname;
    this.avatarUrl = hostAvatarUrl;
    this.listener = listener;
    emotionHeight = context.getResources().getDimensionPixelSize(R.dimen.runner_emotion_height);
    emotionCounts = new LongSparseArray<>();
    watcherEmotionCounts = new LongSparseArray<>();
    messagesById = new LongSparseArray<>();
    messages = new SortedList<>(
        new Comparator<ChatMessage>() {
          @Override public int compare(ChatMessage lhs, ChatMessage rhs) {
            return lhs.postTime > rhs.postTime ? 1 : lhs.postTime < rhs.postTime ? -1 : 0;
          }
        });
  }

  /**
   * Beans carry a running total in duration, not a delta. This method returns how much to add
   * since the last total stored for that sender and emotion, never less than zero, and keeps the
   * larger of the two totals. Example: stored 3, bean says 5, so it returns 2 and stores 5; a late
   * bean saying 4 then returns 0 and 5 is kept. The emotion id falls back to 1 when the text is
   * not a number.
   */
  private int cacheEmotionCount(LiveMessageBean message, boolean isWatcher) {
    LongSparseArray<SparseIntArray> cache = isWatcher ? watcherEmotionCounts : emotionCounts;
    long userId = message.senderUserid;
    SparseIntArray counts = cache.get(userId, null);
    if (counts == null) {
      counts = new SparseIntArray();
      cache.put(userId, counts);
    }
    int emotionID = FormatUtils.parseIntOr(isWatcher ? message.content : message.emotionURL, 1);
    int previousCount = counts.get(emotionID, 0);
    int newCount = message.duration;
    int increment = newCount - previousCount;
    int countToAdd = increment < 0 ? 0 : increment;
    LogUtil2.debug("RunChatAdapter", "cacheCurrentEmotionCountValue(): emotionID = " + emotionID
        + " oldCount = " + previousCount
        + " newCount = " + newCount
        + " watcherEmotion = " + isWatcher);
    counts.put(emotionID, newCount > previousCount ? newCount : previousCount);
    return countToAdd;
  }

  // 0-2: 自己的文字/语音/表情, 3-5: 他人的文字/语音/表情, 6-7: 系统文字
  private ViewHolder<ChatMessage> createViewHolder(ViewGroup parent, int viewType) {
    // The boolean selects the incoming layout: types 0, 1, 2 and 6 pass false, while 4, 5, 7 and
    // every other value, including 3, pass true.
    if (viewType == 2) {
      return new EmotionViewHolder(parent, false, listener);
    } else if (viewType == 0) {
      return new TextViewHolder(parent, false, listener);
    } else if (viewType == 1) {
      return new VoiceViewHolder(parent, false, this, listener);
    } else if (viewType == 6) {
      return new SystemTextViewHolder(parent, false, ownerId, nickname, avatarUrl);
    } else if (viewType == 5) {
      return new EmotionViewHolder(parent, true, listener);
    } else if (viewType == 4) {
      return new VoiceViewHolder(parent, true, this, listener);
    } else if (viewType == 7) {
      return new SystemTextViewHolder(parent, true, ownerId, nickname, avatarUrl);
    } else {
      return new TextViewHolder(parent, true, listener);
    }
  }

  @Override public int getCount() {
    return messages.size();
  }

  @Override public Object getItem(int position) {
    return getMessage(position);
  }

  @Override public long getItemId(int position) {
    // Positions shift when a message is inserted before them, so these ids do not stay with a
    // message.
    return position;
  }

  public ChatMessage getMessage(int position) {
    return messages.get(position);
  }

  /**
   * Messages with messageId -1 become 4 when failed, or 6 or 7 when received, depending on whether
   * the host is the current user. Otherwise the current user's messages map local, failed and
   * pending to 2, 1 and 0, and anyone else's map them to 5, 4 and 3. Every unmatched case falls
   * through to 0, so each value stays inside the range given by getViewTypeCount.
   */
  @Override public int getItemViewType(int position) {
    ChatMessage message = getMessage(position);
    if (message.messageId == -1L) {
      if (message.isFailed()) {
        return 4;
      } else if (message.isReceived()) {
        return MyApplication.isCurrentUser(ownerId) ? 6 : 7;
      }
    } else if (MyApplication.isCurrentUser(message.messageId)) {
      if (message.isLocal()) {
        return 2;
      } else if (message.isFailed()) {
        return 1;
      } else if (message.isPending()) {
        return 0;
      }
    } else {
      if (message.isLocal()) {
        return 5;
      } else if (message.isFailed()) {
        return 4;
      } else if (message.isPending()) {
        return 3;
      }
    }
    return 0;
  }

  @Override public int getViewTypeCount() {
    // ListView only recycles a convertView among rows of the same type, so this must stay above
    // the largest value getItemViewType returns.
    return 8;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder<ChatMessage> holder;
    // A recycled convertView already holds a holder of the matching layout in its tag; new or
    // reused, the holder is rebound on every call.
    if (convertView == null) {
      holder = createViewHolder(parent, getItemViewType(position));
      convertView = holder.itemView;
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder<ChatMessage>) convertView.getTag();
    }
    holder.bind(getMessage(position), position);
    return convertView;
  }

  /**
   * A null or empty list is ignored. Neither this method nor addMessage calls
   * notifyDataSetChanged, so the caller has to refresh the list after adding.
   */
  public void addMessages(List<LiveMessageBean> beans) {
    if (beans != null && beans.size() > 0) {
      for (int i = 0; i < beans.size(); i++) {
        addMessage(beans.get(i));
      }
    }
  }

  /**
   * Returns false only when messagesById already holds a row for this liveMsgID with the same
   * postTime; in every other case it inserts or merges and returns true.
   */
  public boolean addMessage(LiveMessageBean bean) {
    ChatMessage message = messagesById.get(bean.liveMsgID);
    if (message != null && message.postTime == bean.postTime) {
      return false;
    }
    // Watcher emotion: builds a candidate row with status 0 that holds only the new increment,
    // inserts it in sorted order, then checks the row just before it.
    if (bean.contentType == 3) {

      // 缓存表情计数
      int addEmotion = cacheEmotionCount(bean, true);
      ChatMessage anoMessage =
          new ChatMessage(bean.senderUserid, bean.senderIconUrl, bean.senderNickname,
              bean.postTime);
      anoMessage.status = 0;
      anoMessage.appendEmotionCount(bean.content, addEmotion, bean.postTime);
      // Index 0 means the candidate sorted first and has no predecessor to merge with.
      final int addedIndex = messages.insertSorted(anoMessage);
      if (addedIndex > 0) {
        ChatMessage previous = messages.get(addedIndex - 1);
        if (previous != null) {
          // If the previous row is kind 1 and has the same messageId, the increment goes into that
          // row and the candidate row is removed, so back-to-back emotions collapse into one row.
          if (previous.kind == 1
              && previous.messageId == anoMessage.messageId) {
            // If this liveMsgID was counted in another row earlier, its count for this emotion is
            // taken out of that row and moved here, and that row is dropped once it holds no
            // emotions.
            ChatMessage oldMessage = messagesById.get(bean.liveMsgID, null);
            if (oldMessage != null) {
              int removeEmotion = oldMessage.removeEmotion(
                  FormatUtils.parseIntOr(bean.content, Integer.MIN_VALUE));
              previous.appendEmotionCount(bean.content, removeEmotion, bean.postTime);
              if (oldMessage.isEmotionEmpty()) {
                messages.remove(oldMessage);
              }
            }

            previous.appendEmotionCount(bean.content, addEmotion, bean.postTime);
            // From now on the liveMsgID points at the merged row, so a later bean with the same id
            // moves its count out of this row.
            messagesById.put(bean.liveMsgID, previous);
            messages.remove(anoMessage);
          } else {

            // 直接添加
            ChatMessage oldMessage = messagesById.get(bean.liveMsgID, null);
            if (oldMessage != null) {
              int removeEmotion = oldMessage.removeEmotion(
                  FormatUtils.parseIntOr(bean.content, Integer.MIN_VALUE));
              anoMessage.appendEmotionCount(bean.content, removeEmotion, bean.postTime);
              if (oldMessage.isEmotionEmpty()) {
                messages.remove(oldMessage);
              }
            }
            messagesById.put(bean.liveMsgID, anoMessage);
          }
        } else {
          messagesById.put(bean.liveMsgID, anoMessage);
        }
      } else {

        // 首个元素
        messagesById.put(bean.liveMsgID, anoMessage);
      }
    } else if (bean.contentType == 4) {

      // 缓存表情
      int addEmotion = cacheEmotionCount(bean, false);
      ChatMessage hostMessage = new ChatMessage(bean.senderUserid, bean.senderIconUrl, bean.senderNickname, bean.postTime);
      hostMessage.status = 1;
      hostMessage.appendEmotionCount(bean.emotionURL, addEmotion, bean.postTime);
      final int addedIndex = messages.insertSorted(hostMessage);
      if (addedIndex > 0) {
        ChatMessage previous = messages.get(addedIndex - 1);
        if (previous != null) {
          if (previous.kind == 1
              && previous.messageId == hostMessage.messageId) {
            ChatMessage oldMessage = messagesById.get(bean.liveMsgID, null);
            if (oldMessage != null) {
              int removeEmotion = oldMessage.removeEmotion(
                  FormatUtils.parseIntOr(bean.emotionURL, Integer.MIN_VALUE));
              previous.appendEmotionCount(bean.emotionURL, removeEmotion, bean.postTime);
              if (oldMessage.isEmotionEmpty()) {
                messages.remove(oldMessage);
              }
            }

            previous.appendEmotionCount(bean.emotionURL, addEmotion, bean.postTime);
            messagesById.put(bean.liveMsgID, previous);
            messages.remove(hostMessage);
          } else {

            // 直接添加
            ChatMessage oldMessage = messagesById.get(bean.liveMsgID, null);
            if (oldMessage != null) {
              int removeEmotion = oldMessage.removeEmotion(
                  FormatUtils.parseIntOr(bean.emotionURL, Integer.MIN_VALUE));
              hostMessage.appendEmotionCount(bean.emotionURL, removeEmotion, bean.postTime);
              if (oldMessage.isEmotionEmpty()) {
                messages.remove(oldMessage);
              }
            }
            messagesById.put(bean.liveMsgID, hostMessage);
          }
        } else {
          messagesById.put(bean.liveMsgID, hostMessage);
        }
      } else {

        // 首个元素
        messagesById.put(bean.liveMsgID, hostMessage);
      }
    } else {

      // 普通消息
      ChatMessage anoMessage = new ChatMessage(bean);
      messages.add(anoMessage);
    }
    return true;
  }

  @Override public boolean isPlaying(ChatMessage message) {
    // Matching by liveMsgID means a row rebound for the same bean still reports playing.
    long liveMsgID = message.getData().liveMsgID;
    return playingMessage != null && playingMessage.liveMsgID == liveMsgID;
  }

  @Override public void startPlayback(final ChatMessage c) {
    final LiveMessageBean bean = c.getData();
    // Tapping the clip that is already current returns without restarting it. Tapping a different
    // one clears the old state and refreshes the list so its animation resets, and then this bean
    // becomes current.
    if (playingMessage != null) {
      if (playingMessage.liveMsgID == bean.liveMsgID) {
        return;
      } else {
        playingMessage = null;
        notifyDataSetChanged();
      }
    }
    this.playingMessage = bean;
    final String url = bean.content;
    // The cache path sits under cacheDir and is built from a file name generated from the URL plus
    // the URL's file extension.
    final String path = LocalFileUtil.getVoiceMessagePath(cacheDir, String.format("%s%s", LocalFileUtil.generateFileName(url), LocalFileUtil.getFileExtension(url)));

    if (LogUtil2.isDebugEnabled()) {
      LogUtil2.debug("RunChatAdapter", "[chat voice cache path] = " + path);
    }

    try {
      // Playback starts in onUpdate, which logs the finished download; onSuccess only logs
      // progress.
      DownloadTask task = new DownloadTask(context, url, path, new AuthListener.Adapter2() {

        @Override public void onSuccess(DownloadTask downloadTask) {
          if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("RunChatAdapter", "[download progress] = " + downloadTask.getProgress());
          }
        }

        @Override public void onUpdate(DownloadTask task) {
          LogUtil2.debug("RunChatAdapter", "download finished");
          if (fileCache != null) {
            // When the clip ends, playingMessage is cleared only if it still points at this bean,
            // since a later startPlayback may have replaced it. The list is then refreshed so the
            // animation resets.
            fileCache.play(path, new MediaPlayUtil.PlayCompleteCallback(bean) {
              @Override
              public void onComplete(Object object) {
                LiveMessageBean finished = (LiveMessageBean) object;
                if (finished != null) {
                  if (playingMessage != null && playingMessage.liveMsgID == bean.liveMsgID) {
                    playingMessage = null;
                  }
                  notifyDataSetChanged();
                }
              }
            });
          }
        }
      });
      task.execute();
    } catch (Exception e) {
      // 语音文件下载异常
      if (LogUtil2.isErrorEnabled()) {
        LogUtil2.error("RunChatAdapter", "download file error");
      }
    }
  }

  /**
   * Stops the clip through the static MediaPlayUtil.stopCurrent, not through fileCache. It does
   * not refresh the list, so VoiceViewHolder resets its own animation before calling this.
   */
  @Override public void stopPlayback() {
    MediaPlayUtil.stopCurrent();
    playingMessage = null;
  }

  /**
   * Holders call this for taps on a nickname, text or emotion panel, and for a long press on a
   * voice bubble.
   */
  public interface MessageClickListener {
    void onMessageClick(ChatMessage message);
  }
}
