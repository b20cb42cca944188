/*
 * Server stand-in (not part of the app): the in-memory state of the stand-in server. Accounts by
 * phone and SNS identity, SMS codes, runs, moments, live rooms, weights, medals and training
 * programs, all built from what the app sent. Guarded by synchronizing on the Store.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.AdvertisingInfoBean;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.UserPreferencesBean;

final class Store {

    /** Relation as the other side sees it: the contactState values the app draws. */
    static final byte NONE = 0, FRIEND = 1, ASKED_ME = 2, I_ASKED = 3, DELETED = 5;

    final Random random = new Random();
    private long lastId = 100000;
    private long lastTs = 0;

    final Map<String, String> smsCodes = new HashMap<String, String>();
    final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    final Map<String, Account> byPhone = new HashMap<String, Account>();
    final Map<String, Account> bySns = new HashMap<String, Account>();
    final Map<Long, Run> runs = new LinkedHashMap<Long, Run>();
    final Map<Long, Moment> moments = new LinkedHashMap<Long, Moment>();
    final List<String[]> feedback = new ArrayList<String[]>();
    final List<AdvertisingInfoBean> splashAds = new ArrayList<AdvertisingInfoBean>();
    final List<String> reports = new ArrayList<String>();

    long nextId() {
        return ++lastId;
    }

    /** A strictly increasing stamp for versions and sync times. */
    long nextTs() {
        lastTs = Math.max(lastTs + 1, System.currentTimeMillis());
        return lastTs;
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String encrypt(long id) {
        return Long.toHexString(id * 7919L ^ 0x5A5A5AL);
    }

    Account account(long id) {
        return accounts.get(id);
    }

    Account byEncrypted(String encrypted) {
        for (Account a : accounts.values()) {
            if (encrypted != null && encrypted.equals(Store.encrypt(a.id))) {
                return a;
            }
        }
        return null;
    }

    Account newAccount() {
        Account a = new Account();
        a.id = nextId();
        a.info = Wire.make(UserBaseInfoBean.class, "encryptedUserid", encrypt(a.id));
        a.info.userid = a.id;
        a.prefs = Wire.make(UserPreferencesBean.class);
        accounts.put(a.id, a);
        return a;
    }

    Run runByLive(String liveId) {
        for (Run r : runs.values()) {
            if (r.liveId.equals(liveId)) {
                return r;
            }
        }
        return null;
    }

    static final class Account {
        long id;
        String phone;
        /** The device part and code of the last SMS login, which a saved login sends again. */
        String savedPass;
        String snsKey;
        String snsNick;
        int snsPlatform;
        boolean unseenCreation = true;
        UserBaseInfoBean info;
        UserPreferencesBean prefs;
        String deviceToken;
        /** contactState of each other user as this account sees it. */
        final Map<Long, Byte> relations = new LinkedHashMap<Long, Byte>();
        final Map<Long, String> explains = new HashMap<Long, String>();
        final Map<Long, Object[]> memos = new HashMap<Long, Object[]>();
        int friendListVersion;
        int contactListVersion;
        List<ContactInfoBean> contacts = new ArrayList<ContactInfoBean>();
        /** weighing time -> {weight, sync time} */
        final TreeMap<Long, double[]> weights = new TreeMap<Long, double[]>();
        final Map<Long, long[]> walks = new TreeMap<Long, long[]>();
        long activityTs;
        long relevantTs;
        final List<Object[]> relevant = new ArrayList<Object[]>();
        long medalTs;
        /** medal id -> {obtain time, displayed 0/1, medalTs it was awarded at} */
        final Map<Long, long[]> medals = new LinkedHashMap<Long, long[]>();
        final Map<String, Program> programs = new LinkedHashMap<String, Program>();
        String currentTrainId;
        final List<Object[]> notices = new ArrayList<Object[]>();

        byte relation(long other) {
            Byte b = relations.get(other);
            return b == null ? NONE : b;
        }

        SimpleUserInfoBean simple(Account viewer) {
            Object[] memo = viewer == null ? null : viewer.memos.get(id);
            return Wire.make(SimpleUserInfoBean.class, "userId", id, "iconUrl", info.iconUrl,
                    "nickname", info.nickname, "spelling", info.nickname,
                    "contactState", viewer == null ? NONE : viewer.relation(id),
                    "memoName", memo == null ? null : memo[0],
                    "ignoreHisTimeLine", memo != null && (Boolean) memo[1],
                    "blockHimFromTimeLine", memo != null && (Boolean) memo[2],
                    "gender", info.gender, "manifesto", info.manifesto,
                    "addExplain", viewer == null ? null : viewer.explains.get(id),
                    "backPicUrl", info.timelineBackUrl, "encryptedUserid", encrypt(id));
        }

        void addRelevant(TimeLineRelevantBean bean, long ts) {
            relevant.add(new Object[]{bean, ts});
            relevantTs = ts;
        }
    }

    static final class Run {
        long id;
        long owner;
        String liveId;
        byte type;
        String trainId;
        int exerciseId;
        /** 0 created, 1 started, 2 stopped */
        int state;
        boolean deleted;
        boolean invalid;
        ActivityDetailBean detail;
        byte visibility;
        boolean receiveCheers = true;
        long syncTime;
        long startTime;
        String postContent;
        String imgUrl;
        long momentId;
        final List<LiveMessageBean> comments = new ArrayList<LiveMessageBean>();
        final List<LiveMessageBean> emotions = new ArrayList<LiveMessageBean>();
        long commentTs;
        long emotionTs;
        final Map<Long, Integer> viewers = new LinkedHashMap<Long, Integer>();
    }

    static final class Moment {
        long id;
        long owner;
        long postTime;
        byte type;
        Object data;
        long runId;
        boolean revoked;
        final List<LiveMessageBean> comments = new ArrayList<LiveMessageBean>();
        final List<LiveMessageBean> emotions = new ArrayList<LiveMessageBean>();
        long commentTs;
        long emotionTs;
    }

    static final class Program {
        String trainId;
        int group;
        long startTime;
        long createTime;
        float height;
        float weight;
        int age;
        int state;
        long endTime;
        List<Long> runIds = new ArrayList<Long>();
        int days;
    }
}
