/*
 * Server stand-in (not part of the app): live-run requests of the stand-in server. Viewers enter a
 * running friend's live room and get the track so far, then the points of each upload (pushed); their
 * chat lines and cheers go to the runner (pushed) and to the other viewers (pushed); the runner
 * fetches them; statistics after the run.
 * Banners: the stand-in holds no booked banner, so the lists are empty.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.BannerResponse;
import cn.evvinix.run.message.EmotionStatisticBean;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.LiveContentSyncMessage;
import cn.evvinix.run.message.LiveEmotionsForRunnerResponse;
import cn.evvinix.run.message.LiveForRunnerResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.LivingBannerResponse;
import cn.evvinix.run.message.LivingUserEnterpriseInfoResponse;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.message.TeletoriumStatisticResponse;

final class Live {

    static final int ERR = 1, ERR_NOT_LOGGED_IN = 9, ERR_NO_LIVE = 4;
    /** contentType of a viewer's cheer and of the runner's own cheer. */
    static final byte CHEER = 3, RUNNER_CHEER = 4;

    private Live() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> List<T> from(List<T> l, int index) {
        if (l == null) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(l.subList(Math.min(Math.max(index, 0), l.size()), l.size()));
    }

    private static List<LiveMessageBean> after(List<LiveMessageBean> l, long ts) {
        List<LiveMessageBean> r = new ArrayList<LiveMessageBean>();
        for (LiveMessageBean b : l) {
            if (b.postTime > ts) {
                r.add(b);
            }
        }
        return r;
    }

    /** A cheer's kind: its sender and emotion. */
    private static String kind(LiveMessageBean b) {
        return b.senderUserid + "|" + b.contentType + "|" + b.content + "|" + b.emotionURL;
    }

    /** The cheers after ts, one per kind: the newest, which carries the kind's running total. */
    private static List<LiveMessageBean> counts(List<LiveMessageBean> l, long ts) {
        Map<String, LiveMessageBean> last = new LinkedHashMap<String, LiveMessageBean>();
        for (LiveMessageBean b : after(l, ts)) {
            last.put(kind(b), b);
        }
        return new ArrayList<LiveMessageBean>(last.values());
    }

    /**
     * The cheers after ts as the runner plays them: copies that carry, in duration, the length in ms
     * of the clip each names (res/raw/cheers_N by content, runner_N by emotionURL for the runner's own).
     */
    private static List<LiveMessageBean> voices(List<LiveMessageBean> l, long ts) {
        List<LiveMessageBean> r = new ArrayList<LiveMessageBean>();
        for (LiveMessageBean b : after(l, ts)) {
            String n = b.contentType == RUNNER_CHEER ? b.emotionURL : b.content;
            File clip = new File("src/main/res/raw/" + (b.contentType == RUNNER_CHEER ? "runner_" : "cheers_")
                    + (n != null && n.matches("\\d{1,4}") ? n : "1") + ".wav");
            LiveMessageBean v = Wire.copy(b);
            try {
                AudioFileFormat f = AudioSystem.getAudioFileFormat(clip);
                v.duration = (int) (f.getFrameLength() * 1000L / (long) f.getFormat().getFrameRate());
            } catch (IOException | UnsupportedAudioFileException e) {
                v.duration = 0; // a cheer that names no clip plays none
            }
            r.add(v);
        }
        return r;
    }

    /** What a viewer lacks: points after the counts it has, lines after its index, cheers after its stamp. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static LiveContentBean content(Store st, Store.Run r, int wayPoints, int messages, long emotionTs, int steps, int heartrates) {
        Store.Account owner = st.account(r.owner);
        ActivityDetailBean detail = null;
        if (r.detail != null) {
            detail = Wire.copy(r.detail);
            if (r.detail.geoInfo != null) {
                GeoInfo g = Wire.copy(r.detail.geoInfo);
                g.wayPoints = (List) from(g.wayPoints, wayPoints);
                g.stepPoints = (List) from(g.stepPoints, steps);
                g.heartratePoints = (List) from(g.heartratePoints, heartrates);
                detail.geoInfo = g;
            }
        }
        LiveContentBean b = Wire.make(LiveContentBean.class);
        b.liveID = r.liveId;
        b.state = (byte) (r.state == 1 ? 1 : 2);
        b.contents = from(r.comments, messages);
        b.contentStartIndex = messages;
        b.detail = detail;
        b.wayPointStartIndex = wayPoints;
        b.stepPointStartIndex = steps;
        b.heartratePointStartIndex = heartrates;
        b.emotions = after(r.emotions, emotionTs);
        b.emotionTS = r.emotionTs;
        b.commentTS = r.commentTs;
        b.ownerUserid = owner.id;
        b.ownerIconUrl = owner.info.iconUrl;
        b.ownerNickname = owner.info.nickname;
        b.visibility = r.visibility;
        b.userTrainId = r.trainId;
        if (detail != null && detail.metrics != null) {
            int t = Runs.duration(detail.metrics);
            b.speed = t == 0 ? 0 : Runs.distance(detail.metrics) / t;
        }
        return b;
    }

    /** How many points the run's track holds: way, step and heart-rate points. */
    static int[] points(Store.Run r) {
        GeoInfo g = r.detail == null ? null : r.detail.geoInfo;
        return g == null ? new int[3] : new int[]{size(g.wayPoints), size(g.stepPoints), size(g.heartratePoints)};
    }

    private static int size(List<?> l) {
        return l == null ? 0 : l.size();
    }

    /**
     * An upload appended to a live run: each viewer is told the points from the upload's start
     * indices (the lines and cheers it was told as they came).
     */
    static void pushPoints(StandInServer s, Store.Run r, int wayPoints, int steps, int heartrates) {
        for (Long viewer : r.viewers.keySet()) {
            s.push(viewer, Wire.make(LiveContentSyncMessage.class, "liveContent",
                    content(s.store, r, wayPoints, r.comments.size(), r.emotionTs, steps, heartrates)));
        }
    }

    /** A viewer may watch its own runs and its friends' runs. */
    static Store.Run watchable(Store st, long viewer, String liveId) {
        Store.Run r = liveId == null ? null : st.runByLive(liveId);
        Store.Account me = st.account(viewer);
        if (r == null || r.deleted || me == null || (r.owner != viewer && me.relation(r.owner) != Store.FRIEND)) {
            return null;
        }
        return r;
    }

    static void register(final StandInServer s) {
        final Store st = s.store;

        // EnterTeletoriumRequest
        s.on(45, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = watchable(st, c.userId, Wire.getString(m, "liveID"));
                if (r == null) {
                    c.reply(m, Wire.make(TeletoriumMessage.class, "errCode", ERR_NO_LIVE));
                    return;
                }
                if (c.userId != r.owner) {
                    r.viewers.put(c.userId, r.viewers.containsKey(c.userId) ? r.viewers.get(c.userId) + 1 : 1);
                }
                c.reply(m, Wire.make(TeletoriumMessage.class, "errCode", 0, "liveContent",
                        content(st, r, Wire.getInt(m, "wayPointNum"), Wire.getInt(m, "messageNum"),
                                Wire.getLong(m, "emotionTS"), Wire.getInt(m, "stepPointNum"), Wire.getInt(m, "heartratePointNum"))));
            }
        });

        // TeletoriumChatRequest: a line or a cheer; the runner and the other viewers are told, a
        // cheer's sender too (its room plays the cheers of its own user and of the runner it is told of)
        s.on(52, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = watchable(st, c.userId, Wire.getString(m, "liveID"));
                LiveMessageBean b = (LiveMessageBean) Wire.get(m, "content");
                if (r == null || (!r.receiveCheers && r.owner != c.userId)) {
                    c.reply(m, Wire.make(TeletoriumMessage.class, "errCode", r == null ? ERR_NO_LIVE : ERR));
                    return;
                }
                if (b != null) {
                    Store.Account me = st.account(c.userId);
                    b.senderUserid = me.id;
                    b.senderIconUrl = me.info.iconUrl;
                    b.senderNickname = me.info.nickname;
                    b.postTime = st.nextTs();
                    b.liveMsgID = st.nextId();
                    if (b.contentType == CHEER || b.contentType == RUNNER_CHEER) {
                        // duration: the sender's running total of this cheer, which the rooms count by
                        b.duration = 1;
                        for (LiveMessageBean e : r.emotions) {
                            b.duration += kind(e).equals(kind(b)) ? 1 : 0;
                        }
                        r.emotions.add(b);
                        r.emotionTs = b.postTime;
                    } else {
                        r.comments.add(b);
                        r.commentTs = b.postTime;
                    }
                    int index = r.comments.size() - 1;
                    if (r.owner != c.userId && b.contentType != CHEER && b.contentType != RUNNER_CHEER) {
                        List<LiveMessageBean> one = new ArrayList<LiveMessageBean>();
                        one.add(b);
                        s.push(r.owner, Wire.make(LiveForRunnerResponse.class, "errCode", 0, "liveID", r.liveId,
                                "messageOffset", index, "contents", one, "commentTS", r.commentTs));
                    }
                    // no points: the viewers were told each upload's as it came, so they stand at the run's counts
                    int[] at = points(r);
                    for (Long viewer : r.viewers.keySet()) {
                        if (viewer != c.userId || b.contentType == CHEER) {
                            LiveContentBean sync = content(st, r, at[0], Math.max(index, 0), b.postTime - 1, at[1], at[2]);
                            s.push(viewer, Wire.make(LiveContentSyncMessage.class, "liveContent", sync));
                        }
                    }
                }
                c.reply(m, Wire.make(TeletoriumMessage.class, "errCode", 0, "liveContent",
                        content(st, r, Wire.getInt(m, "wayPointNum"), Wire.getInt(m, "messageNum"),
                                Wire.getLong(m, "emotionTS"), Wire.getInt(m, "stepPointNum"), Wire.getInt(m, "heartratePointNum"))));
            }
        });

        // LiveForRunnerRequest: the lines after the runner's count
        s.on(53, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runByLive(Wire.getString(m, "liveID"));
                if (r == null || r.owner != c.userId) {
                    c.reply(m, Wire.make(LiveForRunnerResponse.class, "errCode", ERR_NO_LIVE));
                    return;
                }
                int from = Wire.getInt(m, "messageNum");
                c.reply(m, Wire.make(LiveForRunnerResponse.class, "errCode", 0, "liveID", r.liveId,
                        "messageOffset", from, "contents", from(r.comments, from), "commentTS", r.commentTs));
            }
        });

        // LiveEmotionsForRunnerRequest: the cheers after the runner's stamp to show and play, and
        // their counts (the newest of each sender's kind)
        s.on(55, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runByLive(Wire.getString(m, "liveID"));
                if (r == null || r.owner != c.userId) {
                    c.reply(m, Wire.make(LiveEmotionsForRunnerResponse.class, "errCode", ERR_NO_LIVE));
                    return;
                }
                long since = Wire.getLong(m, "emotionTS");
                c.reply(m, Wire.make(LiveEmotionsForRunnerResponse.class, "errCode", 0,
                        "voices", voices(r.emotions, since), "emotionTS", Math.max(r.emotionTs, r.commentTs),
                        "emotions", counts(r.emotions, since)));
            }
        });

        // ExitTeletoriumRequest: no reply
        s.on(104, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runByLive(Wire.getString(m, "liveId"));
                if (r != null) {
                    r.viewers.remove(c.userId);
                }
            }
        });

        // HeartbeatMessage: a viewer is still in the room; no reply
        s.on(11, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                // the connection itself is the viewer's presence; nothing to keep
            }
        });

        // TeletoriumStatisticRequest: cheers by kind, the most active viewer and the head count
        s.on(99, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runs.get(Wire.getLong(m, "activityID"));
                if (r == null || r.deleted) {
                    c.reply(m, Wire.make(TeletoriumStatisticResponse.class, "errCode", ERR_NO_LIVE));
                    return;
                }
                Map<Short, Integer> kinds = new HashMap<Short, Integer>();
                Map<Long, Integer> senders = new HashMap<Long, Integer>();
                List<LiveMessageBean> all = new ArrayList<LiveMessageBean>(r.comments);
                all.addAll(r.emotions);
                for (LiveMessageBean b : all) {
                    if (b.state == Moments.REVOKED) {
                        continue;
                    }
                    if (b.contentType == CHEER) {
                        short kind = b.content != null && b.content.matches("\\d{1,4}") ? Short.parseShort(b.content) : 0;
                        kinds.put(kind, kinds.containsKey(kind) ? kinds.get(kind) + 1 : 1);
                    }
                    if (b.senderUserid != r.owner) {
                        senders.put(b.senderUserid, senders.containsKey(b.senderUserid) ? senders.get(b.senderUserid) + 1 : 1);
                    }
                }
                List<EmotionStatisticBean> stats = new ArrayList<EmotionStatisticBean>();
                for (Map.Entry<Short, Integer> e : kinds.entrySet()) {
                    stats.add(Wire.make(EmotionStatisticBean.class, "emotion", e.getKey(), "count", e.getValue()));
                }
                long best = 0;
                for (Map.Entry<Long, Integer> e : senders.entrySet()) {
                    if (best == 0 || e.getValue() > senders.get(best)) {
                        best = e.getKey();
                    }
                }
                java.util.Set<Long> heads = new java.util.HashSet<Long>(senders.keySet());
                heads.addAll(r.viewers.keySet());
                c.reply(m, Wire.make(TeletoriumStatisticResponse.class, "errCode", 0, "stats", stats,
                        "bestAudience", best == 0 ? null : st.account(best).info, "liveID", r.liveId, "headcount", heads.size()));
            }
        });

        // BannerRequest and LivingBannerRequest
        s.on(160, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                c.reply(m, Wire.make(BannerResponse.class, "errCode", 0, "bannerList", new ArrayList<Object>()));
            }
        });
        s.on(172, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                c.reply(m, Wire.make(LivingBannerResponse.class, "errCode", 0, "bannerList", new ArrayList<Object>()));
            }
        });

        // LivingUserEnterpriseInfoRequest: no account here belongs to an enterprise
        s.on(174, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                c.reply(m, Wire.make(LivingUserEnterpriseInfoResponse.class, "errCode",
                        st.account(Wire.getLong(m, "livingUserID")) == null ? ERR_NO_LIVE : ERR));
            }
        });
    }
}
