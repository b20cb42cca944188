// Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest (Weibo SDK not available).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
