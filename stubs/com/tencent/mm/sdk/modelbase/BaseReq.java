// Stand-in for the WeChat SDK's BaseReq (WeChat SDK not available).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public abstract boolean checkArgs();
}
