/*
 * Server stand-in (not part of the app): the enterprise directory of the stand-in server. Members are
 * added the way an enterprise's admin would (StandInServer.addEnterpriseMember); the app's enterprise
 * jobs then run against it: codes sent to a member's phone or mail, authentication by phone and code,
 * by ID card or passport and password (a first password must be changed: code 7), by campus mail
 * through a sign-in page on the HTTP side (OAuth: the page hands a one-time code to the app's callback
 * URL, which answers the identity as JSON), the ways to recover a password, recovery by code and the
 * new password. An authenticated member's enterprise entry (its React bundle) is served over HTTP too.
 * An enterprise's login entrance (StandInServer.setEnterpriseEntrance: its area, centre and radius) is
 * what the login screen of a device within that area shows; its sign-in page takes a member's mail
 * address and password and ends at the same callback, whose identity the app logs in with.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import cn.evvinix.run.message.AuthVeriCodeResponse;
import cn.evvinix.run.message.EnterpriseConfirmRetrievePasswordResponse;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.EnterpriseGetRetrievePasswordWayResponse;
import cn.evvinix.run.message.EnterpriseRepairPasswordResponse;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserBean;
import cn.evvinix.run.message.LoginEntranceResponse;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.TsingHuaEmailValidateResponse;

final class Enterprise {

    /** EnterpriseUserAuthInfo.authType: phone and code, campus mail (OAuth), ID card, passport. */
    static final int BY_PHONE = 2, BY_MAIL = 4, BY_ID = 5, BY_PASSPORT = 6;
    /** Card types of the password requests: 1 ID card, 0 passport. */
    static final int CARD_ID = 1;
    /** AuthVeriCodeMessage.channelType of a mail address (1 is a phone). */
    static final int CHANNEL_MAIL = 2;
    /** Answer codes; 7: signed in with a first password, which must be changed; -3: member of another account. */
    static final int ERR_CODE = 1, ERR_PASSWORD = 2, ERR_NO_MEMBER = 3, ERR_NOT_VERIFIED = 4,
            MUST_CHANGE = 7, ERR_OTHER_ACCOUNT = -3;
    static final int MIN_PASSWORD = 6;
    /** SNS platform of a campus identity. */
    static final int PLATFORM_CAMPUS = 4;

    static final class Member {
        long id;
        String enterprise, typeName, name, sex, department, position, phone, email, idNo, passport, password;
        boolean firstPassword = true;
        /** The account this member authenticated on (0: none yet). */
        long account;
        /** The account that signed in with the first password and may set the new one. */
        long pendingAccount;
        /** A recovery code was confirmed, so the next new password is taken. */
        boolean recoveryVerified;
        /** The sign-in page was passed for this member and not yet used for an authentication. */
        boolean campusSignedIn;
    }

    /** An enterprise's entrance on the login screen and the area (centre, radius in metres) it shows in. */
    static final class Entrance {
        String enterprise, entrance, picUrl;
        double latitude, longitude, radius;
    }

    /** Mean Earth radius in metres, for the distance from an area's centre. */
    static final double EARTH_RADIUS = 6371000;

    private final StandInServer s;
    private final Store st;
    private final List<Member> members = new ArrayList<Member>();
    private final List<String> enterprises = new ArrayList<String>();
    /** Sign-in page state -> member; one-time codes the page handed out -> member. */
    private final Map<String, Member> pages = new HashMap<String, Member>();
    private final Map<String, Member> grants = new HashMap<String, Member>();
    private final Map<String, Entrance> entrances = new LinkedHashMap<String, Entrance>();

    private Enterprise(StandInServer s) {
        this.s = s;
        this.st = s.store;
    }

    Member add(String enterprise, String typeName, String name, String sex, String department, String position,
               String phone, String email, String idNo, String passport, String password) {
        synchronized (st) {
            Member m = new Member();
            m.id = st.nextId();
            m.enterprise = enterprise;
            m.typeName = typeName;
            m.name = name;
            m.sex = sex;
            m.department = department;
            m.position = position;
            m.phone = phone;
            m.email = email;
            m.idNo = idNo;
            m.passport = passport;
            m.password = password;
            if (!enterprises.contains(enterprise)) {
                enterprises.add(enterprise);
            }
            members.add(m);
            return m;
        }
    }

    void entrance(String enterprise, String entrance, double latitude, double longitude, double radius, String picUrl) {
        synchronized (st) {
            Entrance e = new Entrance();
            e.enterprise = enterprise;
            e.entrance = entrance;
            e.latitude = latitude;
            e.longitude = longitude;
            e.radius = radius;
            e.picUrl = picUrl;
            if (!enterprises.contains(enterprise)) {
                enterprises.add(enterprise);
            }
            entrances.put(enterprise, e);
        }
    }

    /** The entrance whose area holds this position (great-circle distance to its centre), or null. */
    private Entrance entranceAt(double latitude, double longitude) {
        for (Entrance e : entrances.values()) {
            double dLat = Math.toRadians(latitude - e.latitude), dLng = Math.toRadians(longitude - e.longitude);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(e.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
            if (2 * EARTH_RADIUS * Math.asin(Math.sqrt(h)) <= e.radius) {
                return e;
            }
        }
        return null;
    }

    private Member find(String field, String value) {
        return find(null, field, value);
    }

    /** The member with this field's value, of the named enterprise (null: any). */
    private Member find(String enterprise, String field, String value) {
        for (Member m : members) {
            if (value != null && value.equals(Wire.get(m, field)) && (enterprise == null || enterprise.equals(m.enterprise))) {
                return m;
            }
        }
        return null;
    }

    private Member byCard(int cardType, String cardNo) {
        return find(cardType == CARD_ID ? "idNo" : "passport", cardNo);
    }

    private String bundleUrl(Member m) {
        return s.httpBase() + "/enterprise/" + enterprises.indexOf(m.enterprise) + "/index.bundle";
    }

    private EnterpriseEntryInfo entry(Member m) {
        return new EnterpriseEntryInfo(bundleUrl(m), null, null, m.typeName, "欢迎加入" + m.enterprise);
    }

    private EnterpriseUserBean user(Member m) {
        return new EnterpriseUserBean(m.name, null, m.sex, m.department, m.position, Store.encrypt(m.id));
    }

    /** The enterprise entry of the member authenticated on this account, or null. */
    EnterpriseEntryInfo entryFor(long account) {
        for (Member m : members) {
            if (account != 0 && m.account == account) {
                return entry(m);
            }
        }
        return null;
    }

    private void join(Member m, long account) {
        Store.Account old = st.account(m.account);
        if (old != null) {
            old.info.enterpriseUserBean = null;
        }
        m.account = account;
        m.pendingAccount = 0;
        st.account(account).info.enterpriseUserBean = user(m);
    }

    /** An SNS login with a campus identity (its mail address) that passed the sign-in page: its member joins the account. */
    void campusLogin(String email, long account) {
        Member m = find("email", email);
        if (m != null && m.campusSignedIn) {
            m.campusSignedIn = false;
            join(m, account);
        }
    }

    /** A notice to the enterprise's authenticated members, kept on their accounts until confirmed. */
    void notice(String enterprise, String title, String msg) {
        synchronized (st) {
            for (Member m : members) {
                if (m.account != 0 && m.enterprise.equals(enterprise)) {
                    st.account(m.account).notices.add(new Object[]{st.nextId(), title, msg});
                }
            }
        }
    }

    /** A code to the member's phone or mail address, kept where lastSmsCode reads it; used once. */
    private boolean codeMatches(String terminal, String code) {
        if (terminal == null || code == null || !code.equals(st.smsCodes.get(terminal))) {
            return false;
        }
        st.smsCodes.remove(terminal);
        return true;
    }

    static Enterprise register(final StandInServer s) {
        final Enterprise e = new Enterprise(s);
        final Store st = s.store;

        // AuthVeriCodeMessage: a fresh code to a member's phone or mail address (receiveTerminal)
        s.on(163, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                String terminal = Wire.getString(m, "receiveTerminal");
                boolean mail = Wire.getInt(m, "channelType") == CHANNEL_MAIL;
                boolean ok = e.find(mail ? "email" : "phone", terminal) != null;
                if (ok) {
                    st.smsCodes.put(terminal, st.newCode());
                    StandInServer.log("enterprise code for " + terminal + ": " + st.smsCodes.get(terminal));
                }
                c.reply(m, Wire.make(AuthVeriCodeResponse.class, "errCode", ok ? 0 : ERR_NO_MEMBER,
                        "errorMsg", ok ? "" : (mail ? "该邮箱" : "该手机号") + "未在企业登记"));
            }
        });

        // EnterpriseUserMultipleAuthRequest: the member named by the evidence, proven by the code,
        // the password or the campus sign-in, joins this account
        s.on(162, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                EnterpriseUserAuthInfo auth = (EnterpriseUserAuthInfo) Wire.get(m, "authInfo");
                Store.Account a = st.account(c.userId);
                int type = auth == null ? 0 : auth.authType;
                Member member = type == BY_PHONE ? e.find("phone", auth.evidence)
                        : type == BY_MAIL ? e.find("email", auth.evidence)
                        : type == BY_ID ? e.find("idNo", auth.evidence)
                        : type == BY_PASSPORT ? e.find("passport", auth.evidence) : null;
                int err = 0;
                String msg = "";
                if (a == null) {
                    err = Accounts.ERR_NOT_LOGGED_IN;
                    msg = "请先登录";
                } else if (member == null || (type >= BY_ID && auth.realName != null && !auth.realName.isEmpty()
                        && !auth.realName.equals(member.name))) {
                    err = ERR_NO_MEMBER;
                    msg = "未找到该企业成员";
                } else if (type == BY_PHONE && !e.codeMatches(member.phone, auth.mobileVeriCode)) {
                    err = ERR_CODE;
                    msg = "验证码错误";
                } else if (type == BY_MAIL && (!member.campusSignedIn
                        || !(PLATFORM_CAMPUS + ":" + member.email).equals(a.snsKey))) {
                    err = ERR_NOT_VERIFIED;
                    msg = "请先登录校园帐号";
                } else if (type >= BY_ID && !member.password.equals(auth.pwd)) {
                    err = ERR_PASSWORD;
                    msg = "密码错误";
                } else if (member.account != 0 && member.account != a.id && Wire.getInt(m, "isForce") == 0) {
                    err = ERR_OTHER_ACCOUNT;
                    msg = "已在其他帐号上认证";
                }
                if (err != 0) {
                    c.reply(m, Wire.make(EnterpriseUserAuthResponse.class, "errCode", err, "msg", msg));
                    return;
                }
                if (type == BY_MAIL) {
                    member.campusSignedIn = false;
                }
                if (type >= BY_ID && member.firstPassword) {
                    member.pendingAccount = a.id;
                    err = MUST_CHANGE;
                } else {
                    e.join(member, a.id);
                }
                c.reply(m, Wire.make(EnterpriseUserAuthResponse.class, "errCode", err, "msg", "",
                        "enterpriseBean", e.entry(member), "enterpriseUserBean", e.user(member)));
            }
        });

        // TsingHuaEmailValidateRequest: a registered mail address gets its campus sign-in page
        s.on(170, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Member member = e.find("email", Wire.getString(m, "email"));
                if (member == null) {
                    c.reply(m, Wire.make(TsingHuaEmailValidateResponse.class, "errCode", ERR_NO_MEMBER, "msg", "该邮箱未在校园登记"));
                    return;
                }
                String state = Long.toHexString(st.random.nextLong());
                e.pages.put(state, member);
                c.reply(m, Wire.make(TsingHuaEmailValidateResponse.class, "errCode", 0, "msg", "",
                        "oauthUrl", s.httpBase() + "/oauth/authorize?state=" + state,
                        "callbackUri", s.httpBase() + "/oauth/callback"));
            }
        });

        // LoginEntranceRequest: the entrance of the enterprise whose area holds the device's position;
        // its sign-in page names the enterprise, the member is who signs in there; else no entrance
        s.on(111, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Entrance at = e.entranceAt(Wire.getFloat(m, "latitude"), Wire.getFloat(m, "longitude"));
                if (at == null) {
                    c.reply(m, Wire.make(LoginEntranceResponse.class, "errCode", 0));
                    return;
                }
                String page = s.httpBase() + "/oauth/authorize?enterprise=" + e.enterprises.indexOf(at.enterprise);
                // an "organization:" page opens in the app's web page, which puts "http://" before it
                c.reply(m, Wire.make(LoginEntranceResponse.class, "errCode", 0, "entrance", at.entrance, "picUrl", at.picUrl,
                        "loginPage", at.entrance.startsWith("organization:") ? page.substring("http://".length()) : page,
                        "loginSuccPage", s.httpBase() + "/oauth/callback"));
            }
        });

        // EnterpriseGetRetrievePasswordWayRequest: the member's phone and mail address
        s.on(178, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Member member = e.byCard(Wire.getInt(m, "credentialsType"), Wire.getString(m, "credentialsCode"));
                c.reply(m, member == null
                        ? Wire.make(EnterpriseGetRetrievePasswordWayResponse.class, "errCode", ERR_NO_MEMBER, "errorMsg", "证件号未在企业登记")
                        : Wire.make(EnterpriseGetRetrievePasswordWayResponse.class, "errCode", 0, "errorMsg", "",
                        "mobileWay", member.phone == null ? "" : member.phone, "emailWay", member.email == null ? "" : member.email));
            }
        });

        // EnterpriseConfirmRetrievePasswordRequest: the code sent to the member's phone or mail
        s.on(180, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Member member = e.byCard(Wire.getInt(m, "identificationCodeType"), Wire.getString(m, "identificationCode"));
                String code = Wire.getString(m, "veriCode");
                boolean ok = member != null && (e.codeMatches(member.phone, code) || e.codeMatches(member.email, code));
                if (ok) {
                    member.recoveryVerified = true;
                }
                c.reply(m, Wire.make(EnterpriseConfirmRetrievePasswordResponse.class, "errCode", ok ? 0 : ERR_CODE,
                        "errorMsg", ok ? "" : "验证码错误"));
            }
        });

        // EnterpriseRepairPasswordRequest: after a first sign-in on this account or a confirmed code
        s.on(176, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Member member = e.byCard(Wire.getInt(m, "identificationCodeType"), Wire.getString(m, "identificationCode"));
                String pwd = Wire.getString(m, "repairPwd");
                int err = 0;
                String msg = "";
                if (member == null) {
                    err = ERR_NO_MEMBER;
                    msg = "证件号未在企业登记";
                } else if (!member.recoveryVerified && (c.userId == 0 || member.pendingAccount != c.userId)) {
                    err = ERR_NOT_VERIFIED;
                    msg = "请先验证身份";
                } else if (pwd == null || pwd.length() < MIN_PASSWORD) {
                    err = ERR_PASSWORD;
                    msg = "密码至少" + MIN_PASSWORD + "位";
                } else {
                    member.password = pwd;
                    member.firstPassword = false;
                    member.recoveryVerified = false;
                    if (member.pendingAccount != 0) {
                        e.join(member, member.pendingAccount);
                    }
                }
                c.reply(m, Wire.make(EnterpriseRepairPasswordResponse.class, "errCode", err, "errorMsg", msg));
            }
        });
        return e;
    }

    /**
     * HTTP: the campus sign-in page (GET shows the form, POST with the member's password sends the
     * browser on to the app's callback URL with a one-time code; the page of an entrance, which names
     * the enterprise and no member, takes the member's mail address too), the callback (the identity as
     * the app's OauthActivity reads it) and each enterprise's React bundle. False for other paths.
     */
    boolean http(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = HttpSide.query(ex.getRequestURI().getRawQuery());
        synchronized (st) {
            if (path.equals("/oauth/authorize")) {
                String enterprise = entranceOf(q.get("enterprise"));
                Map<String, String> form = "POST".equals(ex.getRequestMethod())
                        ? HttpSide.query(new String(readAll(ex.getRequestBody()), "UTF-8")) : null;
                Member m = enterprise == null ? pages.get(q.get("state"))
                        : form == null ? null : find(enterprise, "email", form.get("email"));
                if (m == null && enterprise == null) {
                    send(ex, 404, "text/plain", "");
                } else if (form != null) {
                    if (m != null && m.password.equals(form.get("password"))) {
                        pages.remove(q.get("state"));
                        String code = Long.toHexString(st.random.nextLong());
                        grants.put(code, m);
                        ex.getResponseHeaders().set("Location", s.httpBase() + "/oauth/callback?code=" + code);
                        send(ex, 302, "text/plain", "");
                    } else {
                        send(ex, 200, "text/html; charset=utf-8", page(enterprise == null ? m : null, "密码错误"));
                    }
                } else {
                    send(ex, 200, "text/html; charset=utf-8", page(enterprise == null ? m : null, ""));
                }
            } else if (path.equals("/oauth/callback")) {
                Member m = grants.remove(q.get("code"));
                if (m != null) {
                    m.campusSignedIn = true;
                }
                send(ex, 200, "application/json; charset=utf-8", m == null ? "{\"errCode\":" + ERR_CODE + "}"
                        : "{\"errCode\":0,\"loginID\":\"" + m.email + "\",\"accessToken\":\"" + Store.encrypt(m.id)
                        + Long.toHexString(st.random.nextLong()) + "\",\"platform\":" + PLATFORM_CAMPUS + "}");
            } else if (path.startsWith("/enterprise/") && path.endsWith("/index.bundle.android")) {
                int n = Integer.parseInt(path.split("/")[2]);
                if (n < 0 || n >= enterprises.size()) {
                    send(ex, 404, "text/plain", "");
                } else {
                    send(ex, 200, "application/javascript; charset=utf-8",
                            "// " + enterprises.get(n) + "\nmodule.exports = {name: '" + enterprises.get(n) + "'};\n");
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /** The enterprise of an entrance's sign-in page (?enterprise=N), or null. */
    private String entranceOf(String n) {
        for (Entrance e : entrances.values()) {
            if (String.valueOf(enterprises.indexOf(e.enterprise)).equals(n)) {
                return e.enterprise;
            }
        }
        return null;
    }

    /** The sign-in form: for a member's page the address is shown, else it is asked for. */
    private static String page(Member m, String error) {
        return "<html><body><form method=\"post\"><p>" + error + "</p>"
                + (m == null ? "<input type=\"email\" name=\"email\">" : "<p>" + m.email + "</p>")
                + "<input type=\"password\" name=\"password\"><input type=\"submit\" value=\"登录\"></form></body></html>";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
        }
        ex.close();
    }
}
