/*
 * Server stand-in (not part of the app): the watch's sign-in by QR code. The watch asks for a login
 * token over a connection of its own (WatchLoginTokenRequest) and shows it as its QR code; the token
 * starts with "runagainwatchlogin", which is how the phone's scanner knows the code, and the scanner
 * sends it whole. A signed-in phone confirms it (WatchLoginConfirmRequest): a token is held for TTL
 * and confirms once, for that account.
 */
package server;

import java.util.HashMap;
import java.util.Map;

import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.WatchLoginConfirmResponse;
import cn.evvinix.run.message.WatchLoginTokenResponse;

final class Watch {

    static final int ERR_CODE = 1, ERR_NOT_LOGGED_IN = 9;
    /** How long an issued token can be confirmed, in ms. */
    static final long TTL = 5 * 60 * 1000L;
    static final String PREFIX = "runagainwatchlogin";

    /** An issued token: when, and the account that confirmed it (0 while unused). */
    static final class Token {
        long issued;
        long userId;
    }

    private Watch() {
    }

    static void register(final StandInServer s) {
        final Store st = s.store;
        final Map<String, Token> tokens = new HashMap<String, Token>();

        // WatchLoginTokenRequest: a fresh token
        s.on(166, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                String token = PREFIX + String.format("%016x", st.random.nextLong());
                Token t = new Token();
                t.issued = System.currentTimeMillis();
                tokens.put(token, t);
                c.reply(m, Wire.make(WatchLoginTokenResponse.class, "errCode", 0, "token", token));
            }
        });

        // WatchLoginConfirmRequest: a held, unexpired, unused token is confirmed for the signed-in account
        s.on(168, new StandInServer.Handler() {
            public void handle(StandInServer.Conn c, Message2 m) {
                Token t = tokens.get(Wire.getString(m, "token"));
                if (c.userId == 0) {
                    c.reply(m, Wire.make(WatchLoginConfirmResponse.class, "errCode", ERR_NOT_LOGGED_IN, "msg", "请先登录"));
                } else if (t == null || t.userId != 0 || System.currentTimeMillis() - t.issued > TTL) {
                    c.reply(m, Wire.make(WatchLoginConfirmResponse.class, "errCode", ERR_CODE, "msg", "二维码已失效"));
                } else {
                    t.userId = c.userId;
                    c.reply(m, Wire.make(WatchLoginConfirmResponse.class, "errCode", 0, "msg", ""));
                }
            }
        });
    }
}
