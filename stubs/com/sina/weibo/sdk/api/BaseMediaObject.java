// Stand-in for the Weibo SDK's BaseMediaObject (Weibo SDK not available): what every shared object carries.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {
    public String identify, title, description, actionUrl;
    public byte[] thumbData;

    public abstract boolean checkArgs();

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
