/*
 * Stand-in for WeChat's sign-in service (not part of the app; the real one can't be had here): the
 * codes the WeChat SDK stand-in hands out at sign-in, exchanged at /sns/oauth2/access_token for a
 * token of that WeChat identity, and /sns/userinfo answering that identity's profile for the token.
 * The app reaches it over https through the stand-in's HTTPS side (HttpsTunnel), its URLs as written.
 * A code works once; an unknown code or token gets WeChat's error answer (errcode, errmsg).
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class Weixin {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> CODES = new HashMap<String, String>();
    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    private Weixin() {
    }

    /** A one-time sign-in code for the WeChat user uid (what WeChat gives the app on consent). */
    public static synchronized String issueCode(String uid) {
        String code = random();
        CODES.put(code, uid);
        return code;
    }

    /** The JSON answer to a request of the /sns/ paths. */
    static synchronized byte[] answer(String path, Map<String, String> q) {
        String json;
        if (path.endsWith("/sns/oauth2/access_token")) {
            String uid = CODES.remove(String.valueOf(q.get("code")));
            if (uid == null || !"authorization_code".equals(q.get("grant_type"))) {
                json = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
            } else {
                String token = random();
                TOKENS.put(token, uid);
                json = "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"refresh_token\":\"" + random()
                        + "\",\"openid\":\"o" + uid + "\",\"scope\":\"snsapi_userinfo\",\"unionid\":\"u" + uid + "\"}";
            }
        } else if (path.endsWith("/sns/userinfo")) {
            String uid = TOKENS.get(String.valueOf(q.get("access_token")));
            if (uid == null) {
                json = "{\"errcode\":40001,\"errmsg\":\"invalid credential, access_token is invalid\"}";
            } else if (!("o" + uid).equals(q.get("openid"))) {
                json = "{\"errcode\":40003,\"errmsg\":\"invalid openid\"}";
            } else {
                json = "{\"openid\":\"o" + uid + "\",\"nickname\":\"wx_" + uid.substring(uid.length() - 4)
                        + "\",\"sex\":1,\"headimgurl\":\"\",\"privilege\":[],\"unionid\":\"u" + uid + "\"}";
            }
        } else {
            json = "{\"errcode\":40066,\"errmsg\":\"invalid url\"}";
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String random() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return sb.toString();
    }
}
