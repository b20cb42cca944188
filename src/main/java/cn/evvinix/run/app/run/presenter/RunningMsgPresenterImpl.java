/*
 * Runs the chat side of a live run: it sends the runner's text, reply, voice and emotion messages
 * to the live room and pulls comments and emotions back into the RunDataView. showFragment must
 * come first, because it binds the fragment, creates the EmotionHandler and listeners, restores
 * saved cursors, then requests comments and starts the emotion poll. The cursors (msgNum,
 * commentTs, emotionTs and the point counts) are shared by the request builders and reset from
 * replies, and all but commentNum are mirrored to PreferenceUtil so a recreated screen can resume.
 * Emotions are polled in a loop: EmotionHandler message 1 calls requestEmotions, and its listener
 * schedules the next message 1. The loop runs until onDestroy2 or a lost network clears the
 * handler.
 */
package cn.evvinix.run.app.run.presenter;

import de.greenrobot.event.EventBus;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.common.model.FlagHolder;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.app.run.view.RunDataView;
import cn.evvinix.run.gear.GearUtil;
import cn.evvinix.run.gear.message.EmotionMsg;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.LiveEmotionsForRunnerRequest;
import cn.evvinix.run.message.LiveEmotionsForRunnerResponse;
import cn.evvinix.run.message.LiveForRunnerRequest;
import cn.evvinix.run.message.LiveForRunnerResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Between showFragment and onDestroy2 the presenter is registered on EventBus and MessageHandler,
 * so onEvent and CommentsListener can fire at any time in that span.
 */
public class RunningMsgPresenterImpl extends BasePresenter<RunDataView> implements RunningView {
    /**
     * Comments request state: 0 not requested or network lost, 1 request sent, 2 reply accepted, 3
     * reply rejected or timed out; onEnterLiveRoom requests again only from 0 or 3.
     */
    private int enterState = 0;
    /**
     * Set by a manual recover and sent with each comments request until an accepted comments reply
     * clears it.
     */
    private boolean manualRecover;
    /**
     * Emotion cursor passed to LiveEmotionsForRunnerRequest; replaced by each successful emotions
     * reply and each applied live content.
     */
    private long emotionTs;
    /**
     * Comment timestamp cursor sent with comments and chat requests; reset by accepted comments
     * replies and by applied live content.
     */
    private long commentTs;
    /**
     * Message offset for requestComments and sendMessage; after a comments reply it is the number
     * of locally known messages, after a send reply contentStartIndex plus the contents received.
     */
    private int msgNum;
    /**
     * stepPointNum and heartratePointNum are set in applyLiveContent to their start index plus the
     * points received, and sent with every chat request.
     */
    private int stepPointNum;
    private int heartratePointNum;

    /**
     * Set in applyLiveContent to wayPointStartIndex plus the way points received, and only sent
     * with chat requests; it is neither persisted nor restored.
     */
    private int commentNum;
    private CommentsListener commentsListener;
    private EmotionsListener emotionsListener;
    private EmotionHandler emotionHandler;
    private Fragment fragment;
    /**
     * Every message accepted so far, used by filterNewComments to drop repeats by liveMsgID; it
     * only grows.
     */
    private List<LiveMessageBean> comments = new ArrayList<>();
    /**
     * Wall-clock millis when the last emotion poll was scheduled; dispatchEmotions uses it to
     * space polls at least 10 s apart.
     */
    private long lastRetryTime;
    /**
     * Living id captured in showFragment; chat requests use it and send replies are accepted only
     * when their liveID equals it.
     */
    private String runnerId;
    /**
     * Pending reply target set by showLiveRoom; sendText consumes it for one message.
     */
    private ChatMessage liveRoomInfo;
    /**
     * Own user id, used so voice comments sent by this user are not downloaded and replayed.
     */
    private long selfUserId;


    public RunningMsgPresenterImpl(RunDataView view) {
        super(view);
    }

    @Override
    public void showProgress(int emotion) {
        // Emotion messages go out as type 4, so their reply is handled by SendRunnerStateListener.
        sendMessage(createEmotionMessage(emotion));
    }

    @Override
    public void showFragment(Fragment f) {
        // fragment must be set before recoverState and downloadVoice, which read its arguments and
        // context.
        fragment = f;
        runnerId = MyApplication.getLivingId();
        // Created once; a no-argument Handler binds to the looper of the calling thread, so every
        // handleMessage call runs on that thread.
        if (emotionHandler == null) {
            emotionHandler = new EmotionHandler();
        }
        selfUserId = MyApplication.getSyncedAtUnused();
        // Listeners must exist before the requests below are built, since requestComments and
        // requestEmotions attach them.
        registerListeners();
        // Restores cursors before onEnterLiveRoom so the first requests continue from the saved
        // positions instead of zero.
        recoverState();
        onEnterLiveRoom();
        syncVoiceState();
        showUserInfo();
    }

    @Override
    public void showLiveRoom(ChatMessage info) {
        liveRoomInfo = info;
    }

    @Override
    public void sendText(CharSequence message) {
        // A pending reply target turns the text into a reply; it is cleared so only this one
        // message replies.
        if (liveRoomInfo != null) {
            sendMessage(createLocalMessage(message.toString(), liveRoomInfo.messageId, liveRoomInfo.text));
            liveRoomInfo = null;
        } else {
            sendMessage(createTextMessage(message.toString()));
        }
    }

    @Override
    public void showTips(String voicePath, int length) {
        // The voice file path travels in content with an empty url and the length as duration;
        // receivers pass content to downloadVoice.
        sendMessage(createVoiceMessage(voicePath, length));
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(getClassName(), "发送语音消息 path=" + voicePath + " duration=" + length);
        }
    }

    @Override
    public void dismissDialog() {
        // Once false, syncVoiceState stops calling onRecordStart on later showFragment calls.
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_SHOW_VOICE_DIALOG, false);
        view.getClassName();
    }

    /**
     * Shared builder: sender fields come from the current user profile and the post time is now.
     * The remaining fields are zero or null, so no reply target is set. The constructor takes url
     * before content.
     */
    private LiveMessageBean createMessage(byte type, String content, String url, int length) {
        UserBaseInfoBean user = MyApplication.getUserProfile();

        return new LiveMessageBean(user.userid, user.iconUrl,
                user.nickname, user.from, type, TimeHelper.currentMillis(), url, content,
                length, 0L, (byte) 0, 0, null);
    }

    private LiveMessageBean createEmotion(EmotionMsg msg) {
        return null;
    }

    /**
     * The emotion code travels as its decimal string in content and in emotionURL, where the rooms read it.
     */
    private LiveMessageBean createEmotionMessage(int emotion) {
        String sendMsg = "" + emotion;

        return createMessage((byte) 4, sendMsg, sendMsg, 0);
    }

    private LiveMessageBean createTextMessage(String text) {

        return createMessage((byte) 0, text, "", 0);
    }

    private LiveMessageBean createLocalMessage(String message, long id, String name) {
        // The reply target is a bare user bean holding liveRoomInfo.messageId as its id and
        // liveRoomInfo.text as its name; every other field is zero or null.
        UserBaseInfoBean replyTo = new UserBaseInfoBean(id, null, name, (byte) 0, (short) 0, (byte) 0, (byte) 0, 0.0f, 0.0f, null, (byte) 0, 0, null, null, (short) 0, null, 0);

        UserBaseInfoBean user = MyApplication.getUserProfile();

        // Same fields as createMessage, but with type 0 and the reply target set.
        return new LiveMessageBean(user.userid, user.iconUrl,
                user.nickname, user.from, (byte) 0, TimeHelper.currentMillis(), "", message,
                0, 0L, (byte) 0, 0, replyTo);
    }


    private LiveMessageBean createVoiceMessage(String url, int length) {
        return createMessage((byte) 2, url, "", length);
    }

    // Drops type-1 messages and already known messages (except type 4), then remembers the rest.
    private List<LiveMessageBean> filterNewComments(List<LiveMessageBean> newComments) {
        // Null or empty input returns null, which dispatchComments treats as nothing new.
        if (newComments != null && newComments.size() > 0) {
            // Removal happens only inside the loop over known comments, so while comments is empty
            // the batch is kept whole, type 1 included; the input list itself is edited.
            for (int i = 0; i < comments.size(); i++) {
                for (int j = 0; j < newComments.size(); j++) {
                    LiveMessageBean message = newComments.get(j);
                    if (message.contentType == 1) {
                        // j-- keeps the index on the element that slid into the removed slot.
                        newComments.remove(j);
                        j--;
                    } else if (comments.get(i).liveMsgID == message.liveMsgID) {
                        // Repeated type 4 emotions are kept and appended again. With known ids 5
                        // and 7, the batch [7 type 0, 7 type 4, 9 type 0] becomes [7 type 4, 9
                        // type 0].
                        if (message.contentType != 4) {
                            newComments.remove(j);
                            j--;
                        }
                    }
                }
            }
            if (newComments.size() > 0) {
                comments.addAll(newComments);
            }
            // May be an empty list when every message was filtered out.
            return newComments;
        }

        return null;
    }

    private void sendMessage(LiveMessageBean message) {
        // The request carries the current cursors as kept by applyLiveContent and the two request
        // listeners.
        TeletoriumChatRequest request = new TeletoriumChatRequest(runnerId, commentNum, msgNum,
                message, emotionTs, commentTs, stepPointNum, heartratePointNum);
        // The listener follows the content type: 2 voice, 4 emotion, anything else text; all three
        // feed a matching reply into applyLiveContent.
        if (message.contentType == (short) 2) {
            request.setListener(new SendAudioListener());
        } else if (message.contentType == (short) 4) {
            request.setListener(new SendRunnerStateListener());
        } else {
            request.setListener(new SendTextListener());
        }

        // The built request is handed to unregisterEvent, as requestEmotions and requestComments
        // do.
        unregisterEvent(request);
    }

    /**
     * Stores the post time of the last handled message; getCommentTs reads it back to skip
     * messages already played.
     */
    private void saveCommentTs(long newCommentTs) {
        PreferenceUtil.putLong(PreferenceUtil.KEY_LAST_POST_TIME, newCommentTs);
    }

    private void applyLiveContent(LiveContentBean content) {
        // Each count is zero when its list or any parent is null, so a reply without detail leaves
        // a point cursor at its start index; e.g. contentStartIndex 10 with 3 contents gives
        // msgNum 13.
        int commentsCount = (content.contents != null ? content.contents.size() : 0);
        int waypointSize = (content.detail != null && content.detail.geoInfo != null && content.detail.geoInfo.wayPoints != null ? content.detail.geoInfo.wayPoints.size() : 0);
        int stepsSize = (content.detail != null && content.detail.geoInfo != null && content.detail.geoInfo.stepPoints != null ? content.detail.geoInfo.stepPoints.size() : 0);
        int heartrateSize = (content.detail != null && content.detail.geoInfo != null && content.detail.geoInfo.heartratePoints != null ? content.detail.geoInfo.heartratePoints.size() : 0);
        commentNum = content.wayPointStartIndex + waypointSize;
        msgNum = commentsCount + content.contentStartIndex;
        emotionTs = content.emotionTS;
        commentTs = content.commentTS;
        stepPointNum = stepsSize + content.stepPointStartIndex;
        heartratePointNum = content.heartratePointStartIndex + heartrateSize;

        // Persisted so recoverState can restore them after the screen is recreated; commentNum is
        // not saved.
        PreferenceUtil.putLong(PreferenceUtil.KEY_EMOTION_TS, emotionTs);
        PreferenceUtil.putLong(PreferenceUtil.KEY_COMMENT_TS, commentTs);
        PreferenceUtil.putInt(PreferenceUtil.KEY_MSG_NUM, msgNum);
        PreferenceUtil.putInt(PreferenceUtil.KEY_HEARTRATE_POINT_NUM, heartratePointNum);
        PreferenceUtil.putInt(PreferenceUtil.KEY_STEP_POINT_NUM, stepPointNum);

        // contents may be null; filterNewComments then returns null and nothing is dispatched.
        List<LiveMessageBean> newComments = filterNewComments(content.contents);
        dispatchComments(newComments);
    }

    /**
     * Handles three message kinds on its looper: what 0 shows a scheduled voice emotion, what 2 an
     * emotion comment, and what 1 fires the next emotions request.
     */
    private class EmotionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtil2.debug(getClassName(), "EmotionHandler");
            if (msg.what == 0) {
                LiveMessageBean tempMessage = (LiveMessageBean) msg.obj;
                // Each shown message moves the stored last post time to its own postTime.
                saveCommentTs(tempMessage.postTime);
                view.addRecord(tempMessage);
            } else if (msg.what == 2) {
                LiveMessageBean tempMessage = (LiveMessageBean) msg.obj;
                saveCommentTs(tempMessage.postTime);
                view.addRecord(tempMessage);
            } else if (msg.what == 1) {
                requestEmotionsFromHandler();
            }
        }

        private void requestEmotionsFromHandler() {
            LogUtil2.debug(getClassName(), "handleRequestEmotion");
            requestEmotions();
        }
    }

    private void dispatchComments(List<LiveMessageBean> increComments) {
        if (increComments != null && increComments.size() > 0) {
            LogUtil2.debug(getClassName(), "onCommentsReceived increComments size = " + increComments.size());
            // The whole batch goes to the view; the loop below only picks which ones to play.
            view.setRecords(increComments);
            // Only messages newer than the stored time are handled, and the bar rises as they go:
            // with stored 100 and post times 150, 120, 200, the 150 and 200 ones are handled, 120
            // is skipped and 200 is saved.
            long lastPostTime = getCommentTs();
            for (LiveMessageBean comment : increComments) {
                if (comment.postTime > lastPostTime) {
                    // Voice comments from other users are downloaded and queued for playback; own
                    // ones are not.
                    if (comment.contentType == 2 && comment.senderUserid != selfUserId) {
                        downloadVoice(comment.content);
                    } else if (comment.contentType == 4) {
                        if (emotionHandler != null) {
                            // Emotion comments are shown through the handler as what 2, so they
                            // are added after this method returns.
                            emotionHandler.obtainMessage(2, comment).sendToTarget();
                        }
                    }
                    lastPostTime = comment.postTime;
                }
            }
            saveCommentTs(lastPostTime);
            // Sent to GearUtil only when its service is connected, and then the full batch goes,
            // not just the handled part.
            if (GearUtil.isServiceConnected()) {
                GearUtil.sendLiveComments(increComments);
            }
        } else {
            LogUtil2.debug(getClassName(), "onCommentsReceived increComments size = 0");
        }
    }

    private void downloadVoice(final String url) {
        // The cache file name is derived from the url plus its extension, inside the folder for
        // the current living id, so the same url maps to the same path.
        String cachePath = LocalFileUtil.getVoiceMessagePath(MyApplication.getLivingId(), String.format("%s%s", LocalFileUtil.generateFileName(url), LocalFileUtil.getFileExtension(url)));
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(getClassName(), "[chat voice cache path] = " + cachePath);
        }
        try {
            // fragment must be set by showFragment; any exception while starting the task is only
            // logged.
            new DownloadTask(fragment.getContext(), url, cachePath, new AuthListener.Adapter2() {
                @Override
                public void onUpdate(DownloadTask who) {
                    LogUtil2.debug(RunningMsgPresenterImpl.this.getClassName(), "download finished");
                    // Playback is queued once the download reports an update.
                    AudioUtil.getInstance().scheduleSound(cachePath);
                }
            }).execute();
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error(getClassName(), "download file error");
            }
        }
    }

    private void dispatchEmotions(List<LiveMessageBean> increVoiceEmotions) {
        long emotionsDuration = 0;
        if (increVoiceEmotions != null && increVoiceEmotions.size() > 0) {
            LogUtil2.debug(getClassName(), "onVoiceEmotionsReceived.increVoiceEmotions = " + increVoiceEmotions.size());
            long delay = 0;
            for (LiveMessageBean ve : increVoiceEmotions) {
                // Only emotions newer than the stored last post time are scheduled; each what 0
                // message saves its own post time when shown.
                if (ve.postTime > getCommentTs()) {
                    Message msg2 = Message.obtain();
                    msg2.what = 0;
                    msg2.obj = ve;
                    if (emotionHandler != null) {
                        emotionHandler.sendMessageDelayed(msg2, delay);
                    }
                    // the next emotion starts once every one before it has played
                    delay += ve.duration + 5;
                    // emotionsDuration ends as the total delay; durations 3000 and 2000 ms give
                    // play delays 0 and 3005 and a total of 5010.
                    emotionsDuration = delay;
                }
            }
            if (GearUtil.isServiceConnected()) {
                GearUtil.sendLiveEmotions(increVoiceEmotions);
            }
        }
        // poll for new emotions again, at most once every 10 seconds
        if (emotionHandler != null) {
            // A pending poll (what 1) is never doubled. If the last poll was scheduled less than
            // 10 s ago, this one is put off until those 10 s are up.
            if (!emotionHandler.hasMessages(1)) {
                // Example: with no emotions and a poll scheduled 4 s ago, max(0, 6000) puts the
                // next poll 6 s out; after scheduled playback the poll waits until its total delay
                // has passed.
                emotionHandler.sendEmptyMessageDelayed(1, Math.max(emotionsDuration, lastRetryTime + 10 * 1000 - System.currentTimeMillis()));
                lastRetryTime = System.currentTimeMillis();
            }
        }
    }

    private void dispatchCountEmotions(List<LiveMessageBean> mergedCountEmotions) {
        if (mergedCountEmotions != null && mergedCountEmotions.size() > 0) {
            // Count emotions reach the view only when present; an empty or null list is just
            // logged.
            view.setRecords(mergedCountEmotions);
        } else {
            LogUtil2.debug(getClassName(), "emotions is empty");
        }
    }

    private void onEnterLiveRoom() {
        LogUtil2.debug(getClassName(), "enterLiveRoom()");
        // Comments are requested again only when none was sent yet or the last one failed;
        // emotions are requested on every call.
        if ((enterState == 0 || enterState == 3) && enterState != 1) {
            requestComments();
            // Marked 1 while the request is out so a second call cannot send another.
            enterState = 1;
        }
        requestEmotions();
    }

    private class CommentsListener extends TimeoutListener<LiveForRunnerResponse> {
        /**
         * Attached to each comments request and also registered for message type 54 in
         * registerListeners.
         */
        private CommentsListener() {
            super(RunningMsgPresenterImpl.this.getClassName());
        }

        @Override
        public void onResponse(LiveForRunnerResponse response) {
            String className = getClassName();
            LogUtil2.debug(className, "CommentsListener.handleMessage");
            // A reply counts only when it has no error and its liveID equals the current living
            // id; anything else sets state 3 so the next onEnterLiveRoom retries.
            if (response != null
                    && response.getErrCode() == 0
                    && response.getLiveID() != null
                    && TextUtils.equals(response.getLiveID(), MyApplication.getLivingId())) {
                // Once a reply is accepted, later comments requests go out without the recover
                // flag.
                manualRecover = false;
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.error(className, "[LiveForRunnerResponse hashcode]=" + response.hashCode());
                    LogUtil2.debug(className, "[LiveForRunnerResponse] = " + response);
                }
                List<LiveMessageBean> newComments = response.getContents();

                if (newComments != null && newComments.size() > 0) {
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(className, "[Comments] = " + newComments.toString());
                        LogUtil2.debug(className, "[MessageOffset] = " + response.getMessageOffset());
                        LogUtil2.debug(className, "[Comments size] = " + newComments.size());
                    }
                    List<LiveMessageBean> increComments = filterNewComments(newComments);
                    dispatchComments(increComments);

                    // msgNum becomes the count of locally known messages, not a server value; both
                    // cursors are persisted for recoverState.
                    msgNum = comments.size();
                    commentTs = response.getCommentTS();
                    PreferenceUtil.putInt(PreferenceUtil.KEY_MSG_NUM, msgNum);
                    PreferenceUtil.putLong(PreferenceUtil.KEY_COMMENT_TS, commentTs);
                }
                // State 2 is set even when the reply held no comments.
                enterState = 2;
            } else {
                enterState = 3;
            }
        }

        @Override
        public void onTimeout() {
            LogUtil2.debug(getClassName(), "CommentsListener.handleError");
            enterState = 3;
        }
    }

    private class SendTextListener extends TimeoutListener<TeletoriumMessage> {
        SendTextListener() {
            super(RunningMsgPresenterImpl.this.getClassName());
        }

        @Override
        public void onResponse(TeletoriumMessage response) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(getClassName(), "[SendTextMessageListener.receive] = " + response.toJson());
            }
            LiveContentBean liveContent = response.getLiveContent();
            // A reply is accepted only for the living id captured in showFragment; otherwise the
            // user sees the failure toast.
            if (liveContent != null && TextUtils.equals(liveContent.liveID, runnerId)) {
                applyLiveContent(liveContent);
            } else {
                showToastMessage("发送失败, 稍后重试");
                LogUtil2.debug(getClassName(), "SendTextMessageListener sent text error");
            }
        }

        @Override
        public void onTimeout() {
            showToastMessage("发送失败, 稍后重试");
            LogUtil2.debug(getClassName(), "SendTextMessageListener.handleError");
        }
    }

    private class SendRunnerStateListener extends TimeoutListener<TeletoriumMessage> {
        SendRunnerStateListener() {
            super(RunningMsgPresenterImpl.this.getClassName());
        }

        @Override
        public void onResponse(TeletoriumMessage response) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(getClassName(), "[SendRunnerStateEmotionListener.receive] = " + response.toJson());
            }
            LiveContentBean liveContent = response.getLiveContent();
            // Same acceptance rule as SendTextListener, but mismatches are only logged and
            // timeouts are ignored.
            if (liveContent != null && TextUtils.equals(liveContent.liveID, runnerId)) {
                applyLiveContent(liveContent);
            } else {
                LogUtil2.debug(getClassName(), "SendRunnerStateEmotionListener.LiveContentBean not equals");
            }
        }

        @Override
        public void onTimeout() {
        }
    }

    private class SendAudioListener extends TimeoutListener<TeletoriumMessage> {
        SendAudioListener() {
            super(RunningMsgPresenterImpl.this.getClassName());
        }

        @Override
        public void onResponse(TeletoriumMessage response) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(getClassName(), "[SendAudioMessageListener.receive] = " + response.toJson());
            }
            LiveContentBean liveContent = response.getLiveContent();
            // Failure also plays the send-failed sound, both on a mismatched reply and on timeout.
            if (liveContent != null && TextUtils.equals(liveContent.liveID, runnerId)) {
                applyLiveContent(liveContent);
            } else {
                showToastMessage("发送失败, 稍后重试");
                AudioUtil.getInstance().playSendFailed();
            }
        }

        @Override
        public void onTimeout() {
            showToastMessage("发送失败, 稍后重试");
            AudioUtil.getInstance().playSendFailed();
            LogUtil2.debug(getClassName(), "SendAudioMessageListener.handleError");
        }
    }

    private class EmotionsListener extends TimeoutListener<LiveEmotionsForRunnerResponse> {
        private EmotionsListener() {
            super(RunningMsgPresenterImpl.this.getClassName());
        }

        @Override
        public void onResponse(LiveEmotionsForRunnerResponse response) {
            String className = getClassName();
            LogUtil2.debug(className, "EmotionsListener.handleMessage");

            if (response != null && response.getErrCode() == 0) {
                // The new emotion cursor is kept even when no voices came back, so the next
                // request sends it.
                emotionTs = response.getEmotionTs();
                List<LiveMessageBean> filteredVoiceEmotions = response.getVoices();
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(className, "[LiveEmotionsForRunnerResponse] = " + response.toString());
                    LogUtil2.debug(className, "[getEmotionTS] = " + emotionTs);
                    LogUtil2.debug(className, "[filteredVoiceEmotions size] = " + (filteredVoiceEmotions == null ? 0 : filteredVoiceEmotions.size()));
                }
                // Non-empty voices go through dispatchEmotions, which plays them and schedules the
                // next poll itself.
                if (filteredVoiceEmotions != null && filteredVoiceEmotions.size() > 0) {
                    dispatchEmotions(filteredVoiceEmotions);
                } else if (emotionHandler != null) {
                    // Empty or failed replies poll again in 10 s, by when the 10 s of the throttle
                    // in dispatchEmotions are always up.
                    if (!emotionHandler.hasMessages(1)) {
                        emotionHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                        lastRetryTime = System.currentTimeMillis();
                    }
                }
                List<LiveMessageBean> mergedCountEmotions = response.getEmotions();
                // Count emotions are handled whether or not voices came back.
                dispatchCountEmotions(mergedCountEmotions);
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(className, "[mergedCountEmotions size] = " + (mergedCountEmotions != null ? mergedCountEmotions.size() : 0));
                }
            } else {
                // An error reply keeps the old cursor and retries in 10 s, unless a poll is
                // already pending.
                if (emotionHandler != null) {
                    if (!emotionHandler.hasMessages(1)) {
                        emotionHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                        lastRetryTime = System.currentTimeMillis();
                    }
                }
            }
        }

        @Override
        public void onTimeout() {
            LogUtil2.debug(getClassName(), "EmotionsListener.handleError");
            if (emotionHandler != null) {
                // Timeouts retry the same way, again without doubling a pending poll.
                if (!emotionHandler.hasMessages(1)) {
                    emotionHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                    lastRetryTime = System.currentTimeMillis();
                }
            }
        }
    }

    private void syncVoiceState() {
        // Defaults to true, so until dismissDialog stores false each showFragment calls
        // onRecordStart.
        boolean isDialogShow = PreferenceUtil.getBoolean(PreferenceUtil.KEY_SHOW_VOICE_DIALOG, true);
        if (isDialogShow) {
            view.onRecordStart();
        } else {
            view.getClassName();
        }
    }

    private void recoverState() {
        // Runs only when the fragment was started with INTENT_RECOVER; the cursors come back from
        // the values applyLiveContent and the listeners persisted, with commentNum left at zero.
        if (fragment.getArguments() != null) {
            boolean recoverFlag = fragment.getArguments().getBoolean("INTENT_RECOVER", false);
            if (recoverFlag) {
                String className = getClassName();

                LogUtil2.debug(className, "界面被销毁，恢复");
                commentTs = PreferenceUtil.getLong(PreferenceUtil.KEY_COMMENT_TS);
                emotionTs = PreferenceUtil.getLong(PreferenceUtil.KEY_EMOTION_TS);
                msgNum = PreferenceUtil.getInt(PreferenceUtil.KEY_MSG_NUM);
                heartratePointNum = PreferenceUtil.getInt(PreferenceUtil.KEY_HEARTRATE_POINT_NUM);
                stepPointNum = PreferenceUtil.getInt(PreferenceUtil.KEY_STEP_POINT_NUM);

                AnalyticsReporter.reportRecoverFromKilled(MyApplication.getInstance(), MyApplication.getSyncedAtUnused(), MyApplication.getLivingId(), DeviceInfoUtil.getDeviceModelInfo());
                LogUtil2.debug(className, "mCommentTS = " + commentTs + " mEmotionTS = " + emotionTs + " mMsgNum = " + msgNum + " mHeartratePointNum = " + heartratePointNum + " mStepPointNum = " + stepPointNum);
                boolean isManuRecover = PreferenceUtil.getBoolean("KEY_IS_RECOVER_MANULLY", false);
                // A manual recover is handled once: the flag is cleared, manualRecover is set for
                // the comments request, and resetSync refetches from the start.
                if (isManuRecover) {
                    LogUtil2.debug(className, "应用重新启动，恢复跑步");
                    manualRecover = true;
                    AnalyticsReporter.reportLongOp206((short) 1, PreferenceUtil.getLong(PreferenceUtil.KEY_RECOVER_EVENT_VALUE));
                    PreferenceUtil.putBoolean("KEY_IS_RECOVER_MANULLY", false);
                    resetSync();
                    afterRecover();
                }
            }
        }
    }

    private void afterRecover() {
    }

    private void resetSync() {
        // Zeroing the cursors asks for comments and emotions from the start; the stored last post
        // time is untouched, so items already handled are not played again.
        msgNum = 0;
        commentTs = 0;
        requestComments();

        emotionTs = 0;
        requestEmotions();
    }

    private void showUserInfo() {
        LoginResponseMessage loginInfo = MyApplication.getLoginInfo();
        if (loginInfo != null) {
            EnterpriseEntryInfo info = loginInfo.getEnterpriseBean();
            if (info != null && !TextUtils.isEmpty(info.logoUrl)) {
                view.updateShareInfo(info.logoUrl, info.entryUrl);
            }
        }
    }

    private void requestEmotions() {
        LogUtil2.debug(getClassName(), "requestEmotions");
        // Skipped while there is no living id; no reply then arrives to schedule a poll, so the
        // loop stops until onEnterLiveRoom runs again.
        if (!TextUtils.isEmpty(MyApplication.getLivingId())) {

            LiveEmotionsForRunnerRequest request = new LiveEmotionsForRunnerRequest(MyApplication.getLivingId(), emotionTs);
            request.setListener(emotionsListener);
            unregisterEvent(request);
        }
    }

    private long getCommentTs() {
        // Defaults to 0, so with nothing stored every message counts as new.
        return PreferenceUtil.getLong(PreferenceUtil.KEY_LAST_POST_TIME, 0L);
    }

    private void requestComments() {
        LogUtil2.debug(getClassName(), "getComments");
        if (!TextUtils.isEmpty(MyApplication.getLivingId())) {
            // Uses the current living id rather than runnerId, with msgNum as offset, commentTs
            // and manualRecover.
            LiveForRunnerRequest request = new LiveForRunnerRequest(MyApplication.getLivingId(), msgNum, commentTs, manualRecover);
            request.setListener(commentsListener);
            unregisterEvent(request);
        }
    }

    private void registerListeners() {
        // New listener objects are made on every call; unregisterListeners removes only the latest
        // comments listener.
        commentsListener = new CommentsListener();
        MessageHandler.getInstance().addTypeListener(54, commentsListener);

        // The emotions listener is only attached to requests, not registered by type.
        emotionsListener = new EmotionsListener();

        // EventBus registration is what delivers the onEvent methods below.
        EventBus.getDefault().register(this);
    }

    private void unregisterListeners() {
        MessageHandler.getInstance().removeTypeListener(54, commentsListener);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        if (emotionHandler != null) {
            // Clearing the handler stops pending playback and the emotion poll; nulling it makes
            // late replies skip scheduling.
            emotionHandler.removeCallbacksAndMessages(null);
            emotionHandler = null;
        }
        unregisterListeners();
    }

    @Override
    public String getClassName() {
        return "RunningMsgPresenterImpl";
    }

    public void onEvent(FlagHolder flagHolder) {
        LogUtil2.debug(getClassName(), "network connected "
                + flagHolder.enabled);
        // Reconnecting re-enters the room, retrying comments if needed and restarting the emotion
        // poll; losing the network resets state to 0 and drops queued handler messages, which ends
        // the poll.
        if (flagHolder.enabled) {
            onEnterLiveRoom();
        } else {
            enterState = 0;
            if (emotionHandler != null) {
                emotionHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void onEvent(EmotionMsg emotionMsg) {
        LogUtil2.debug(getClassName(), "onEvent emotionMsg");
        LiveMessageBean send = createEmotion(emotionMsg);
        sendMessage(send);
    }

    @Override
    public ChatMessage getLiveRoom() {
        return liveRoomInfo;
    }
}
