// Stand-in for the Weibo SDK's WeiboMultiMessage (Weibo SDK not available): text, image and media of one post.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;

    public boolean checkArgs() {
        return (textObject == null || textObject.checkArgs()) && (imageObject == null || imageObject.checkArgs())
                && (mediaObject == null || mediaObject.checkArgs())
                && (textObject != null || imageObject != null || mediaObject != null);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        if (textObject != null) b.putString("_weibo_message_text", textObject.text);
        if (imageObject != null) b.putString("_weibo_message_image_path", imageObject.imagePath);
        if (mediaObject instanceof ImageObject) b.putString("_weibo_message_image_path", ((ImageObject) mediaObject).imagePath);
        if (mediaObject != null) {
            b.putString("_weibo_message_media_title", mediaObject.title);
            b.putString("_weibo_message_media_description", mediaObject.description);
            b.putString("_weibo_message_media_url", mediaObject.actionUrl);
        }
        return b;
    }
}
