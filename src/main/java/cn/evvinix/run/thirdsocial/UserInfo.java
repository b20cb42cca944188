/*
 * Serializable account record for one third-party login, filled by QqHelper and UserInfoFactory
 * and sent to the server by UserInfoHelper.submitUserInfo. It is a plain bean except for the two
 * token setters, which prepend the first five characters of the device id, so the token getters
 * never return the raw SDK token.
 */
package cn.evvinix.run.thirdsocial;

import cn.evvinix.run.utils.DeviceInfoUtil;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private String openId;

    private String nickname;

    private String avatarUrl;

    /**
     * 1 when QQ reports "男", otherwise 0, as set by QqHelper.
     */
    private byte gender;

    /**
     * Platform code: 2 for QQ and 3 for Weibo in the authorization flow.
     */
    private int platform;

    private String accessToken;

    private String sessionToken;

    private long expiresAt;

    private long createdAt;

    private String unionId;

    private String serverKey;

    public String getAccessToken() {
        return accessToken;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Stores the token prefixed with the first five characters of the device id.
     *
     * @param accessToken access token
     */
    public void setAccessToken(String accessToken) {
        // Needs a device id of at least five characters, or substring throws. E.g. device id
        // "a1b2c3d4" with token "tok" stores "a1b2c|tok", and a null token stores "a1b2c|null".
        this.accessToken = DeviceInfoUtil.getDeviceId2().substring(0, 5) + "|" + accessToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        // Same prefix rule and length requirement as setAccessToken.
        this.sessionToken = DeviceInfoUtil.getDeviceId2().substring(0, 5) + "|" + sessionToken;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getPlatform() {
        return platform;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public byte getGender() {
        return gender;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getServerKey() {
        return serverKey;
    }

}
