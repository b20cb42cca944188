/*
 * Runs a live-run viewing room. It restores cached room content, enters the room with resume
 * counters, merges each server batch into local lists for the view, and sends chat, voice and
 * emotion messages. showToast starts it: it stores the room id, reloads the cache and then calls
 * enterRoom. Enter replies, send replies and type-103 pushes all go to handleLiveUpdate, which
 * advances the shared counters that later requests carry. Lifecycle callbacks exit and re-enter
 * around pause and resume, a Handler loop sends heartbeats, LiveTimer ticks the shown duration,
 * and onStop2 saves everything back to the cache.
 */
package cn.evvinix.run.app.livingroom.view;

import rx.Observable;
import rx.functions.Action1;
import rx.Subscriber;
import de.greenrobot.event.EventBus;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;


import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.common.model.EmptyModel;
import cn.evvinix.run.app.common.model.FlagHolder;
import cn.evvinix.run.app.living.cache.LiveContentCache;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.app.livingroom.view2.LivingRoomView;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.EnterTeletoriumRequest;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.ExitTeletoriumRequest;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.HeartbeatMessage;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.LiveContentSyncMessage;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.LivingBannerRequest;
import cn.evvinix.run.message.LivingBannerResponse;
import cn.evvinix.run.message.LivingUserEnterpriseInfoRequest;
import cn.evvinix.run.message.LivingUserEnterpriseInfoResponse;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;

import com.amap.api.maps.model.PolylineOptions;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LivingRoomPresenterImpl extends BasePresenter<LivingRoomView> implements ChatView {
    /**
     * Tick interval in milliseconds for LiveTimer. Each tick adds one to elapsedSeconds, so that
     * counter reads as seconds only while ticks arrive about once per SCAN_DURATION.
     */
    private static final long SCAN_DURATION = 1000;
    /**
     * Delay in milliseconds between heartbeats. startHeartbeat reposts its task with this delay
     * each time it runs, which gives one HeartbeatMessage about every ten seconds while the loop
     * is active.
     */
    private static final long HEARTBEAT_INTERVAL = 10000L;

    //直播间状态
    private static final int STATE_IDLE = 0;
    /**
     * enterRoom sets ENTERING before the request is passed on. EnterRoomListener moves it to
     * ENTERED or ENTER_FAILED, and exitRoom moves it to EXITED. onPause2 exits only from ENTERING
     * or ENTERED, and onResume2 re-enters only from ENTER_FAILED or EXITED, so the lifecycle alone
     * never leaves STATE_IDLE.
     */
    private static final int STATE_ENTERING = 1;
    private static final int STATE_ENTERED = 2;
    private static final int STATE_ENTER_FAILED = 3;
    private static final int STATE_EXITED = 4;

    /**
     * Full chat history of the room, seeded from the cache and grown by handleLiveUpdate. Its size
     * becomes msgNum after each update, so it also sets the message resume index sent to the
     * server.
     */
    private List<LiveMessageBean> contents = new ArrayList<LiveMessageBean>();
    /**
     * Emotion messages, kept apart from contents. An incoming emotion replaces a stored one with
     * the same liveMsgID instead of being dropped.
     */
    private List<LiveMessageBean> emotions = new ArrayList<LiveMessageBean>();
    /**
     * Accumulated track points. New batches are appended, and wayPointNum tracks how many have
     * been delivered.
     */
    private List<GeoWayPoint> points = new ArrayList<GeoWayPoint>();
    private List<HeartratePointBean> heartratePoints = new ArrayList<HeartratePointBean>();
    /**
     * Current step of the enter and exit cycle, always one of the STATE_ constants.
     */
    private int roomState = STATE_IDLE;
    /**
     * Message that the next text input replies to. setInputText uses it once and then clears it.
     */
    private ChatMessage pendingComment;

    /**
     * True until the first handleLiveUpdate. That first call hands the view the whole accumulated
     * history instead of only the increment.
     */
    private boolean firstLoad = true;
    /**
     * Latest room snapshot. It starts as the cached bean and is then replaced by each batch
     * handled in handleLiveUpdate; onStop2 saves it.
     */
    private LiveContentBean liveContent;
    /**
     * Resume counters sent with every enter and chat request, so the reply can hold only what this
     * client lacks. They are restored from the cache, advanced in handleLiveUpdate and written
     * back in onStop2.
     */
    private int msgNum;
    private int wayPointNum;
    private int stepPointNum;
    private int heartratePointNum;
    /**
     * Timestamps copied from the last received batch. They travel with the counters in each
     * request.
     */
    private long emotionTs;
    private long commentTs;
    private String livingId;

    private LiveTimer liveTimer;
    /**
     * Ticks counted by LiveTimer since the last server batch. handleLiveUpdate and updateCountdown
     * reset it to zero, and updateDistance adds it to the shown duration while the run is live.
     */
    private long elapsedSeconds;

    /**
     * Created lazily by startHeartbeat. stopHeartbeat(false) only drops pending posts, while
     * stopHeartbeat(true) also clears this reference, so the next start builds a fresh Handler and
     * task.
     */
    private Handler heartbeatHandler;
    private Runnable heartbeatTask;

    /**
     * Guards loadFinishedRunMap so that the finished track is built and drawn at most once per
     * presenter.
     */
    private boolean mapLoaded = false;

    /**
     * Each listener is created on first use and reused afterwards. A null messageListener means no
     * type-103 listener is registered.
     */
    private TeletoriumMessageListener messageListener;
    private EnterRoomListener enterListener;
    private SendMessageListener sendListener;

    public LivingRoomPresenterImpl(LivingRoomView view) {
        super(view);
    }

    @Override
    public void sendEmotion(int idx) {
        // The emotion id travels as a type-3 command message whose text is the decimal id;
        // emotion 2 is sent as "2".
        LiveMessageBean emotion = createCommandMessage(idx, null);
        sendMessage(emotion);
    }

    @Override
    public void onCreate2(Bundle saveInstanceState) {
        super.onCreate2(saveInstanceState);
        // Pairs with the unregister in onDestroy2. It lets the onEvent methods receive login and
        // network events.
        EventBus.getDefault().register(this);
    }


    /**
     * Stamps the message with the current user's id, icon, nickname and source and with the
     * current time. The fields after voiceLen are left zero or null, so the message has no reply
     * target.
     */
    private LiveMessageBean createMessage(byte contentType, String content, String icon, int voiceLen) {
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        long senderUserId = userInfo.userid;

        LiveMessageBean emotion = new LiveMessageBean(senderUserId, userInfo.iconUrl, userInfo.nickname, userInfo.from,
                contentType, TimeHelper.currentMillis(), icon, content, voiceLen, 0, (byte) 0, 0, null);
        return emotion;
    }

    /**
     * A null icon becomes an empty string. The index becomes decimal text through string
     * concatenation, so command 7 is sent as "7".
     */
    private LiveMessageBean createCommandMessage(int index, String icon) {
        if(icon == null) {
            icon = "";
        }
        return createMessage((byte) 3, ""+index, icon, 0);
    }

    @Override
    public void setReplyMessage(ChatMessage message) {
        pendingComment = message;
    }

    /**
     * Besides the message, the request carries every current resume counter, so the reply can
     * return the increment since those counters. SendMessageListener merges a successful reply
     * without the sync flag.
     */
    public void sendMessage(LiveMessageBean msg) {
        TeletoriumChatRequest request = new TeletoriumChatRequest(livingId, wayPointNum,
                msgNum, msg, emotionTs, commentTs, stepPointNum, heartratePointNum);
        if(sendListener == null) {
            sendListener = new SendMessageListener(getClassName());
        }
        request.setListener(sendListener);
        unregisterEvent(request);
    }

    /**
     * Builds a type-0 text message that also names a reply target. Only that target's id and name
     * are set; every other field of replyUser stays zero or null.
     */
    private LiveMessageBean createLocalMessage(String msg, long rid, String name) {
        UserBaseInfoBean replyUser = new UserBaseInfoBean(rid, null, name,
                (byte) 0, (short) 0, (byte)0, (byte)0,
                 0, 0, null, (byte)0, 0, null, null, (short)0, null, 0);
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        long senderUserId = userInfo.userid;

        LiveMessageBean message = new LiveMessageBean(senderUserId, userInfo.iconUrl, userInfo.nickname, userInfo.from,
                (byte) 0, TimeHelper.currentMillis(), "", msg, 0,
                0, (byte)0, 0, replyUser);
        return message;
    }

    private LiveMessageBean createTextMessage(String msg) {
        return createMessage((byte) 0, msg, "", 0);
    }

    @Override
    public void setInputText(CharSequence content) {
        // A pending reply supplies the target: its messageId is used as the id and its text as the
        // name. It is then cleared, so the next input goes out as plain text.
        if (pendingComment != null) {
            LiveMessageBean message = createLocalMessage(content.toString(),
                    pendingComment.messageId, pendingComment.text);
            sendMessage(message);
            pendingComment = null;
        } else {
            sendMessage(createTextMessage(content.toString()));
        }
    }

    private LiveMessageBean createVoiceMessage(String content, int voiceLen) {
        return createMessage((byte) 2, content, "", voiceLen);
    }

    @Override
    public void showToast(String content) {
        // content is taken as the room id. Every later request and every listener's room check
        // compares against this value.
        livingId = content;
        // The cache read is subscribed on the scheduler from getUiScheduler and observed on the
        // one from getIoScheduler. Because enterRoom is called inside the callback, the enter
        // request uses the restored counters whenever a cache entry exists.
        Observable.fromCallable(new Callable<LiveContentBean>() {
            @Override
            public LiveContentBean call() {
                return LiveContentCache.read(livingId);
            }
        }).subscribeOn(getUiScheduler()).observeOn(getIoScheduler()).subscribe(new Action1<LiveContentBean>() {
            @Override
            public void call(LiveContentBean liveContentBean) {
                LogUtil2.debug(getClassName(), "read cache LiveContentBean.contents.size = "+ (liveContentBean == null ? "0" : liveContentBean.contents.size()));
                LogUtil2.debug(getClassName(), "read cache LiveContentBean.emotions.size = "+ (liveContentBean == null ? "0" : liveContentBean.emotions.size()));

                // With no cache entry the fields keep their defaults. The counters stay at zero,
                // so the enter request asks for the room from the start, and the owner header,
                // logo and banner are not loaded here.
                liveContent = liveContentBean;
                if(liveContent != null) {
                    msgNum = liveContent.contentStartIndex;
                    wayPointNum = liveContent.wayPointStartIndex;
                    stepPointNum = liveContent.stepPointStartIndex;
                    heartratePointNum = liveContent.heartratePointStartIndex;
                    emotionTs = liveContent.emotionTS;
                    commentTs = liveContent.commentTS;
                    // Cached lists replace the empty defaults only when present, so a cache entry
                    // that lacks a list still leaves a usable empty list.
                    if(liveContent.contents != null) {
                        contents = liveContent.contents;
                    }
                    if(liveContent.emotions != null) {
                        emotions = liveContent.emotions;
                    }
                    if(liveContent.detail != null && liveContent.detail.geoInfo != null && liveContent.detail.geoInfo.wayPoints != null) {
                        points = liveContent.detail.geoInfo.wayPoints;
                        LogUtil2.error(getClassName(), "[cache point size] = " + points.size());
                    }

                    if(liveContent.detail != null && liveContent.detail.geoInfo != null && liveContent.detail.geoInfo.heartratePoints != null) {
                        heartratePoints = liveContent.detail.geoInfo.heartratePoints;
                        LogUtil2.error(getClassName(), "[cache heartrate point size] = " + heartratePoints.size());
                    }


                    view.showRecordMessage(liveContent.ownerUserid,
                            liveContent.ownerNickname, liveContent.ownerIconUrl);

                    showEnterpriseLogo(liveContent);
                    loadEnterpriseBanner();
                }

                // onRetry and enterRoom run whether or not a cache entry was found.
                view.onRetry();

                enterRoom();
            }
        });
        // Runs right after subscribing, not after the cache read finishes.
        refreshVoiceState();
    }

    @Override
    public void showEmotion(String content, int voiceLen) {
        // Sends a type-2 message whose text is content, which is logged as a path, and whose
        // length is voiceLen.
        LiveMessageBean message = createVoiceMessage(content, voiceLen);
        sendMessage(message);
        if(LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(getClassName(), "发送语音消息 path=" + content + " duration=" + voiceLen);
        }
    }


    @Override
    public boolean isMapShown() {
        // A visibility of 0 means the map is shown; with no snapshot yet this returns false. The
        // same test drives view.setLoading on first load.
        return liveContent != null && liveContent.visibility == 0;
    }

    @Override
    public ChatMessage getReplyMessage() {
        return pendingComment;
    }

    @Override
    public void onResume2() {
        super.onResume2();
        LogUtil2.debug(getClassName(), "onResume, current live room state = " + roomState);
        // Only a failed or exited room is re-entered. STATE_IDLE and an entry still in flight are
        // left alone, so the first entry must come from showToast or a login event.
        if(roomState == STATE_ENTER_FAILED || roomState == STATE_EXITED) {
            enterRoom();
            startHeartbeat();
            registerListener();
        }

    }

    @Override
    public void onPause2() {
        super.onPause2();
        LogUtil2.debug(getClassName(), "onPause, current live room state = " + roomState);
        // Leaving on pause stops pushes and heartbeats while the room is hidden. The heartbeat
        // handler is kept so onResume2 can reuse it.
        if(roomState == STATE_ENTERING || roomState == STATE_ENTERED) {
            exitRoom();
            stopHeartbeat(false);
            unregisterListener();
        }
    }

    @Override
    public void onStop2() {
        super.onStop2();
        //缓存数据
        if(liveContent != null) {
            // cache is the same object as liveContent, so these assignments also change the live
            // snapshot. The emotion and comment timestamps are not copied, because liveContent
            // already holds the values emotionTs and commentTs were taken from.
            LiveContentBean cache = liveContent;
            cache.contents = contents;
            cache.emotions = emotions;
            cache.contentStartIndex = msgNum;
            cache.wayPointStartIndex = wayPointNum;
            cache.stepPointStartIndex = stepPointNum;
            cache.heartratePointStartIndex = heartratePointNum;

            // Track and heart-rate lists are saved only when the snapshot has geo info to hold
            // them.
            if(cache.detail != null && cache.detail.geoInfo != null) {
                cache.detail.geoInfo.wayPoints = points;
                cache.detail.geoInfo.heartratePoints = heartratePoints;
            }

            LiveContentCache.save(cache);
            LogUtil2.error(getClassName(), "save to cache LiveContentBean.contents.size = "+ cache.contents.size());
            LogUtil2.error(getClassName(), "save to cache LiveContentBean.emotions.size = "+ cache.emotions.size());
            LogUtil2.error(getClassName(), "save to cache LiveContentBean wayPointStartIndex = "+ cache.wayPointStartIndex);
        }
    }


    @Override
    public void onDestroy2() {
        LogUtil2.debug(getClassName(), "onDestroy");
        // The exit request is sent whatever roomState is. The heartbeat handler is cleared rather
        // than only emptied, and the timer is cancelled so that no tick calls updateDistance after
        // destroy.
        exitRoom();
        unregisterListener();
        EventBus.getDefault().unregister(this);
        stopHeartbeat(true);
        if(liveTimer != null) {
            liveTimer.cancel();
            liveTimer = null;
        }
        super.onDestroy2();
    }

    @Override
    public void onEmotionPanelToggled() {
        // Storing false makes refreshVoiceState take the refresh branch from then on, since it
        // treats a missing flag as true.
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_LIVING_TIP, false);
        view.refresh();
    }

    @Override
    public String getClassName() {
        return "LivingRoomPresenterImpl";
    }

    /**
     * A second call while a listener is registered adds nothing, so type-103 pushes are not
     * delivered twice. It is called from onResume2, from network-up events and from
     * handleLiveUpdate.
     */
    public void registerListener() {
        if(messageListener == null) {
            LogUtil2.debug(getClassName(), "registerLiveContentBeanListener");
            messageListener = new TeletoriumMessageListener(getClassName());
            MessageHandler.getInstance().addTypeListener(103, messageListener);
        }
    }

    public void unregisterListener() {
        if(messageListener != null) {
            LogUtil2.debug(getClassName(), "unregisterLiveContentBeanListener");
            MessageHandler.getInstance().removeTypeListener(103, messageListener);
            messageListener = null;
        }
    }

    public void onEvent(EmptyModel loginEvent) {
        LogUtil2.debug(getClassName(), "onEvent loginEvent");
        // Re-enters the room with the current counters on this event, whatever roomState is.
        enterRoom();
    }

    public void onEvent(FlagHolder event) {
        LogUtil2.debug(getClassName(), "onEvent NetworkConnectEvent");
        // Losing the network only drops the push listener. Room state and heartbeat are left as
        // they are.
        if(event.enabled) {
            LogUtil2.debug(getClassName(), "网络已连接");
            registerListener();
        } else{
            LogUtil2.debug(getClassName(), "网络断开");
            unregisterListener();
        }
    }

    private void stopHeartbeat(boolean clear) {
        if(heartbeatHandler != null) {
            // Passing null drops every pending post on this handler, including the next heartbeat.
            // When clear is true the handler itself is forgotten as well.
            heartbeatHandler.removeCallbacksAndMessages(null);
            if(clear) {
                heartbeatHandler = null;
            }
        }
    }

    private void updateDistance(LiveContentBean liveContentBean) {
        // Sends pace, distance, altitude and elapsed time to the view. State 2 is treated as
        // finished and state 1 as running; any other state shows "--" for pace. Nothing is shown
        // when detail or metrics are missing.
        if(liveContentBean.detail == null || liveContentBean.detail.metrics == null) {
            return;
        }

        String distance = FormatUtils.formatFloat(liveContentBean.detail.metrics.totalDistance);
        String pace;
        String altitude;
        String cost;
        if(liveContentBean.state == 2) {
            LogUtil2.debug(getClassName(),"直播结束");
            LogUtil2.debug(getClassName(),"[total distance] = "+(liveContentBean.detail.metrics.totalDistance));
            // A finished run shows the final totalDuration with no ticks added. Its climb is
            // computed from the stored track points through an Observable and passed to
            // view.showError, truncated to an int.
            altitude = "--";
            pace = FormatUtils.formatPace(liveContentBean.detail.metrics.totalDuration, liveContentBean.detail.metrics.totalDistance);
            cost = TimeHelper.formatDurationPadded(liveContentBean.detail.metrics.totalDuration);

            //更新海拔类
            Observable.fromCallable(new Callable<Float>() {
                @Override
                public Float call() {
                    return LivingRoomPresenterImpl.this.calculateRiseAltitude();
                }
            }).observeOn(getIoScheduler()).subscribeOn(getTertiaryScheduler()).subscribe(new Action1<Float>() {
                @Override
                public void call(Float s) {
                    view.showError(String.valueOf((int)s.floatValue()));
                }
            });
        } else {
            // A live run shows the current elevation truncated to an int. The duration is
            // totalDuration plus the ticks since the last batch: 600 plus 7 ticks is formatted
            // from 607.
            altitude = String.valueOf((int)liveContentBean.elevation);
            pace = liveContentBean.state == 1 ? FormatUtils.formatPace(liveContentBean.detail.metrics.totalDuration, liveContentBean.detail.metrics.totalDistance) : "--";
            cost = TimeHelper.formatDurationPadded(liveContentBean.detail.metrics.totalDuration + elapsedSeconds);
        }
        //显示配速，距离，海拔，用时
        view.showShareInfo(pace, distance, altitude, cost);
    }

    //设置企业头像LOGO
    private void showEnterpriseLogo(final LiveContentBean liveContent) {
        // A logo is shown only when the logged-in user's enterprise has one. It is shown at once
        // when the owner id equals getSyncedAtUnused. Otherwise it is shown after the owner's
        // enterprise info is fetched, and only if that info's logo URL matches the user's own.
        // Timeouts do nothing.
        LogUtil2.debug(getClassName(), "setEnterpriseLogoInfo: ");
        LoginResponseMessage response = MyApplication.getLoginInfo();
        EnterpriseEntryInfo enterpriseEntryInfo = null;
        if(response != null){
            enterpriseEntryInfo = response.getEnterpriseBean();
        }
        if(enterpriseEntryInfo != null && !TextUtils.isEmpty(enterpriseEntryInfo.logoUrl)) {
            if(liveContent.ownerUserid == MyApplication.getSyncedAtUnused()){
                view.showTitle(enterpriseEntryInfo.logoUrl);
                LogUtil2.debug(getClassName(), "setEnterpriseLogoInfo 自己的直播间 logo = " + enterpriseEntryInfo.logoUrl);
            } else if(response.getEnterpriseUserBean() != null){
                // The lookup uses the user's enterpriseIdEncrypt. Without an enterprise user bean,
                // no logo is shown for another owner's room.
                LivingUserEnterpriseInfoRequest request = new LivingUserEnterpriseInfoRequest(liveContent.ownerUserid, response.getEnterpriseUserBean().enterpriseIdEncrypt);

                final EnterpriseEntryInfo finalEnterpriseEntryInfo = enterpriseEntryInfo;
                request.setListener(new TimeoutListener<LivingUserEnterpriseInfoResponse>(getClassName()) {
                    @Override
                    public void onTimeout() {

                    }

                    @Override
                    public void onResponse(LivingUserEnterpriseInfoResponse livingUserEnterpriseInfoResponse) {
                        LogUtil2.debug(getClassName(), "setEnterpriseLogoInfo LivingUserEnterpriseInfoResponse = " + livingUserEnterpriseInfoResponse.toJson());
                        if(livingUserEnterpriseInfoResponse.getErrCode() == 0) {
                            if(livingUserEnterpriseInfoResponse.getEnterpriseBean() != null ) {
                                if(TextUtils.equals(finalEnterpriseEntryInfo.logoUrl, livingUserEnterpriseInfoResponse.getEnterpriseBean().logoUrl)){
                                    view.showTitle(finalEnterpriseEntryInfo.logoUrl);
                                }
                            }
                        }
                    }
                });
                unregisterEvent(request);
            }
        }
    }

    //显示企业横幅信息
    private void loadEnterpriseBanner(){
        LogUtil2.debug(getClassName(), "setEnterpriseBannerInfo: ");
        // Banners are requested with the value of getSyncedAtUnused. Only the first banner of a
        // successful, non-empty reply reaches the view, as its original picture URL and its link.
        // A timeout is ignored.
        LivingBannerRequest request = new LivingBannerRequest(MyApplication.getSyncedAtUnused());
        request.setListener(new TimeoutListener<LivingBannerResponse>(getClassName()) {
            @Override
            public void onTimeout() {

            }

            @Override
            public void onResponse(LivingBannerResponse livingBannerResponse) {
                LogUtil2.debug(getClassName(), "setEnterpriseBannerInfo LivingBannerResponse = " + livingBannerResponse.toJson());
                if(livingBannerResponse.getErrCode() == 0) {
                    List<TimeLineAdsBean> banners = livingBannerResponse.getBannerList();
                    if(banners != null && banners.size() > 0) {
                        TimeLineAdsBean bannerInfo = banners.get(0);
                        view.showToast(bannerInfo.adsPicInfo.originURL, bannerInfo.adsURL);
                    }
                }
            }
        });
        unregisterEvent(request);
    }

    //执行心跳呼唤
    private void startHeartbeat() {
        LogUtil2.debug(getClassName(), "sendHeartbeat");
        if(heartbeatHandler == null) {
            heartbeatHandler = new Handler();
            // The task sends one HeartbeatMessage through registerEvent and then calls
            // startHeartbeat again, which schedules the next beat.
            heartbeatTask = new Runnable() {
                @Override
                public void run() {
                    HeartbeatMessage heartbeatMessage = new HeartbeatMessage();
                    registerEvent(heartbeatMessage);
                    startHeartbeat();
                }
            };
        }

        // Removing before posting keeps at most one heartbeat queued. Calls from both onResume2
        // and EnterRoomListener therefore do not double the rate.
        heartbeatHandler.removeCallbacks(heartbeatTask);
        heartbeatHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
    }

    private void updateCountdown() {
        // Starts the ticker when the room is live (state 1) and stops it for states 2 and 3. A
        // running timer is kept rather than restarted, and elapsedSeconds restarts at zero for
        // each batch. Nothing happens without detail.
        if(liveContent.detail != null) {
            elapsedSeconds = 0;
            switch (liveContent.state) {
                case 1:
                    if(liveTimer == null) {
                        liveTimer = new LiveTimer();
                        liveTimer.start();
                    }
                    break;
                case 2:
                    if(liveTimer != null) {
                        liveTimer.cancel();
                        liveTimer = null;
                    }
                    break;
                case 3:
                    if(liveTimer != null) {
                        liveTimer.cancel();
                        liveTimer = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void enterRoom() {
        LogUtil2.debug(getClassName(), "enterLivingRoom");
        LogUtil2.debug(getClassName(), "[livingId] = " + livingId + " [mWayPointNum] = " + wayPointNum + " [mMsgNum] = " + msgNum + " [mEmotonTS] = " + emotionTs + " [mCommentTS] = " + commentTs + " [mStepPointNum] = " + stepPointNum + " [mHeartratePointNum] = " + heartratePointNum);

        // The request resumes from the current counters, and one listener is reused across
        // retries. roomState becomes ENTERING before the request is passed on, so a pause during
        // the wait triggers exitRoom.
        EnterTeletoriumRequest request = new EnterTeletoriumRequest(livingId, wayPointNum, msgNum,
                emotionTs, commentTs, stepPointNum, heartratePointNum);
        if(enterListener == null) {
            enterListener = new EnterRoomListener(getClassName());
        }

        roomState = STATE_ENTERING;
        request.setListener(enterListener);
        unregisterEvent(request);
    }

    private void exitRoom() {
        // No listener is attached to the exit request, so the state change does not wait for a
        // reply. onResume2 will re-enter from here.
        roomState = STATE_EXITED;
        LogUtil2.debug(getClassName(), "exitLivingRoom, deleteAllListener of " + getClassName());
        unregisterEvent(new ExitTeletoriumRequest(livingId));
    }

    /**
     * Merges one batch into local state. On the first call the batch's lists are swapped for the
     * full local lists, so the view sees the whole history. sync marks pushed batches; for those,
     * emotions and type-4 contents sent by the current user or the owner also go to
     * view.showMember.
     */
    private void handleLiveUpdate(final LiveContentBean increLive, boolean sync) {
        LogUtil2.debug(getClassName(), "增量消息liveContentBean.contents.size = "+ (increLive.contents.size()));
        LogUtil2.debug(getClassName(), "增量消息liveContentBean.emotions.size = "+ (increLive.emotions.size()));

        //讨论区时间戳
        commentTs = increLive.commentTS;
        elapsedSeconds = 0;
        liveContent = increLive;
        //新增讨论区消息
        if (increLive.contents != null && increLive.contents.size() > 0) {
            // An incoming content whose liveMsgID already exists locally is dropped unless it is
            // type 4. Local ids 1,2 and incoming 2,3 leave only 3 to append, which gives 1,2,3.
            // j-- keeps the index on the item that slid into the removed slot.
            for (int i = 0; i < contents.size(); i++) {
                for (int j = 0; j < increLive.contents.size(); j++) {
                    //如果消息id相同则不存入缓存，类型为4的消息除外
                    if (contents.get(i).liveMsgID == increLive.contents.get(j).liveMsgID) {
                        if(increLive.contents.get(j).contentType != 4){
                            increLive.contents.remove(j);
                            j--;
                        }
                    }
                }
            }
            if (increLive.contents.size() > 0) {
                contents.addAll(increLive.contents);
            }
        }
        //表情时间戳
        emotionTs = increLive.emotionTS;
        if (increLive.emotions != null && increLive.emotions.size() > 0) {
            // Emotions work the other way: the local copy is removed and the incoming one
            // appended. Local 5,6 with incoming 6,7 leaves 5 after removal, then 5,6,7. The break
            // stops at the first match for each local item.
            for (int k = 0; k < emotions.size(); k++) {
                for (int h = 0; h < increLive.emotions.size(); h++) {
                    if (emotions.get(k).liveMsgID == increLive.emotions.get(h).liveMsgID) {
                        emotions.remove(k);
                        k--;
                        break;
                    }
                }
            }
            if (increLive.emotions.size() > 0) {
                emotions.addAll(increLive.emotions);
            }
        }

        // Track points are appended and the start index is advanced by the batch size: an index of
        // 10 plus 3 new points gives a wayPointNum of 13.
        if(increLive.detail != null && increLive.detail.geoInfo != null && increLive.detail.geoInfo.wayPoints != null) {
            points.addAll(increLive.detail.geoInfo.wayPoints);
            liveContent.wayPointStartIndex += increLive.detail.geoInfo.wayPoints.size();
            wayPointNum = liveContent.wayPointStartIndex;
        }

        // Step points are only counted, not stored. Their counter is the batch's start index plus
        // the batch size.
        int stepIncre = 0;
        if(increLive.detail != null && increLive.detail.geoInfo != null && increLive.detail.geoInfo.stepPoints != null) {
            stepIncre = increLive.detail.geoInfo.stepPoints.size();
        }

        int heartRateIncre = 0;
        if(increLive.detail != null && increLive.detail.geoInfo != null && increLive.detail.geoInfo.heartratePoints != null) {
            heartratePoints.addAll(increLive.detail.geoInfo.heartratePoints);
            heartRateIncre = increLive.detail.geoInfo.heartratePoints.size();
        }

        // The message counter is the size of the whole local list, not the batch's start index.
        // With 40 stored messages after the merge, 40 is sent next time.
        msgNum = contents.size();
        stepPointNum = liveContent.stepPointStartIndex + stepIncre;
        heartratePointNum = liveContent.heartratePointStartIndex + heartRateIncre;
        if (firstLoad) {
            // Swapping in the local lists also makes liveContent, which is this batch, hold the
            // full history that onStop2 later saves.
            increLive.contents = contents;
            increLive.emotions = emotions;
            if(increLive.detail != null && increLive.detail.geoInfo != null ) {
                increLive.detail.geoInfo.wayPoints = points;
                increLive.detail.geoInfo.heartratePoints = heartratePoints;
            }
            firstLoad = false;
            view.setLoading(increLive.visibility == 0);
        } else if(sync){
            if (!FormatUtils.isEmptyList(increLive.emotions)) {
                for (LiveMessageBean emotion : increLive.emotions) {
                    if (MyApplication.isCurrentUser(emotion.senderUserid) || emotion.senderUserid == increLive.ownerUserid) {
                        view.showMember(emotion);
                    }
                }
            }

            if (!FormatUtils.isEmptyList(increLive.contents)) {
                for (LiveMessageBean eleEmotion : increLive.contents) {
                    if (eleEmotion.contentType == 4 && (MyApplication.isCurrentUser(eleEmotion.senderUserid) || eleEmotion.senderUserid == increLive.ownerUserid)) {
                        view.showMember(eleEmotion);
                    }
                }
            }
        }

        // On first load this shows the full history; on later batches only the items left after
        // deduplication.
        showLiveContents(increLive);

        updateCountdown();

        // Runs after updateCountdown has reset the tick count, so the shown duration is rebased on
        // the server's totalDuration.
        updateDistance(increLive);
        // Makes sure pushes are received after the first enter reply even if no network event
        // arrived.
        if (messageListener == null) {
            registerListener();
        }
        // A finished run draws its whole track once; a live run only shows the newest point.
        if(increLive.state == 2) {
            loadFinishedRunMap();
        } else {
            showLastPoint();
        }
        LogUtil2.debug(getClassName(), "处理后消息liveContentBean.contents.size = "+ (increLive.contents.size()));
        LogUtil2.debug(getClassName(), "处理后消息liveContentBean.emotions.size = "+ (increLive.emotions.size()));
    }

    private void showLiveContents(LiveContentBean increLiveContentBean) {
        LogUtil2.debug(getClassName(), "increLive.contents.size = " + increLiveContentBean.contents.size()+ ", initBean.emotions.size = " + "increLive.emotions.size = " + increLiveContentBean.emotions.size());
        if (increLiveContentBean.contents != null && increLiveContentBean.contents.size() > 0) {
            view.showMembers(increLiveContentBean.contents);
        }

        if (increLiveContentBean.emotions != null && increLiveContentBean.emotions.size() > 0) {
            view.showMembers(increLiveContentBean.emotions);
        }
    }

    /**
     * Smooths elevations with a centred nine-point average over points 4 through size-5, then sums
     * only the rises between consecutive averages. Fewer than ten points give fewer than two
     * averages, and the result is 0. For example, averages 100, 103, 101, 105 give 3 + 4 = 7.
     */
    private float calculateRiseAltitude() {
        float totalRise = 0;
        //计算海拔信息
        List<Float> altitude = new ArrayList<>();
        int size = points.size();
        for (int i = 0; i < size; i++) {
            if (i >= 4 && i <= size - 5) {
                float total = 0;
                for (int j = i - 4; j < i + 5; j++) {
                    total = total + points.get(j).elevation;
                }
                float alt = total / ( 4 + 1 + 4);
                altitude.add(alt);
            }
        }
        //海拔上升高度
        if (altitude.size() >= 2) {
            for (int i = 1; i < altitude.size(); i++) {
                float lastAlt = altitude.get(i);
                float firstAlt = altitude.get(i - 1);
                if(LogUtil2.isDebugEnabled()) {
                }
                float riseAlt = lastAlt - firstAlt;
                if (riseAlt > 0) {
                    totalRise += riseAlt;
                }
            }
            LogUtil2.debug(getClassName(),"[totalRiseAltitude] = "+(totalRise));

        }
        return totalRise;
    }

    /*计时器*/
    private class LiveTimer extends CountDownTimer {
        private long lastTimeStamp;

        /**
         * A total of Long.MAX_VALUE with a SCAN_DURATION interval makes this an endless ticker, so
         * onFinish has nothing to do.
         */
        public LiveTimer() {
            super(Long.MAX_VALUE, SCAN_DURATION);
            lastTimeStamp = TimeHelper.currentMillis();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are skipped until a snapshot exists. The measured gap since the previous tick
            // is only logged; the shown time counts ticks.
            if (liveContent != null) {
                elapsedSeconds++;
                long duration = TimeHelper.currentMillis() - lastTimeStamp;
                lastTimeStamp = lastTimeStamp + duration;
                LogUtil2.debug(getClassName(), "onTick = " + duration);
                updateDistance(liveContent);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    private void loadFinishedRunMap() {
        // Builds area data, km markers, polylines and the distance level from the finished run's
        // detail on the tertiary scheduler, then draws them. mapLoaded is set before the work
        // starts, so later batches of a finished run do not rebuild it.
        if(!mapLoaded) {
            mapLoaded = true;
            LogUtil2.debug(getClassName(), "getFinishedRunMapData() called with: ");
            Observable.create(new Observable.OnSubscribe<MapData>() {
                @Override
                public void call(Subscriber<? super MapData> s) {
                    //获取数据
                    MapData mapData = new MapData();
                    // liveContent is read when the Observable runs, so it is whichever snapshot is
                    // current at that moment.
                    ActivityDetailBean detailBean = liveContent.detail;
                    mapData.altitudes = ActivityBiz.getActivityArea(detailBean.geoInfo);
                    mapData.points = ActivityBiz.getActivityKMMarkers2(MyApplication.getInstance(), detailBean);
                    mapData.polylines = ActivityBiz.getActivityPolylines(MyApplication.getInstance(), detailBean);
                    mapData.distance = ActivityBiz.getDistanceLevel(detailBean.metrics.totalDistance);

                    s.onNext(mapData);
                    s.onCompleted();
                }
            }).subscribeOn(getTertiaryScheduler()).observeOn(getIoScheduler()).subscribe(new Action1<MapData>() {
                @Override
                public void call(MapData mapData) {
                    //显示数据
                    view.drawTrack(mapData.altitudes, mapData.polylines, mapData.points, mapData.distance);
                }
            });
        }
    }

    private void showLastPoint() {
        // Shows the last track point of the latest batch. A batch without points leaves the view
        // unchanged.
        LiveContentBean increLive = liveContent;
        if (increLive.detail != null && increLive.detail.geoInfo != null && increLive.detail.geoInfo.wayPoints != null && increLive.detail.geoInfo.wayPoints.size() > 0) {
            List<GeoWayPoint> pointList = increLive.detail.geoInfo.wayPoints;
            GeoWayPoint geoWayPoint = pointList.get(pointList.size() - 1);
            view.showRoomInfo(geoWayPoint);
        }
    }

    private void refreshVoiceState() {
        // The tip flag defaults to true when it was never stored, so dismissDialog is called until
        // onEmotionPanelToggled stores false.
        if (PreferenceUtil.getBoolean(PreferenceUtil.KEY_LIVING_TIP, true)) {
            view.dismissDialog();
        } else {
            view.refresh();
        }
    }

    /**
     * Receives type-103 pushes. Only batches for the current room id are merged, with sync set.
     */
    private class TeletoriumMessageListener extends TimeoutListener<LiveContentSyncMessage> {

        public TeletoriumMessageListener(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
            showToastMessage("操作失败，请重试");
            LogUtil2.debug(getClassName(), "TeletoriumMessageListener.handleError");
        }

        @Override
        public void onResponse(LiveContentSyncMessage message) {
            if(LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(getClassName(), "[TeletoriumMessageListener.receive] = " + message.toJson());
            }
            LiveContentBean liveContentBean = message.getLiveContent();
            if (liveContentBean != null && TextUtils.equals(liveContentBean.liveID, livingId)) {
                LogUtil2.debug(getClassName(), "MessageID = " + message.getId());
                handleLiveUpdate(liveContentBean, true);
            }
        }
    }

    /**
     * Handles the reply to a sent chat message. For the current room, error code 0 merges the
     * batch without sync, and any other code shows the failure toast. Replies for another room are
     * ignored.
     */
    private class SendMessageListener extends TimeoutListener<TeletoriumMessage> {

        public SendMessageListener(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
            showToastMessage("发送失败, 稍后重试");
            LogUtil2.debug(getClassName(), "SendLiveMessageListener.handleError");
        }

        @Override
        public void onResponse(TeletoriumMessage message) {
            if(LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(getClassName(), "[SendLiveMessageListener.receive] = " + message.toJson());
            }

            LiveContentBean liveContentBean = message.getLiveContent();
            if (liveContentBean != null && TextUtils.equals(liveContentBean.liveID, livingId)) {
                if(message.getErrCode() == 0) {
                    handleLiveUpdate(liveContentBean, false);
                } else {
                    showToastMessage("发送失败, 稍后重试");
                }
            }
        }
    }

    /**
     * Handles the reply to the enter request. A timeout or a failed reply marks ENTER_FAILED, so
     * onResume2 retries the entry.
     */
    private class EnterRoomListener extends TimeoutListener<TeletoriumMessage> {
        EnterRoomListener(Object context) {
            super(context);
        }

        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();

            roomState = STATE_ENTER_FAILED;
            showToastMessage("进入直播间失败，退出重试");
            LogUtil2.debug(getClassName(), "EnterTeletoriumListener.handleError");
        }

        @Override
        public void onResponse(TeletoriumMessage message) {
            DialogUtil.dismissProgress();
            if(LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(getClassName(), "EnterTeletoriumListener.MessageID = " + message.getId());
                LogUtil2.debug(getClassName(), "[TeletoriumMessage] = " + message.toJson());
            }
            LiveContentBean liveContentBean = message.getLiveContent();
            // Success needs error code 0, a snapshot and the same room id. The owner header is
            // then refreshed, the batch merged and heartbeats started, with ENTERED set last.
            if (message.getErrCode() == 0 && liveContentBean != null && TextUtils.equals(liveContentBean.liveID, livingId)) {
                int oldMsgNum = msgNum;

                view.showRecordMessage(liveContentBean.ownerUserid,
                        liveContentBean.ownerNickname, liveContentBean.ownerIconUrl);

                handleLiveUpdate(liveContentBean, false);

                startHeartbeat();
                roomState = STATE_ENTERED;
            } else {
                roomState = STATE_ENTER_FAILED;
            }
        }
    }

    /**
     * Carries the results built on the tertiary scheduler, so drawTrack receives them in a single
     * call.
     */
    private static class MapData{
        private double[] altitudes;
        private List<KmMarker> points;
        private List<PolylineOptions> polylines;
        private int distance;
    }
}
