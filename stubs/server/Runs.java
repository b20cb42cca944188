/*
 * Server stand-in (not part of the app): run requests of the stand-in server. Runs created,
 * started, stopped, uploaded, updated and deleted; month and incremental record lists, details,
 * summaries and bests; medals earned by the runs uploaded; weights and daily steps.
 */
package server;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import cn.evvinix.run.message.ActivityBestBean;
import cn.evvinix.run.message.ActivityBestResponse;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityDetailResponse;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityNotifyMessage;
import cn.evvinix.run.message.ActivityOutline;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.ActivitySummeryResponse;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.DeleteActivityResponse;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.IncrementalActivityListResponse;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.message.MedalListResponse;
import cn.evvinix.run.message.MedalNotifyMessage;
import cn.evvinix.run.message.MedalStatisticInfo;
import cn.evvinix.run.message.MedalStatisticResponse;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.MonthsActivityListResponse;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.StopActivityResponse;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.UpdateActivityResponse;
import cn.evvinix.run.message.WalkBean;
import cn.evvinix.run.message.WalkUploadeResponse;
import cn.evvinix.run.message.WeightInfoBean;
import cn.evvinix.run.message.WeightListResponse;

final class Runs {

    static final int ERR = 1, ERR_NOT_LOGGED_IN = 9, ERR_NO_RUN = 4;
    /** Longest recording the app may keep, in hours, and whether it saves accelerometer data. */
    static final int RECORD_HOURS_MAX = 6;
    static final byte PRIVATE = 1;

    /**
     * Medals: id, name, type (group: 2 里程, 4 坚持, 1 挑战, 3 特别), and what earns it: "run" one run's
     * distance in meters, "total" the distance of all runs, "runs" the number of runs (1 = the first run).
     * A medal's condition says that rule in words, its title the group of the medal obtained (GROUPS by type).
     */
    static final Object[][] MEDALS = {
            {1L, "首次跑步", 3, "runs", 1f}, {2L, "5公里", 1, "run", 5000f}, {3L, "10公里", 1, "run", 10000f},
            {4L, "半程马拉松", 1, "run", 21097.5f}, {5L, "全程马拉松", 1, "run", 42195f},
            {6L, "累计10公里", 2, "total", 10000f}, {7L, "累计100公里", 2, "total", 100000f},
            {8L, "跑步3次", 4, "runs", 3f}, {9L, "跑步10次", 4, "runs", 10f}};
    static final String[] GROUPS = {"", "挑战", "里程", "特别", "坚持"};

    /** Bests: name, type (0 distance in km, 1 duration), distance in meters the time is for. */
    static final Object[][] BESTS = {
            {"最远距离", 0, 0f}, {"最长时间", 1, 0f}, {"5公里", 1, 5000f}, {"10公里", 1, 10000f},
            {"半程马拉松", 1, 21097.5f}, {"全程马拉松", 1, 42195f}};

    private Runs() {
    }

    static float distance(ActivityMetricsBean mb) {
        return mb == null ? 0 : Wire.getFloat(mb, Wire.has(mb, "totalDistance") ? "totalDistance" : "distance");
    }

    static int duration(ActivityMetricsBean mb) {
        return mb == null ? 0 : Wire.getInt(mb, Wire.has(mb, "totalDuration") ? "totalDuration" : "duration");
    }

    static ActivityMetricsBean sum(List<Store.Run> runs) {
        float d = 0;
        int t = 0, cal = 0, steps = 0;
        for (Store.Run r : runs) {
            ActivityMetricsBean mb = r.detail == null ? null : r.detail.metrics;
            if (mb != null) {
                d += distance(mb);
                t += duration(mb);
                cal += Wire.getInt(mb, Wire.has(mb, "totalCalories") ? "totalCalories" : "calories");
                steps += Wire.getInt(mb, Wire.has(mb, "totalSteps") ? "totalSteps" : "steps");
            }
        }
        return new ActivityMetricsBean(d, t, cal, steps, 0, 0);
    }

    /** The account's kept runs, newest first. */
    static List<Store.Run> runsOf(Store st, long owner) {
        List<Store.Run> l = new ArrayList<Store.Run>();
        for (Store.Run r : st.runs.values()) {
            if (r.owner == owner && !r.deleted && r.detail != null) {
                l.add(r);
            }
        }
        Collections.sort(l, new Comparator<Store.Run>() {
            public int compare(Store.Run a, Store.Run b) {
                return Long.compare(b.detail.startTime, a.detail.startTime);
            }
        });
        return l;
    }

    /** A run marked private (visibility 1) is shown to its owner only. */
    static boolean hidden(Store.Run r, long viewer) {
        return r.visibility == PRIVATE && r.owner != viewer;
    }

    static ActivityOutline outline(Store.Run r) {
        ActivityDetailBean d = r.detail;
        ActivityOutline o = Wire.make(ActivityOutline.class);
        o.activityID = r.id;
        o.activityType = d.activityType;
        o.gpsType = d.gpsType;
        o.startTime = d.startTime;
        o.endTime = d.endTime;
        o.syncTime = r.syncTime;
        o.timeZone = d.timeZone;
        if (d.geoInfo != null) {
            o.latitude = d.geoInfo.startLatitude;
            o.longitude = d.geoInfo.startLongitude;
        }
        o.metrics = d.metrics;
        Wire.set(o, Wire.has(o, "status") ? "status" : "state", r.deleted ? 1 : 0);
        o.visibility = r.visibility;
        o.userTrainId = r.trainId;
        o.exerciseId = r.exerciseId;
        o.resultState = d.resultState;
        return o;
    }

    static void register(final StandInServer s) {
        final Store st = s.store;

        // CreateActivityRequest: a run and its live room
        s.on(47, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                if (a == null) {
                    c.reply(m, Wire.make(CreateActivityResponse.class, "errCode", ERR_NOT_LOGGED_IN));
                    return;
                }
                Store.Run r = new Store.Run();
                r.id = st.nextId();
                r.owner = a.id;
                r.liveId = "L" + r.id;
                r.type = ((Number) Wire.get(m, "activityType")).byteValue();
                r.trainId = Wire.getString(m, "currentrainID");
                r.exerciseId = Wire.getInt(m, "exerciseID");
                r.startTime = System.currentTimeMillis();
                st.runs.put(r.id, r);
                String who = a.info.nickname == null ? String.valueOf(a.id) : a.info.nickname;
                c.reply(m, Wire.make(CreateActivityResponse.class, "errCode", 0, "activityID", r.id,
                        "liveID", r.liveId, "encryptedLiveID", Store.encrypt(r.id),
                        "friendTitle", who + "正在跑步", "friendDesc", "来为" + who + "加油",
                        "wechatTimelineEnabled", true, "timelineTitle", who + "正在跑步", "timelineDesc", "来为" + who + "加油"));
            }
        });

        // StartActivityRequest: the run goes live and shows on the friends' timeline
        s.on(50, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runByLive(Wire.getString(m, "liveId"));
                if (r == null || r.owner != c.userId) {
                    c.reply(m, Wire.make(StartActivityResponse.class, "errCode", ERR_NO_RUN));
                    return;
                }
                r.state = Wire.getBool(m, "ended") ? 2 : 1;
                r.postContent = Wire.getString(m, "postContent");
                r.imgUrl = Wire.getString(m, "imgUrl");
                r.receiveCheers = Wire.getBool(m, "receiveCheers");
                if (r.momentId == 0) {
                    r.momentId = Moments.postRun(s, r, (byte) 7, r.postContent, null);
                }
                c.reply(m, Wire.make(StartActivityResponse.class, "errCode", 0,
                        "recordTimeMax", RECORD_HOURS_MAX * 60, "saveAccelerometerDatum", 0));
            }
        });

        // StopActivityRequest: the run ends, its result with the uploaded pictures is posted
        s.on(61, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runByLive(Wire.getString(m, "liveID"));
                if (r == null || r.owner != c.userId) {
                    c.reply(m, Wire.make(StopActivityResponse.class, "errCode", ERR_NO_RUN));
                    return;
                }
                r.state = 2;
                r.invalid = Wire.getBool(m, "invalid");
                String text = Wire.getString(m, "postContent");
                if (text != null) {
                    r.postContent = text;
                }
                if (Wire.getString(m, "imgURL") != null) {
                    r.imgUrl = Wire.getString(m, "imgURL");
                }
                if (!r.invalid) {
                    Moments.postRun(s, r, (byte) 8, r.postContent, (TimeLinePhotosBean) Wire.get(m, "userShareInfo"));
                }
                c.reply(m, Wire.make(StopActivityResponse.class, "errCode", 0));
            }
        });

        // ActivityUploadRequest: the run's record, way points appended from the start index; a live
        // run's viewers are told the appended points
        s.on(19, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                ActivityDetailBean d = (ActivityDetailBean) Wire.get(m, "detail");
                if (a == null || d == null) {
                    c.reply(m, Wire.make(ActivityUploadResponse.class, "errCode", a == null ? ERR_NOT_LOGGED_IN : ERR));
                    return;
                }
                Store.Run r = st.runs.get(d.activityID);
                if (r == null || r.owner != a.id) {
                    r = new Store.Run();
                    r.id = st.nextId();
                    r.owner = a.id;
                    r.liveId = "L" + r.id;
                    r.state = 2;
                    r.startTime = d.startTime;
                    st.runs.put(r.id, r);
                }
                boolean live = r.state == 1;
                merge(r, d, Wire.getInt(m, "wayPointStartIndex"), Wire.getInt(m, "stepPointStartIndex"),
                        Wire.getInt(m, "heartratePointStartIndex"));
                r.syncTime = st.nextTs();
                a.activityTs = r.syncTime;
                if (Wire.getBool(m, "ended")) {
                    r.state = 2;
                    awardMedals(s, a, r);
                }
                int[] at = Live.points(r);
                c.reply(m, Wire.make(ActivityUploadResponse.class, "errCode", 0, "activityID", r.id,
                        "wayPointNum", at[0], "stepPointNum", at[1], "heartratePointNum", at[2]));
                s.push(a.id, Wire.make(ActivityNotifyMessage.class, "activityTs", a.activityTs));
                if (live) {
                    Live.pushPoints(s, r, Wire.getInt(m, "wayPointStartIndex"), Wire.getInt(m, "stepPointStartIndex"),
                            Wire.getInt(m, "heartratePointStartIndex"));
                }
            }
        });

        // UpdateActivityRequest: visibility of one's own run
        s.on(101, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runs.get(Wire.getLong(m, "activityId"));
                boolean ok = r != null && r.owner == c.userId && !r.deleted;
                if (ok) {
                    r.visibility = ((Number) Wire.get(m, "visibility")).byteValue();
                    r.syncTime = st.nextTs();
                    st.account(r.owner).activityTs = r.syncTime;
                }
                c.reply(m, Wire.make(UpdateActivityResponse.class, "errCode", ok ? 0 : ERR_NO_RUN));
            }
        });

        // DeleteActivityRequest: the run stays as a deleted outline for the incremental list
        s.on(79, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runs.get(Wire.getLong(m, "activityID"));
                boolean ok = r != null && r.owner == c.userId && !r.deleted;
                if (ok) {
                    r.deleted = true;
                    r.syncTime = st.nextTs();
                    st.account(r.owner).activityTs = r.syncTime;
                    Store.Moment mo = st.moments.get(r.momentId);
                    if (mo != null) {
                        mo.revoked = true;
                    }
                }
                c.reply(m, Wire.make(DeleteActivityResponse.class, "errCode", ok ? 0 : ERR_NO_RUN));
            }
        });

        // MonthsActivityListRequest: the runs of the newest month before startTimeMin (0 = now)
        s.on(64, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                long owner = Wire.getLong(m, "userId") == 0 ? c.userId : Wire.getLong(m, "userId");
                long before = Wire.getLong(m, "startTimeMin");
                List<ActivityOutline> l = new ArrayList<ActivityOutline>();
                int month = -1;
                Calendar cal = Calendar.getInstance();
                for (Store.Run r : runsOf(st, owner)) {
                    if ((before > 0 && r.detail.startTime >= before) || hidden(r, c.userId)) {
                        continue;
                    }
                    cal.setTimeInMillis(r.detail.startTime);
                    int mo = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
                    if (month >= 0 && mo != month) {
                        break;
                    }
                    month = mo;
                    l.add(outline(r));
                }
                Store.Account a = st.account(owner);
                c.reply(m, Wire.make(MonthsActivityListResponse.class, "errCode", a == null ? ERR : 0,
                        "activities", l, "activityTs", a == null ? 0 : a.activityTs));
            }
        });

        // IncrementalActivityListRequest: runs changed after activityTs, deleted ones included
        s.on(66, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                long owner = Wire.getLong(m, "userId") == 0 ? c.userId : Wire.getLong(m, "userId");
                long since = Wire.getLong(m, "activityTs");
                Store.Account a = st.account(owner);
                List<ActivityOutline> l = new ArrayList<ActivityOutline>();
                for (Store.Run r : st.runs.values()) {
                    if (r.owner == owner && r.detail != null && r.syncTime > since && !hidden(r, c.userId)) {
                        l.add(outline(r));
                    }
                }
                c.reply(m, Wire.make(IncrementalActivityListResponse.class, "errCode", a == null ? ERR : 0,
                        "activities", l, "activityTs", a == null ? 0 : a.activityTs, "adjacent", since > 0));
            }
        });

        // ActivityDetailRequest
        s.on(15, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Run r = st.runs.get(Wire.getLong(m, "activityId"));
                boolean ok = r != null && !r.deleted && r.detail != null && !hidden(r, c.userId);
                c.reply(m, Wire.make(ActivityDetailResponse.class, "errCode", ok ? 0 : ERR_NO_RUN,
                        "detail", ok ? r.detail : null));
            }
        });

        // ActivitySummeryRequest: number of runs and their sums
        s.on(17, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                long owner = Wire.getLong(m, "userID") == 0 ? c.userId : Wire.getLong(m, "userID");
                List<Store.Run> l = runsOf(st, owner);
                c.reply(m, Wire.make(ActivitySummeryResponse.class, "errCode", st.account(owner) == null ? ERR : 0,
                        "summery", new ActivitySummery(l.size(), sum(l))));
            }
        });

        // ActivityBestRequest: farthest, longest and fastest times over the classic distances
        s.on(135, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                long owner = Wire.getLong(m, "userId") == 0 ? c.userId : Wire.getLong(m, "userId");
                List<ActivityBestBean> l = new ArrayList<ActivityBestBean>();
                for (Object[] b : BESTS) {
                    ActivityBestBean bean = Wire.make(ActivityBestBean.class, "bestName", b[0], "type", b[1]);
                    float over = (Float) b[2];
                    for (Store.Run r : runsOf(st, owner)) {
                        float d = distance(r.detail.metrics);
                        int t = duration(r.detail.metrics);
                        float v;
                        if (over > 0) {
                            if (d < over || d <= 0) {
                                continue;
                            }
                            v = t * over / d;
                        } else {
                            v = (Integer) b[1] == 0 ? d / 1000f : t;
                        }
                        boolean better = bean.isComplete == 0 || (over > 0 ? v < bean.bestValue : v > bean.bestValue);
                        if (better) {
                            Wire.set(bean, "isComplete", 1, "bestValue", v, "runTime", r.detail.startTime,
                                    "activityID", r.id, "visibility", r.visibility);
                        }
                    }
                    l.add(bean);
                }
                c.reply(m, Wire.make(ActivityBestResponse.class, "errCode", 0, "bestResult", l));
            }
        });

        // MedalListRequest: the whole catalogue with what the account has earned for a medalTs of 0,
        // else the medals awarded after the request's medalTs; the reply's medalTs is the latest award's
        s.on(138, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                c.reply(m, Wire.make(MedalListResponse.class, "errCode", a == null ? ERR_NOT_LOGGED_IN : 0,
                        "medalList", a == null ? null : medals(s, a, false, Wire.getLong(m, "medalTs")), "medalTs", a == null ? 0 : a.medalTs));
            }
        });

        // MedalViewNoticeRequest: the medals were shown; no reply
        s.on(140, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Long[] ids = (Long[]) Wire.get(m, "medalIds");
                if (a != null && ids != null) {
                    for (Long id : ids) {
                        long[] got = a.medals.get(id);
                        if (got != null) {
                            got[1] = 1;
                        }
                    }
                }
            }
        });

        // MedalStatisticRequest: another user's earned medals
        s.on(158, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(Wire.getLong(m, "userId") == 0 ? c.userId : Wire.getLong(m, "userId"));
                List<MedalInfo> got = a == null ? null : medals(s, a, true, 0);
                c.reply(m, Wire.make(MedalStatisticResponse.class, "errCode", a == null ? ERR : 0,
                        "statisticInfo", a == null ? null : Wire.make(MedalStatisticInfo.class, "total", got.size(), "medalList", got)));
            }
        });

        // AddWeightRequest and WeightListRequest: weights changed after synchTime
        StandInServer.Handler weights = new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                if (a == null) {
                    c.reply(m, Wire.make(WeightListResponse.class, "errCode", ERR_NOT_LOGGED_IN));
                    return;
                }
                long since = Wire.getLong(m, "synchTime");
                long now = st.nextTs();
                if (m.getType() == 121) {
                    a.weights.put(Wire.getLong(m, "timeStamp"), new double[]{Wire.getFloat(m, "weight"), now});
                    a.info.weight = Wire.getFloat(m, "weight");
                }
                List<WeightInfoBean> l = new ArrayList<WeightInfoBean>();
                long last = since;
                for (Map.Entry<Long, double[]> e : a.weights.entrySet()) {
                    long synced = (long) e.getValue()[1];
                    if (synced > since || since == 0) {
                        l.add(new WeightInfoBean(e.getKey(), (float) e.getValue()[0]));
                    }
                    last = Math.max(last, synced);
                }
                c.reply(m, Wire.make(WeightListResponse.class, "errCode", 0, "synchTime", last, "weightInfo", l));
            }
        };
        s.on(121, weights);
        s.on(122, weights);

        // WalkUploadeRequest: daily step sums, the newest count of a day wins
        s.on(154, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                List<WalkBean> l = Wire.getList(m, "walkBeans");
                if (a != null && l != null) {
                    for (WalkBean w : l) {
                        a.walks.put(w.walkDateTimestamp, new long[]{w.walkSum, w.calorie});
                    }
                }
                c.reply(m, Wire.make(WalkUploadeResponse.class, "errCode", a == null ? ERR_NOT_LOGGED_IN : 0,
                        "msg", a == null ? "not logged in" : ""));
            }
        });
    }

    /** Keeps the first uploaded record and appends the points sent from each start index. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void merge(Store.Run r, ActivityDetailBean d, int wayFrom, int stepFrom, int hrFrom) {
        d.activityID = r.id;
        d.ownerID = r.owner;
        d.encryptedLiveID = Store.encrypt(r.id);
        if (r.detail == null || r.detail.geoInfo == null || d.geoInfo == null) {
            r.detail = d;
            return;
        }
        GeoInfo old = r.detail.geoInfo;
        old.wayPoints = (List) append(old.wayPoints, d.geoInfo.wayPoints, wayFrom);
        old.stepPoints = (List) append(old.stepPoints, d.geoInfo.stepPoints, stepFrom);
        old.heartratePoints = (List) append(old.heartratePoints, d.geoInfo.heartratePoints, hrFrom);
        d.geoInfo = old;
        r.detail = d;
    }

    private static List<Object> append(List<?> old, List<?> sent, int from) {
        List<Object> l = new ArrayList<Object>();
        if (old != null) {
            l.addAll(old.subList(0, Math.min(from, old.size())));
        }
        if (sent != null) {
            l.addAll(sent);
        }
        return l;
    }

    /** The catalogue as the account sees it; only earned medals when onlyObtained, only those awarded after since when it is not 0. */
    static List<MedalInfo> medals(StandInServer s, Store.Account a, boolean onlyObtained, long since) {
        List<MedalInfo> l = new ArrayList<MedalInfo>();
        for (Object[] md : MEDALS) {
            long[] got = a.medals.get(md[0]);
            if (got == null && onlyObtained || since != 0 && (got == null || got[2] <= since)) {
                continue;
            }
            MedalInfo mi = Wire.make(MedalInfo.class, "medalId", md[0], "medalName", md[1], "title", "获得一枚" + GROUPS[(Integer) md[2]] + "勋章",
                    "type", md[2], "sequence", ((Long) md[0]).floatValue(), "condition", condition(md),
                    "smallBrightUrl", s.medalImageUrl((Long) md[0], true, false), "bigBrightUrl", s.medalImageUrl((Long) md[0], true, true),
                    "smallGrayUrl", s.medalImageUrl((Long) md[0], false, false), "bigGrayUrl", s.medalImageUrl((Long) md[0], false, true));
            Wire.set(mi, "obtained", got != null, "obtainTime", got == null ? 0L : got[0],
                    "displayed", got != null && got[1] == 1, "newest", got != null && got[1] == 0);
            l.add(mi);
        }
        return l;
    }

    /** A medal's rule in words: the distance of one run or of all runs, in km, or the number of runs. */
    static String condition(Object[] md) {
        if ("runs".equals(md[3])) {
            return "完成" + ((Float) md[4]).intValue() + "次跑步";
        }
        return ("run".equals(md[3]) ? "单次跑步" : "累计跑步") + new DecimalFormat("0.####").format((Float) md[4] / 1000) + "公里";
    }

    static void awardMedals(StandInServer s, Store.Account a, Store.Run r) {
        float d = distance(r.detail.metrics);
        List<Store.Run> runs = new ArrayList<Store.Run>();
        for (Store.Run o : runsOf(s.store, a.id)) {
            if (o.state == 2 && distance(o.detail.metrics) > 0) {
                runs.add(o);
            }
        }
        float total = distance(sum(runs));
        boolean any = false;
        long ts = s.store.nextTs();
        for (Object[] md : MEDALS) {
            float has = "run".equals(md[3]) ? d : "total".equals(md[3]) ? total : runs.size();
            if (!a.medals.containsKey(md[0]) && has >= (Float) md[4] && d > 0) {
                a.medals.put((Long) md[0], new long[]{System.currentTimeMillis(), 0, ts});
                a.notices.add(new Object[]{s.store.nextId(), "获得勋章", (String) md[1]});
                any = true;
            }
        }
        if (any) {
            a.medalTs = ts;
            s.push(a.id, Wire.make(MedalNotifyMessage.class, "medalTs", a.medalTs));
        }
    }
}
