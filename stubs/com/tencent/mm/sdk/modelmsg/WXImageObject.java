// Stand-in for the WeChat SDK's WXImageObject (WeChat SDK not available): an image file to share.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    @Override
    public boolean checkArgs() {
        return imagePath != null && imagePath.length() > 0;
    }
}
