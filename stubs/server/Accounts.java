/*
 * Server stand-in (not part of the app): account requests of the stand-in server. SMS codes, phone
 * and SNS logins, registration, profile, preferences, bound identities, device token, logout,
 * feedback, log reports, notices and booked splash ads. Enterprise members and the login screen's
 * entrances are in Enterprise.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.message.AdvertisingInfoBean;
import cn.evvinix.run.message.BindIdentityListResponse;
import cn.evvinix.run.message.BindIdentityLoginMessage;
import cn.evvinix.run.message.BindIdentityResponse;
import cn.evvinix.run.message.CoopenAdvertisingResponse;
import cn.evvinix.run.message.FeedbackResponse;
import cn.evvinix.run.message.GeneralLoginInfo;
import cn.evvinix.run.message.GetNotifyMessagedResponse;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.LogoutResponseMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SNSUserIdentity;
import cn.evvinix.run.message.UnBindIdentityResponse;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.UserEntryBean;
import cn.evvinix.run.message.UserPreferencesBean;
import cn.evvinix.run.message.VeriCodeResponseMessage;

final class Accounts {

    /** Login and registration error codes: wrong or expired code, phone taken, unknown phone. */
    static final int ERR_CODE = 1, ERR_TAKEN = 2, ERR_NO_USER = 3, ERR_NOT_LOGGED_IN = 9;
    /** Phone binding codes, as BindIdentityVerifyActivity reads them: login invalid, wrong code, identity taken. */
    static final int BIND_NOT_LOGGED_IN = 1, BIND_CODE = 2, BIND_TAKEN = 4;
    /** UserEntryBean.from of a bound phone number; an SNS entry carries its platform (1, 2, 3; 4 a campus identity). */
    static final int FROM_PHONE = 0;
    /** Profile update codes, as the app's error_update_user_info list reads them. */
    static final int UPDATE_FAILED = 1, NICK_TAKEN = 2, NICK_INVALID = 3, NICK_MAX = 20;

    private Accounts() {
    }

    static void register(final StandInServer s) {
        final Store st = s.store;

        // VeriCodeMessage: a fresh random code for the phone, readable through lastSmsCode
        s.on(5, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                String phone = Wire.getString(m, "loginID");
                boolean ok = phone != null && phone.matches("\\+?[0-9 -]{5,20}");
                if (ok) {
                    st.smsCodes.put(phone, st.newCode());
                    StandInServer.log("SMS code for " + phone + ": " + st.smsCodes.get(phone));
                }
                c.reply(m, Wire.make(VeriCodeResponseMessage.class, "errCode", ok ? 0 : ERR_CODE));
            }
        });

        // SelfLoginMessage: pass is "_" + device + "|" + SMS code, or the saved "device|code" again
        s.on(2, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                String phone = Wire.getString(m, "loginID");
                String pass = Wire.getString(m, "pass");
                Store.Account a = st.byPhone.get(phone);
                int err = 0;
                if (pass == null || pass.indexOf('|') < 0) {
                    err = ERR_CODE;
                } else if (pass.startsWith("_")) {
                    String code = pass.substring(pass.lastIndexOf('|') + 1);
                    if (!code.equals(st.smsCodes.get(phone))) {
                        err = ERR_CODE;
                    } else if (a == null) {
                        err = ERR_NO_USER;
                    } else {
                        a.savedPass = pass.substring(1);
                    }
                } else if (a == null) {
                    err = ERR_NO_USER;
                } else if (!pass.equals(a.savedPass)) {
                    err = ERR_CODE;
                }
                if (err != 0) {
                    c.reply(m, Wire.make(LoginResponseMessage.class, "errCode", err));
                } else {
                    loginReply(s, c, m, a);
                }
            }
        });

        // SelfRegisterMessage: pass is "device|code" with the code sent to loginID
        s.on(7, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                String phone = Wire.getString(m, "loginID");
                String pass = Wire.getString(m, "pass");
                Store.Account a = st.byPhone.get(phone);
                String code = pass == null ? null : pass.substring(pass.lastIndexOf('|') + 1);
                if (a != null) {
                    c.reply(m, Wire.make(RegisterResponse.class, "userid", a.id, "errCode", ERR_TAKEN, "userInfo", a.info));
                } else if (code == null || !code.equals(st.smsCodes.get(phone))) {
                    c.reply(m, Wire.make(RegisterResponse.class, "errCode", ERR_CODE));
                } else {
                    a = st.newAccount();
                    a.phone = phone;
                    a.savedPass = pass;
                    st.byPhone.put(phone, a);
                    SNSUserIdentity sns = (SNSUserIdentity) Wire.get(m, "snsUserID");
                    if (sns != null) {
                        bindSns(st, a, sns, null);
                    }
                    c.reply(m, Wire.make(RegisterResponse.class, "userid", a.id, "errCode", 0, "userInfo", a.info));
                }
            }
        });

        // SNSLoginMessage: the SNS identity names the account; a new one takes the SNS profile
        s.on(3, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                SNSUserIdentity sns = (SNSUserIdentity) Wire.get(m, "snsUserID");
                if (sns == null || sns.uid == null) {
                    c.reply(m, Wire.make(LoginResponseMessage.class, "errCode", ERR_NO_USER));
                    return;
                }
                Store.Account a = st.bySns.get(sns.platform + ":" + sns.uid);
                if (a == null) {
                    a = st.newAccount();
                    a.info.nickname = Wire.getString(m, "nickname");
                    a.info.iconUrl = Wire.getString(m, "iconUrl");
                    Wire.set(a.info, "gender", Wire.get(m, "gender"), "birthYear", Wire.get(m, "birthYear"),
                            "birthMonth", Wire.get(m, "birthMonth"), "birthDay", Wire.get(m, "birthDay"),
                            "platform", sns.platform, "from", (byte) sns.platform);
                    bindSns(st, a, sns, a.info.nickname);
                }
                if (sns.platform == Enterprise.PLATFORM_CAMPUS) {
                    s.enterprise.campusLogin(sns.uid, a.id);
                }
                loginReply(s, c, m, a);
            }
        });

        // UpdateUserBaseInfoMessage: the sent profile replaces the stored one, the id stays; a
        // nickname must be unique
        s.on(9, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                UserBaseInfoBean info = (UserBaseInfoBean) Wire.get(m, "userInfo");
                int err = a == null || info == null ? UPDATE_FAILED : 0;
                String nick = info == null || info.nickname == null ? "" : info.nickname.trim();
                boolean hadNick = a != null && a.info.nickname != null && !a.info.nickname.isEmpty();
                if (err == 0 && (nick.length() > NICK_MAX || (nick.isEmpty() && hadNick))) {
                    err = NICK_INVALID;
                }
                for (Store.Account other : st.accounts.values()) {
                    if (err == 0 && other != a && !nick.isEmpty() && nick.equals(other.info.nickname)) {
                        err = NICK_TAKEN;
                    }
                }
                if (err == 0) {
                    info.userid = a.id;
                    info.encryptedUserid = Store.encrypt(a.id);
                    a.info = info;
                }
                c.reply(m, Wire.make(UpdateUserBaseInfoResponseMessage.class, "userid", c.userId,
                        "errCode", err, "userInfo", a == null ? null : a.info));
            }
        });

        // UserPreferenceUpdateRequest: no reply
        s.on(72, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                if (a != null && Wire.get(m, "preferences") != null) {
                    a.prefs = (UserPreferencesBean) Wire.get(m, "preferences");
                }
            }
        });

        // UpdateDeviceTokenRequest: no reply
        s.on(63, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                if (a != null) {
                    a.deviceToken = Wire.getString(m, "deviceToken");
                }
            }
        });

        // LogoutMessage
        s.on(21, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                int err = c.userId == 0 ? ERR_NOT_LOGGED_IN : 0;
                c.userId = 0;
                c.reply(m, Wire.make(LogoutResponseMessage.class, "errCode", err));
            }
        });

        // LoginLogReportRequest and NotLoginLogReportRequest: kept, no reply
        StandInServer.Handler report = new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                st.reports.add(c.userId + " " + Wire.get(m, "op") + " " + m.toJson());
            }
        };
        s.on(107, report);
        s.on(108, report);

        // FeedbackRequest
        s.on(75, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                String content = Wire.getString(m, "content");
                boolean ok = content != null && !content.trim().isEmpty();
                if (ok) {
                    st.feedback.add(new String[]{String.valueOf(c.userId), content,
                            Wire.getString(m, "contact"), Wire.getString(m, "snapshot")});
                }
                c.reply(m, Wire.make(FeedbackResponse.class, "errCode", ok ? 0 : ERR_CODE));
            }
        });

        // BindIdentityRequest: a phone number with its SMS code, or an SNS identity
        s.on(30, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                String phone = Wire.getString(m, "loginId");
                String code = Wire.getString(m, "veriCode");
                BindIdentityLoginMessage sns = (BindIdentityLoginMessage) Wire.get(m, "bindLoginMessage");
                String msg = "";
                int err = 0;
                if (a == null) {
                    err = BIND_NOT_LOGGED_IN;
                    msg = "not logged in";
                } else if (sns != null && sns.snsUserId != null) {
                    Store.Account other = st.bySns.get(sns.snsUserId.platform + ":" + sns.snsUserId.uid);
                    if (other != null && other != a) {
                        err = BIND_TAKEN;
                        msg = "identity bound to another account";
                    } else {
                        bindSns(st, a, sns.snsUserId, sns.nickname);
                    }
                } else if (phone == null || code == null || !code.equals(st.smsCodes.get(phone))) {
                    err = BIND_CODE;
                    msg = "验证码错误";
                } else if (st.byPhone.get(phone) != null && st.byPhone.get(phone) != a) {
                    err = BIND_TAKEN;
                    msg = "phone bound to another account";
                } else {
                    if (a.phone != null) {
                        st.byPhone.remove(a.phone);
                    }
                    a.phone = phone;
                    st.byPhone.put(phone, a);
                }
                c.reply(m, Wire.make(BindIdentityResponse.class, "errCode", err, "msg", msg,
                        "userEntryList", a == null ? null : entries(a)));
            }
        });

        // BindIdentityListRequest
        s.on(145, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                c.reply(m, Wire.make(BindIdentityListResponse.class, "errCode", a == null ? ERR_NOT_LOGGED_IN : 0,
                        "userEntryList", a == null ? null : entries(a)));
            }
        });

        // UnBindIdentityRequest: the last identity stays, or the account could not log in again
        s.on(143, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                long entry = Wire.getLong(m, "userEntryId");
                int err = a == null ? ERR_NOT_LOGGED_IN : entries(a).size() < 2 ? ERR_CODE : 0;
                if (err == 0 && entry == a.id * 10 + 1 && a.snsKey != null) {
                    st.bySns.remove(a.snsKey);
                    a.snsKey = null;
                } else if (err == 0 && entry == a.id * 10 && a.phone != null) {
                    st.byPhone.remove(a.phone);
                    a.phone = null;
                } else if (err == 0) {
                    err = ERR_CODE;
                }
                c.reply(m, Wire.make(UnBindIdentityResponse.class, "errCode", err, "msg", err == 0 ? "" : "cannot unbind"));
            }
        });

        // CoopenAdvertisingRequest: the booked splash ads (bookSplashAd) changed since the app's last update
        s.on(109, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                List<AdvertisingInfoBean> ads = new ArrayList<AdvertisingInfoBean>();
                for (AdvertisingInfoBean ad : st.splashAds) {
                    if (ad.updateTime > Wire.getLong(m, "timestamp2")) {
                        ads.add(ad);
                    }
                }
                c.reply(m, Wire.make(CoopenAdvertisingResponse.class, "ads", ads));
            }
        });

        // GetNotifyMessagedRequest: the oldest notice not yet confirmed
        s.on(182, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                Object[] n = a == null || a.notices.isEmpty() ? null : a.notices.get(0);
                c.reply(m, n == null ? Wire.make(GetNotifyMessagedResponse.class, "errCode", ERR_NO_USER)
                        : Wire.make(GetNotifyMessagedResponse.class, "errCode", 0, "msgId2", n[0], "title", n[1], "msg", n[2]));
            }
        });

        // ConfirmNotifyRequest: no reply
        s.on(184, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Store.Account a = st.account(c.userId);
                long id = Wire.getLong(m, "msgID");
                if (a != null) {
                    for (int i = 0; i < a.notices.size(); i++) {
                        if ((Long) a.notices.get(i)[0] == id) {
                            a.notices.remove(i);
                            break;
                        }
                    }
                }
            }
        });
    }

    static void bindSns(Store st, Store.Account a, SNSUserIdentity sns, String nick) {
        if (a.snsKey != null) {
            st.bySns.remove(a.snsKey);
        }
        a.snsKey = sns.platform + ":" + sns.uid;
        a.snsPlatform = sns.platform;
        a.snsNick = nick;
        st.bySns.put(a.snsKey, a);
    }

    static List<UserEntryBean> entries(Store.Account a) {
        List<UserEntryBean> l = new ArrayList<UserEntryBean>();
        if (a.phone != null) {
            l.add(new UserEntryBean(a.id * 10, FROM_PHONE, a.phone, (byte) 1));
        }
        if (a.snsKey != null) {
            l.add(new UserEntryBean(a.id * 10 + 1, a.snsPlatform, a.snsNick, (byte) 1));
        }
        return l;
    }

    static void loginReply(StandInServer s, StandInServer.Conn c, Message2 m, Store.Account a) {
        c.userId = a.id;
        GeneralLoginInfo info = (GeneralLoginInfo) Wire.get(m, "info");
        c.deviceId = info == null ? null : info.deviceId;
        s.kickOthers(c);
        boolean pending = false;
        for (byte r : a.relations.values()) {
            pending |= r == Store.ASKED_ME;
        }
        c.reply(m, new LoginResponseMessage(a.id, (short) 0, a.info, a.unseenCreation, a.friendListVersion,
                a.contactListVersion, a.phone, s.uploadUrl(), a.relevantTs, a.activityTs, a.prefs,
                pending || !a.notices.isEmpty(), a.currentTrainId, a.medalTs, s.enterprise.entryFor(a.id), a.info.enterpriseUserBean, null));
        a.unseenCreation = false;
    }
}
