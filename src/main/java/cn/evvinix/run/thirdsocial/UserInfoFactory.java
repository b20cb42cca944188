/*
 * Builds a UserInfo from an open id, a nickname, one token and a platform code. The token goes
 * through both prefixing setters, while avatar and gender keep their defaults.
 */
package cn.evvinix.run.thirdsocial;

public class UserInfoFactory {

    public static UserInfo buildUserInfo(String openId, String nickname, String token, int platform) {
        UserInfo userInfo = new UserInfo();
        userInfo.setOpenId(openId);
        userInfo.setNickname(nickname);

        // 设置accessToken和sessionToken
        userInfo.setAccessToken(token);
        userInfo.setSessionToken(token);

        userInfo.setPlatform(platform);

        return userInfo;
    }
}
