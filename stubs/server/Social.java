/*
 * Server stand-in (not part of the app): friend requests of the stand-in server. Friend list and
 * requests (pushed to the other account), memos, user search and lookup, phone contacts sync,
 * recommendations and friends running now.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.ContactsUpdatedMessage;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.FriendSearchResponse;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.QueryUserResponse;
import cn.evvinix.run.message.RecommendFriendData;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.RecommendFriendListResponse;
import cn.evvinix.run.message.RecommendReason;
import cn.evvinix.run.message.RunningFriendListResponse;
import cn.evvinix.run.message.RunningFriendNumResponse;
import cn.evvinix.run.message.SetFriendMemoResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.SyncContactResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.UserInMyContactListResponse;

final class Social {

    /** AddFriendRequest error types the app tells apart. */
    static final int ERR_NOT_LOGGED_IN = 1, ERR_WRONG_OP = 3, ERR_NO_USER = 4;
    static final byte OP_ADD = 0, OP_DELETE = 2;

    private Social() {
    }

    static List<Store.Account> friends(Store st, Store.Account a) {
        List<Store.Account> l = new ArrayList<Store.Account>();
        for (Map.Entry<Long, Byte> e : a.relations.entrySet()) {
            if (e.getValue() == Store.FRIEND) {
                l.add(st.account(e.getKey()));
            }
        }
        return l;
    }

    static void setRelation(StandInServer s, Store.Account a, long other, byte state) {
        if (state == Store.NONE) {
            a.relations.remove(other);
        } else {
            a.relations.put(other, state);
        }
        a.friendListVersion++;
        s.push(a.id, Wire.make(ContactsUpdatedMessage.class, "friendListVersion", a.friendListVersion,
                "contactListVersion", a.contactListVersion));
    }

    /** Running friends: each friend's run that started and has not stopped. */
    static List<Store.Run> runningOfFriends(Store st, Store.Account a) {
        List<Store.Run> l = new ArrayList<Store.Run>();
        for (Store.Run r : st.runs.values()) {
            if (r.state == 1 && !r.deleted && a.relation(r.owner) == Store.FRIEND) {
                l.add(r);
            }
        }
        return l;
    }

    static void register(final StandInServer s) {
        final Store st = s.store;

        // FriendListRequest: one's own relations, or another user's friends as seen by the asker
        s.on(26, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                long uid = Wire.getLong(m, "userId");
                Store.Account target = uid == 0 ? me : st.account(uid);
                if (me == null || target == null) {
                    c.reply(m, Wire.make(FriendListResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : ERR_NO_USER));
                    return;
                }
                List<SimpleUserInfoBean> l = new ArrayList<SimpleUserInfoBean>();
                for (Map.Entry<Long, Byte> e : target.relations.entrySet()) {
                    if (target == me || e.getValue() == Store.FRIEND) {
                        l.add(st.account(e.getKey()).simple(me));
                    }
                }
                c.reply(m, Wire.make(FriendListResponse.class, "errCode", 0, "items", l,
                        "version", target.friendListVersion));
            }
        });

        // AddFriendRequest: op 0 asks (or accepts a pending ask), op 2 deletes; the other side is told
        s.on(35, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                Store.Account other = st.account(Wire.getLong(m, "targetUserid"));
                byte op = ((Number) Wire.get(m, "op")).byteValue();
                int err = me == null ? ERR_NOT_LOGGED_IN : other == null ? ERR_NO_USER
                        : other == me || (op != OP_ADD && op != OP_DELETE) ? ERR_WRONG_OP : 0;
                if (err == 0 && op == OP_ADD) {
                    if (me.relation(other.id) == Store.ASKED_ME || me.relation(other.id) == Store.FRIEND) {
                        setRelation(s, me, other.id, Store.FRIEND);
                        setRelation(s, other, me.id, Store.FRIEND);
                    } else {
                        other.explains.put(me.id, Wire.getString(m, "addExplain"));
                        setRelation(s, me, other.id, Store.I_ASKED);
                        setRelation(s, other, me.id, Store.ASKED_ME);
                    }
                } else if (err == 0) {
                    setRelation(s, me, other.id, Store.NONE);
                    setRelation(s, other, me.id, Store.NONE);
                }
                c.reply(m, Wire.make(AddFriendResponse.class, "errCode", err,
                        "version", me == null ? 0 : me.friendListVersion,
                        "contactListVersion", me == null ? 0 : me.contactListVersion));
            }
        });

        // SetFriendMemoRequest
        s.on(40, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                long friend = Wire.getLong(m, "friendId");
                int err = me == null ? ERR_NOT_LOGGED_IN : me.relation(friend) != Store.FRIEND ? ERR_NO_USER : 0;
                if (err == 0) {
                    me.memos.put(friend, new Object[]{Wire.getString(m, "memo"),
                            Wire.getBool(m, "ignoreHisTimeLine"), Wire.getBool(m, "blockHimFromTimeLine")});
                    me.friendListVersion++;
                    s.push(me.id, Wire.make(ContactsUpdatedMessage.class, "friendListVersion", me.friendListVersion,
                            "contactListVersion", me.contactListVersion));
                }
                c.reply(m, Wire.make(SetFriendMemoResponse.class, "errCode", err,
                        "version", me == null ? 0 : me.friendListVersion,
                        "contactListVersion", me == null ? 0 : me.contactListVersion));
            }
        });

        // FriendSearchRequest: by id, encrypted id, phone number or part of the nickname
        s.on(32, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                String key = Wire.getString(m, "keyWord");
                long uid = Wire.getLong(m, "userId");
                String enc = Wire.getString(m, "encryptedUserId");
                List<SimpleUserInfoBean> l = new ArrayList<SimpleUserInfoBean>();
                for (Store.Account a : st.accounts.values()) {
                    boolean hit = uid > 0 ? a.id == uid
                            : enc != null && !enc.isEmpty() ? enc.equals(Store.encrypt(a.id))
                            : key != null && !key.isEmpty() && (key.equals(a.phone) || key.equals(String.valueOf(a.id))
                            || (a.info.nickname != null && a.info.nickname.contains(key)));
                    if (hit) {
                        l.add(a.simple(me));
                    }
                }
                c.reply(m, Wire.make(FriendSearchResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : 0, "items", l));
            }
        });

        // QueryUserRequest
        s.on(38, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                long uid = Wire.getLong(m, "userID");
                Store.Account a = uid > 0 ? st.account(uid) : st.byEncrypted(Wire.getString(m, "encryptedUserID"));
                c.reply(m, Wire.make(QueryUserResponse.class, "errCode", a == null ? ERR_NO_USER : 0,
                        "userInfo", a == null ? null : a.info));
            }
        });

        // SyncContactRequest: the phone's contacts replace the stored ones
        s.on(28, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                List<ContactInfoBean> l = Wire.getList(m, "items");
                if (me != null) {
                    me.contacts = l == null ? new ArrayList<ContactInfoBean>() : l;
                    me.contactListVersion++;
                }
                c.reply(m, Wire.make(SyncContactResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : 0,
                        "version", me == null ? 0 : me.friendListVersion,
                        "contactListVersion", me == null ? 0 : me.contactListVersion));
            }
        });

        // UserInMyContactListRequest: the stored contacts that have accounts, each user beside its
        // contact (the app reads the two lists by the same index)
        s.on(33, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                List<SimpleUserInfoBean> users = new ArrayList<SimpleUserInfoBean>();
                List<ContactInfoBean> contacts = new ArrayList<ContactInfoBean>();
                if (me != null) {
                    for (ContactInfoBean ci : me.contacts) {
                        Store.Account a = st.byPhone.get(ci.contactID);
                        if (a != null && a != me) {
                            SimpleUserInfoBean u = a.simple(me);
                            u.memoName = u.memoName == null ? ci.contactName : u.memoName;
                            users.add(u);
                            contacts.add(new ContactInfoBean(ci.contactID, ci.contactName, me.relation(a.id)));
                        }
                    }
                }
                c.reply(m, Wire.make(UserInMyContactListResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : 0,
                        "users", users, "contacts", contacts, "contactListVersion", me == null ? 0 : me.contactListVersion));
            }
        });

        // RecommendFriendListRequest: phone contacts and friends of friends not yet related
        s.on(105, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                List<RecommendFriendInfo> l = new ArrayList<RecommendFriendInfo>();
                List<Long> seen = new ArrayList<Long>();
                if (me != null) {
                    for (ContactInfoBean ci : me.contacts) {
                        Store.Account a = st.byPhone.get(ci.contactID);
                        if (a != null && a != me && me.relation(a.id) == Store.NONE && !seen.contains(a.id)) {
                            seen.add(a.id);
                            l.add(recommend(st, me, a, new RecommendReason((byte) 1, "手机通讯录：" + ci.contactName, null)));
                        }
                    }
                    for (Store.Account f : friends(st, me)) {
                        for (Store.Account a : friends(st, f)) {
                            if (a != me && me.relation(a.id) == Store.NONE && !seen.contains(a.id)) {
                                seen.add(a.id);
                                l.add(recommend(st, me, a, new RecommendReason((byte) 2, null, f.simple(me))));
                            }
                        }
                    }
                }
                c.reply(m, Wire.make(RecommendFriendListResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : 0,
                        "recommendData", new RecommendFriendData(l)));
            }
        });

        // RunningFriendNumRequest
        s.on(92, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                List<UserBaseInfoBean> users = new ArrayList<UserBaseInfoBean>();
                if (me != null) {
                    for (Store.Run r : runningOfFriends(st, me)) {
                        users.add(st.account(r.owner).info);
                    }
                }
                c.reply(m, Wire.make(RunningFriendNumResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : 0,
                        "num", users.size(), "users", users));
            }
        });

        // RunningFriendListRequest: the live-run moments of friends running now
        s.on(94, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account me = st.account(c.userId);
                List<TimelineItem> items = new ArrayList<TimelineItem>();
                if (me != null) {
                    for (Store.Run r : runningOfFriends(st, me)) {
                        Store.Moment mo = st.moments.get(r.momentId);
                        if (mo != null) {
                            items.add(Moments.item(s, mo));
                        }
                    }
                }
                c.reply(m, Wire.make(RunningFriendListResponse.class, "errCode", me == null ? ERR_NOT_LOGGED_IN : 0, "items", items));
            }
        });
    }

    private static RecommendFriendInfo recommend(Store st, Store.Account me, Store.Account a, RecommendReason why) {
        List<Store.Run> runs = Runs.runsOf(st, a.id);
        return new RecommendFriendInfo(a.simple(me), new ActivitySummery(runs.size(), Runs.sum(runs)), why);
    }
}
