/*
 * Server stand-in (not part of the app): training-plan requests of the stand-in server. A small
 * catalogue of plans with their questions; plans generated from the answers, height, weight, age and
 * start day the app sends; their training days marked done by the finished runs uploaded for them.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import cn.evvinix.run.message.ChoiceBean;
import cn.evvinix.run.message.DelTrainProgramResponse;
import cn.evvinix.run.message.EndTrainProgramResponse;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.GenerateTrainingProgramResponse;
import cn.evvinix.run.message.JoinTrainProgramListResponse;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.SectionInfoBean;
import cn.evvinix.run.message.SpeechBean;
import cn.evvinix.run.message.SpeechContentBean;
import cn.evvinix.run.message.TrainDaysResponse;
import cn.evvinix.run.message.TrainProgramResultBean;
import cn.evvinix.run.message.TrainSuccResultResponse;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.message.TrainingProgramListResponse;
import cn.evvinix.run.message.TrainingProgramSimpleInfo;
import cn.evvinix.run.message.ViewTrainProgramResponse;

final class Training {

    static final int ERR = 1, ERR_NOT_LOGGED_IN = 9, ERR_NO_PLAN = 4;
    /** Plans: group, name, title, weeks, minutes of the first run, minutes added each week. */
    static final Object[][] PLANS = {
            {1, "燃脂跑", "科学减脂", 8, 20, 5},
            {2, "5公里入门", "从零开始跑完5公里", 6, 15, 5},
            {3, "10公里进阶", "跑完10公里", 8, 30, 6}};
    /** Share of a run's minutes, and of a plan's runs, that counts as done (the app's own default). */
    static final float SUCCESS_RATIO = 0.8f;
    static final String[] DAYS_OPTIONS = {"每周3天", "每周4天", "每周5天"};

    private Training() {
    }

    static Object[] plan(int group) {
        for (Object[] p : PLANS) {
            if ((Integer) p[0] == group) {
                return p;
            }
        }
        return null;
    }

    /** Training days a week: the option chosen in the first question (3, 4 or 5). */
    static int perWeek(List<ChoiceBean> issue) {
        if (issue != null && !issue.isEmpty() && issue.get(0) != null && issue.get(0).choose != null
                && issue.get(0).choose.length > 0 && issue.get(0).choose[0] != null) {
            return 3 + Math.max(0, Math.min(2, issue.get(0).choose[0]));
        }
        return 3;
    }

    static List<ChoiceBean> questions() {
        List<ChoiceBean> l = new ArrayList<ChoiceBean>();
        l.add(new ChoiceBean("每周训练几天", DAYS_OPTIONS, 1, 1, null));
        return l;
    }

    /** A section of a training day, its length said at its first second. */
    static SectionInfoBean section(String name, int type, int seconds) {
        return new SectionInfoBean(name, new Integer[]{type}, seconds, Collections.singletonList(new SpeechBean(0, 1, 1,
                Collections.singletonList(new SpeechContentBean((byte) 1, seconds + "")))), (byte) 1);
    }

    /**
     * One entry a calendar day from the start day: the training days (type 0), spread over each week,
     * and rest days (type 1) between them. A training day is done once a finished run of it lasted
     * the success ratio of its minutes; it is named by the calendar week from Monday the app groups it
     * under, and walks a fifth of its minutes before and after its run, as its text says.
     */
    static List<ExerciseInfoBean> exercises(Store st, Store.Program p, Object[] plan) {
        List<ExerciseInfoBean> l = new ArrayList<ExerciseInfoBean>();
        int weeks = (Integer) plan[3];
        int perWeek = Math.max(1, p.days / weeks);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(p.startTime);
        int calendarWeek = 1, inCalendarWeek = 0;
        for (int w = 0; w < weeks; w++) {
            int minutes = (Integer) plan[4] + w * (Integer) plan[5];
            for (int k = 0, n = 0; k < 7; k++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                int id = w * 7 + k + 1;
                if (id > 1 && day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    calendarWeek++;
                    inCalendarWeek = 0;
                }
                if (n >= perWeek || k != n * 7 / perWeek) {
                    l.add(new ExerciseInfoBean(id, 0, "休息", 1, day.getTimeInMillis(), "休息日，让身体恢复", null, 0, 0,
                            null, null, 0, SUCCESS_RATIO));
                    continue;
                }
                n++;
                long runId = 0;
                for (Store.Run r : st.runs.values()) {
                    if (!r.deleted && r.exerciseId == id && p.trainId.equals(r.trainId) && r.state == 2 && !r.invalid
                            && r.detail != null && Runs.duration(r.detail.metrics) >= SUCCESS_RATIO * minutes * 60) {
                        runId = r.id;
                    }
                }
                int walk = minutes / 5 * 60;
                List<SectionInfoBean> sections = Arrays.asList(section("热身走", 0, walk),
                        section("跑步", 1, minutes * 60 - 2 * walk), section("放松走", 0, walk));
                String describe = "";
                for (SectionInfoBean sec : sections) {
                    describe += (describe.isEmpty() ? "" : " ") + sec.sectionName + sec.sectionDuration / 60 + "分钟";
                }
                l.add(new ExerciseInfoBean(id, runId, "第" + calendarWeek + "周 第" + (++inCalendarWeek) + "次", 0,
                        day.getTimeInMillis(), describe, plan[2] + "", runId == 0 ? 0 : 1, minutes * 60,
                        sections, null, 0, SUCCESS_RATIO));
            }
        }
        return l;
    }

    static TrainingProgramInfo info(Store st, Store.Account a, Store.Program p) {
        Object[] plan = plan(p.group);
        List<ExerciseInfoBean> ex = exercises(st, p, plan);
        TrainingProgramInfo t = Wire.make(TrainingProgramInfo.class);
        t.trainID = Math.abs(p.trainId.hashCode());
        t.trainGroup = p.group;
        t.userid = a.id;
        t.currentTrainId = p.trainId;
        t.currentTrainIdEncrypt = Store.encrypt(t.trainID);
        t.trainName = (String) plan[1];
        t.state = p.state;
        t.startHeight = p.height;
        t.startWeight = p.weight;
        t.age = p.age;
        t.targetWeight = p.weight > 0 && p.group == 1 ? p.weight * 0.95f : p.weight;
        t.noWeight = p.weight <= 0;
        t.createTime = p.createTime;
        t.startTime = p.startTime;
        t.exercises = ex;
        t.succRatio = SUCCESS_RATIO;
        return t;
    }

    static void register(final StandInServer s) {
        final Store st = s.store;

        // TrainingProgramListRequest
        s.on(117, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                List<TrainingProgramSimpleInfo> l = new ArrayList<TrainingProgramSimpleInfo>();
                for (Object[] p : PLANS) {
                    boolean joined = false;
                    if (a != null) {
                        for (Store.Program pr : a.programs.values()) {
                            joined |= pr.group == (Integer) p[0] && pr.state == 0;
                        }
                    }
                    l.add(Wire.make(TrainingProgramSimpleInfo.class, "group", p[0], "trainName", p[1],
                            "trainTitle", p[2], "price", 0, "isClick", !joined));
                }
                c.reply(m, Wire.make(TrainingProgramListResponse.class, "errCode", 0, "manifest", l));
            }
        });

        // TrainingPlanDetailsRequest: the plan, who follows it, and the asker's own figures
        s.on(115, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                Object[] p = plan(Wire.getInt(m, "trainGroup"));
                if (me == null || p == null) {
                    c.reply(m, Wire.make(TrainingPlanDetailsResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : ERR_NO_PLAN));
                    return;
                }
                List<String> icons = new ArrayList<String>();
                for (Store.Account a : st.accounts.values()) {
                    for (Store.Program pr : a.programs.values()) {
                        if (pr.group == (Integer) p[0] && !icons.contains(a.info.iconUrl + "#" + a.id)) {
                            icons.add(a.info.iconUrl + "#" + a.id);
                        }
                    }
                }
                List<String> urls = new ArrayList<String>();
                for (String i : icons) {
                    urls.add(i.substring(0, i.lastIndexOf('#')));
                }
                int birth = me.info.birthYear;
                c.reply(m, Wire.make(TrainingPlanDetailsResponse.class, "errCode", 0, "trainName", p[1],
                        "trainTitle", p[2], "price", 0, "timeDes", p[3] + "周", "train", p[4] + "分钟起",
                        "participantIcon", urls, "participantNum", urls.size(), "issue", questions(),
                        "height", me.info.stature, "weight", me.info.weight,
                        "age", birth > 0 ? java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - birth : 0,
                        "group", p[0]));
            }
        });

        // TrainDaysRequest: the plan's length and its training days for the answers given
        s.on(141, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Object[] p = plan(Wire.getInt(m, "trainGroup"));
                if (p == null) {
                    c.reply(m, Wire.make(TrainDaysResponse.class, "errCode", ERR_NO_PLAN));
                    return;
                }
                List<ChoiceBean> issue = Wire.getList(m, "issue");
                int weeks = (Integer) p[3];
                c.reply(m, Wire.make(TrainDaysResponse.class, "errCode", 0, "cycleDays", weeks * 7,
                        "trainDays", weeks * perWeek(issue)));
            }
        });

        // GenerateTrainingProgramRequest
        s.on(113, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Object[] plan = plan(Wire.getInt(m, "trainGroup"));
                if (a == null || plan == null) {
                    c.reply(m, Wire.make(GenerateTrainingProgramResponse.class, "errCode", a == null ? ERR_NOT_LOGGED_IN : ERR_NO_PLAN));
                    return;
                }
                Store.Program p = new Store.Program();
                p.trainId = "T" + st.nextId();
                p.group = (Integer) plan[0];
                p.createTime = System.currentTimeMillis();
                p.startTime = Wire.getLong(m, "startTime") > 0 ? Wire.getLong(m, "startTime") : p.createTime;
                p.height = Wire.getFloat(m, "height");
                p.weight = Wire.getFloat(m, "weight");
                p.age = Wire.getInt(m, "age");
                p.days = (Integer) plan[3] * perWeek(Wire.<ChoiceBean>getList(m, "issue"));
                a.programs.put(p.trainId, p);
                a.currentTrainId = p.trainId;
                c.reply(m, Wire.make(GenerateTrainingProgramResponse.class, "errCode", 0, "trainingProgram", info(st, a, p)));
            }
        });

        // ViewTrainProgramRequest
        s.on(125, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Store.Program p = a == null ? null : a.programs.get(Wire.getString(m, "currentTrainId"));
                c.reply(m, Wire.make(ViewTrainProgramResponse.class, "errCode", p == null ? ERR_NO_PLAN : 0,
                        "trainingProgram", p == null ? null : info(st, a, p)));
            }
        });

        // EndTrainProgramRequest and DelTrainProgramRequest
        s.on(127, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Store.Program p = a == null ? null : a.programs.get(Wire.getString(m, "currentrainID"));
                if (p != null) {
                    p.state = 1;
                    p.endTime = System.currentTimeMillis();
                    if (p.trainId.equals(a.currentTrainId)) {
                        a.currentTrainId = null;
                    }
                }
                c.reply(m, Wire.make(EndTrainProgramResponse.class, "errCode", p == null ? ERR_NO_PLAN : 0));
            }
        });
        s.on(129, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Store.Program p = a == null ? null : a.programs.remove(Wire.getString(m, "currentrainID"));
                if (p != null && p.trainId.equals(a.currentTrainId)) {
                    a.currentTrainId = null;
                }
                c.reply(m, Wire.make(DelTrainProgramResponse.class, "errCode", p == null ? ERR_NO_PLAN : 0));
            }
        });

        // JoinTrainProgramListRequest: each plan followed, with its runs and the weight lost
        s.on(131, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                List<TrainProgramResultBean> l = new ArrayList<TrainProgramResultBean>();
                if (a != null) {
                    for (Store.Program p : a.programs.values()) {
                        l.add(result(st, a, p));
                    }
                }
                c.reply(m, Wire.make(JoinTrainProgramListResponse.class, "errCode", a == null ? ERR_NOT_LOGGED_IN : 0, "trainResult", l));
            }
        });

        // TrainSuccResultRequest: a line summing up the plan
        s.on(133, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Store.Program p = a == null ? null : a.programs.get(Wire.getString(m, "trainId"));
                if (p == null) {
                    c.reply(m, Wire.make(TrainSuccResultResponse.class, "errCode", ERR_NO_PLAN));
                    return;
                }
                TrainProgramResultBean r = result(st, a, p);
                c.reply(m, Wire.make(TrainSuccResultResponse.class, "errCode", 0, "info",
                        String.format("完成%d%%，跑了%.1f公里", Math.round(r.completeRatio * 100), r.totalDistance / 1000f)));
            }
        });
    }

    static TrainProgramResultBean result(Store st, Store.Account a, Store.Program p) {
        TrainingProgramInfo info = info(st, a, p);
        int done = 0, days = 0;
        long end = 0;
        for (ExerciseInfoBean e : info.exercises) {
            done += e.exerciseState;
            days += 1 - e.type;
            end = e.type == 0 ? e.exerciseDate : end;
        }
        float distance = 0;
        int duration = 0;
        for (Store.Run r : Runs.runsOf(st, a.id)) {
            if (p.trainId.equals(r.trainId)) {
                distance += Runs.distance(r.detail.metrics);
                duration += Runs.duration(r.detail.metrics);
            }
        }
        float latest = a.weights.isEmpty() ? p.weight : (float) a.weights.lastEntry().getValue()[0];
        return Wire.make(TrainProgramResultBean.class, "completeRatio",
                days == 0 ? 0f : (float) done / days,
                "weightLoss", p.weight > 0 ? p.weight - latest : 0, "trainId", p.trainId, "trainName", info.trainName,
                "startTime", p.startTime, "totalDistance", distance,
                "endTime", p.endTime > 0 ? p.endTime : end,
                "totalDuration", duration, "status", p.state);
    }
}
