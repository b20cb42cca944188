// Stand-in for the WeChat SDK's WXMediaMessage (WeChat SDK not available): title, text, thumb and the object shared.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
        boolean checkArgs();
    }
}
