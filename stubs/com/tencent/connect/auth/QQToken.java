// Stand-in for the QQ SDK's QQToken (QQ SDK not available): the app id, open id and access token of a login.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId, accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }
}
