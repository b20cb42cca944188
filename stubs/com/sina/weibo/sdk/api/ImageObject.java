// Stand-in for the Weibo SDK's ImageObject (Weibo SDK not available): image bytes or a file path.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject extends BaseMediaObject {
    public byte[] imageData;
    public String imagePath;

    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    @Override
    public boolean checkArgs() {
        return imageData != null || (imagePath != null && imagePath.length() > 0);
    }
}
