/*
 * Immutable outcome of one third-party login, created only through the three factories, which
 * leave unused fields null. A success carries the user info, an error carries a message, and a
 * cancel carries neither.
 */
package cn.evvinix.run.thirdsocial;

public class AuthResult {

    // 0 = success, 1 = error, 2 = cancelled
    public final int type;

    public final UserInfo userInfo;
    public final String message;

    private AuthResult(int type, UserInfo userInfo, String message) {
        this.type = type;
        this.userInfo = userInfo;
        this.message = message;
    }

    public static AuthResult createCancel() {
        return new AuthResult(2, null, null);
    }

    public static AuthResult createSuccess(UserInfo userInfo) {
        return new AuthResult(0, userInfo, null);
    }

    public static AuthResult createError(String message) {
        return new AuthResult(1, null, message);
    }
}
