// Stand-in for the Weibo SDK's WebpageObject (Weibo SDK not available): a link with title and text.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;

    @Override
    public boolean checkArgs() {
        return actionUrl != null && actionUrl.length() > 0 && identify != null;
    }
}
