/*
 * Server stand-in (not part of the app): moment requests of the stand-in server. Timeline pages of
 * friends and of one user, photo posts, comments and likes (pushed to the moment's owner), revokes,
 * relevant messages and the live state of run moments.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.EnterTimeLineResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.RunDetail;
import cn.evvinix.run.message.TeletoriumExpressesResponse;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineNewAbstractMessage;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.message.TimeLinePicLayoutBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.TimeLineRelevantNotifyMessage;
import cn.evvinix.run.message.TimeLineRelevantResponse;
import cn.evvinix.run.message.TimeLineRevokeResponse;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimelineItem;

final class Moments {

    static final int ERR = 1, ERR_NOT_LOGGED_IN = 9, ERR_NO_MOMENT = 4;
    static final byte TYPE_PHOTOS = 6, TYPE_RUN_START = 7, TYPE_RUN_RESULT = 8;
    /** opType of a page: 1 newer than the reference, 0 older. */
    static final byte NEWER = 1;
    static final int PAGE = 10;
    /** LiveMessageBean.contentType of a like; state 1 marks a revoked message. */
    static final byte LIKE = 3, REVOKED = 1;

    private Moments() {
    }

    static long post(StandInServer s, long owner, byte type, Object data, long runId) {
        Store st = s.store;
        Store.Moment mo = new Store.Moment();
        mo.id = st.nextId();
        mo.owner = owner;
        mo.postTime = System.currentTimeMillis();
        mo.type = type;
        mo.data = data;
        mo.runId = runId;
        st.moments.put(mo.id, mo);
        Store.Account a = st.account(owner);
        for (Store.Account f : Social.friends(st, a)) {
            s.push(f.id, Wire.make(TimeLineNewAbstractMessage.class, "senderUserid", a.id,
                    "senderIconUrl", a.info.iconUrl, "senderNickname", a.info.nickname));
        }
        return mo.id;
    }

    /** A run's moment: its start (live) or its result with the shared photos. */
    static long postRun(StandInServer s, Store.Run r, byte type, String text, TimeLinePhotosBean share) {
        Object data;
        if (type == TYPE_RUN_START) {
            data = Wire.make(TimeLineStartActivityBean.class, "comment", text, "liveID", r.liveId,
                    "visibility", r.visibility, "currentRainID", r.trainId);
        } else {
            data = new TimeLineActivityResult(text, share == null ? null : share.photoLayout, r.liveId, r.id,
                    r.visibility, share, null);
        }
        return post(s, r.owner, type, data, r.id);
    }

    /** The moment as the app shows it; a run's start and result carry the run's figures. */
    static TimelineItem item(StandInServer s, Store.Moment mo) {
        Store.Account a = s.store.account(mo.owner);
        TimelineItem it = Wire.make(TimelineItem.class);
        it.authUserid = a.id;
        it.authIconUrl = a.info.iconUrl;
        it.authNickname = a.info.nickname;
        it.postTime = mo.postTime;
        it.timelineType = mo.revoked ? 0 : mo.type;
        if (mo.type == TYPE_PHOTOS) {
            it.data6 = (TimeLinePhotosBean) mo.data;
        } else if (mo.type == TYPE_RUN_START) {
            TimeLineStartActivityBean b = (TimeLineStartActivityBean) mo.data;
            Store.Run r = s.store.runs.get(mo.runId);
            if (r != null) {
                b.state = (byte) (r.state == 1 ? 1 : 2);
                b.heat = r.viewers.size() + r.comments.size() + r.emotions.size();
                if (r.detail != null && r.detail.metrics != null) {
                    b.distance = Runs.distance(r.detail.metrics);
                    b.duration = Runs.duration(r.detail.metrics);
                    b.speed = b.duration == 0 ? 0 : b.distance / b.duration;
                }
            }
            it.data7 = b;
        } else if (mo.type == TYPE_RUN_RESULT) {
            it.data8 = (TimeLineActivityResult) mo.data;
            Store.Run r = s.store.runs.get(mo.runId);
            ActivityMetricsBean mb = r == null || r.detail == null ? null : r.detail.metrics;
            it.data8.runDetailInfo = new RunDetail(Runs.distance(mb), Runs.duration(mb),
                    Runs.distance(Runs.sum(Runs.runsOf(s.store, mo.owner))));
        }
        it.comments = new ArrayList<LiveMessageBean>(mo.comments);
        it.emotions = new ArrayList<LiveMessageBean>(mo.emotions);
        it.totalComments = mo.comments.size();
        it.timeLineID = mo.id;
        it.referenceID = mo.id;
        it.emotionTS = mo.emotionTs;
        it.commentTS = mo.commentTs;
        return it;
    }

    /** Whether the viewer sees the moment: one's own, or a friend's not hidden by a memo. */
    static boolean visible(Store.Account viewer, Store.Moment mo) {
        if (mo.owner == viewer.id) {
            return true;
        }
        Object[] memo = viewer.memos.get(mo.owner);
        return viewer.relation(mo.owner) == Store.FRIEND && (memo == null || !(Boolean) memo[1]);
    }

    /**
     * A page of the moments the viewer sees, newest first: newer than the reference (opType 1) or
     * older. adjacent tells, for newer, that the page reaches the reference (no gap), for older,
     * that more remain after the page. With resend, a newer page that reaches the reference also
     * brings the page from the reference down again (the friends feed replaces its top ten with it).
     */
    static Object[] page(StandInServer s, Store.Account viewer, long onlyOwner, long ref, byte op, boolean resend) {
        List<Store.Moment> all = new ArrayList<Store.Moment>(s.store.moments.values());
        List<TimelineItem> l = new ArrayList<TimelineItem>();
        int matching = 0, resent = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            Store.Moment mo = all.get(i);
            boolean inRange = ref == 0 || (op == NEWER ? mo.id > ref : mo.id < ref);
            if (!mo.revoked && visible(viewer, mo) && (onlyOwner == 0 || mo.owner == onlyOwner)) {
                if (inRange && ++matching <= PAGE) {
                    l.add(item(s, mo));
                } else if (!inRange && resend && op == NEWER && matching <= PAGE && resent++ < PAGE) {
                    l.add(item(s, mo));
                }
            }
        }
        boolean adjacent = op == NEWER ? ref != 0 && matching <= PAGE : matching > PAGE;
        return new Object[]{l, adjacent};
    }

    static void register(final StandInServer s) {
        final Store st = s.store;

        // PagedTimelineRequest, PagedTimelineOfUserRequest and PostTimeLinePhotosRequest: a page
        // of the timeline, after the post when there is one
        StandInServer.Handler pages = new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                if (me == null) {
                    c.reply(m, Wire.make(PagedTimelineResponse.class, "errCode", ERR_NOT_LOGGED_IN));
                    return;
                }
                if (m.getType() == 84) {
                    List<TimeLinePicInfoBean> pics = Wire.getList(m, "pictures");
                    TimeLinePicLayoutBean layout = pics == null || pics.isEmpty() ? null
                            : new TimeLinePicLayoutBean(false, (short) Math.min(3, pics.size()), (short) 0, (short) 0,
                            (short) 0, (short) 0, pics);
                    post(s, me.id, TYPE_PHOTOS, new TimeLinePhotosBean(Wire.getString(m, "comment"), layout), 0);
                }
                long ref = Wire.getLong(m, "referenceID");
                byte op = ((Number) Wire.get(m, "opType")).byteValue();
                long owner = m.getType() == 71 ? Wire.getLong(m, "userID") : 0;
                Object[] page = page(s, me, owner, ref, op, m.getType() != 71);
                c.reply(m, Wire.make(PagedTimelineResponse.class, "errCode", 0, "items", page[0], "adjacent", page[1]));
            }
        };
        s.on(69, pages);
        s.on(71, pages);
        s.on(84, pages);

        // EnterTimeLineRequest
        s.on(96, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Moment mo = st.moments.get(Wire.getLong(m, "timelineID"));
                boolean ok = mo != null && !mo.revoked;
                c.reply(m, Wire.make(EnterTimeLineResponse.class, "errCode", ok ? 0 : ERR_NO_MOMENT,
                        "item", ok ? item(s, mo) : null));
            }
        });

        // TimeLineChatRequest: a comment or a like; the owner and the one replied to are told
        s.on(87, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                Store.Moment mo = st.moments.get(Wire.getLong(m, "timelineId"));
                LiveMessageBean b = (LiveMessageBean) Wire.get(m, "content");
                if (me == null || mo == null || mo.revoked) {
                    c.reply(m, Wire.make(TimeLineChatResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : ERR_NO_MOMENT));
                    return;
                }
                if (b != null) {
                    b.senderUserid = me.id;
                    b.senderIconUrl = me.info.iconUrl;
                    b.senderNickname = me.info.nickname;
                    b.postTime = System.currentTimeMillis();
                    b.liveMsgID = st.nextId();
                    // the one replied to as the server knows him; a target of user 0 (a plain comment) is none
                    Store.Account to = b.replyTargetUser == null ? null : st.account(b.replyTargetUser.userid);
                    b.replyTargetUser = to == null ? null : to.info;
                    if (b.contentType == LIKE) {
                        mo.emotions.add(b);
                        mo.emotionTs = st.nextTs();
                    } else {
                        mo.comments.add(b);
                        mo.commentTs = st.nextTs();
                    }
                    tell(s, mo, b, mo.owner);
                    if (b.replyTargetUser != null) {
                        tell(s, mo, b, b.replyTargetUser.userid);
                    }
                }
                chatReply(c, m, mo, Wire.getInt(m, "messageNum"));
            }
        });

        // TimeLineChatRevokeRequest: one's own comment or like is marked revoked
        s.on(89, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                long id = Wire.getLong(m, "msgID");
                for (Store.Moment mo : st.moments.values()) {
                    for (List<LiveMessageBean> l : new List[]{mo.comments, mo.emotions}) {
                        for (LiveMessageBean b : l) {
                            if (b.liveMsgID == id && b.senderUserid == c.userId) {
                                b.state = REVOKED;
                                mo.commentTs = st.nextTs();
                                mo.emotionTs = mo.commentTs;
                                chatReply(c, m, mo, 0);
                                return;
                            }
                        }
                    }
                }
                c.reply(m, Wire.make(TimeLineChatResponse.class, "errCode", ERR_NO_MOMENT));
            }
        });

        // TimeLineRevokeRequest: one's own moment
        s.on(90, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Moment mo = st.moments.get(Wire.getLong(m, "timelineID"));
                boolean ok = mo != null && mo.owner == c.userId && !mo.revoked;
                if (ok) {
                    mo.revoked = true;
                }
                c.reply(m, Wire.make(TimeLineRevokeResponse.class, "errCode", ok ? 0 : ERR_NO_MOMENT));
            }
        });

        // TimeLineRelevantRequest: comments and likes on one's moments after the given stamp
        s.on(59, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                long since = Wire.getLong(m, "timelineRelevantTS");
                List<TimeLineRelevantBean> l = new ArrayList<TimeLineRelevantBean>();
                if (me != null) {
                    for (Object[] e : me.relevant) {
                        if ((Long) e[1] > since) {
                            l.add((TimeLineRelevantBean) e[0]);
                        }
                    }
                }
                c.reply(m, Wire.make(TimeLineRelevantResponse.class, "timeLineRelevantErrCode", me == null ? ERR_NOT_LOGGED_IN : 0,
                        "contents", l, "timelineRelevantTS", me == null ? 0 : me.relevantTs));
            }
        });

        // TeletoriumExpressesRequest: the current state of run moments
        s.on(85, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Long[] ids = (Long[]) Wire.get(m, "timelineIDs");
                List<TimeLineStartActivityBean> l = new ArrayList<TimeLineStartActivityBean>();
                if (ids != null) {
                    for (Long id : ids) {
                        Store.Moment mo = st.moments.get(id);
                        if (mo != null && mo.type == TYPE_RUN_START) {
                            l.add(item(s, mo).data7);
                        }
                    }
                }
                c.reply(m, Wire.make(TeletoriumExpressesResponse.class, "errCode", 0, "contents", l));
            }
        });
    }

    private static void chatReply(StandInServer.Conn c, Message2 m, Store.Moment mo, int from) {
        List<LiveMessageBean> l = mo.comments.subList(Math.min(Math.max(from, 0), mo.comments.size()), mo.comments.size());
        c.reply(m, Wire.make(TimeLineChatResponse.class, "errCode", 0, "contents", new ArrayList<LiveMessageBean>(l),
                "contentStartIndex", from, "emotions", new ArrayList<LiveMessageBean>(mo.emotions),
                "emotionTs", mo.emotionTs, "commentTs", mo.commentTs));
    }

    /** Adds a relevant message for the account and pushes its new stamp. */
    static void tell(StandInServer s, Store.Moment mo, LiveMessageBean b, long to) {
        Store.Account a = s.store.account(to);
        if (a == null || to == b.senderUserid) {
            return;
        }
        Store.Account owner = s.store.account(mo.owner);
        Store.Run r = s.store.runs.get(mo.runId);
        String text = mo.data instanceof TimeLinePhotosBean ? ((TimeLinePhotosBean) mo.data).comment : null;
        a.addRelevant(new TimeLineRelevantBean(b, mo.id, text, null, r == null ? null : r.liveId, owner.id,
                owner.info.iconUrl, owner.info.nickname, mo.type, null), s.store.nextTs());
        s.push(a.id, Wire.make(TimeLineRelevantNotifyMessage.class, "timelineRelevantTS", a.relevantTs));
    }
}
