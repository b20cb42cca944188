package cn.evvinix.run.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: decode, scale, compress, blur, draw text, capture a view and save to the app's
 * camera folder or the public album.
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";
    /** Images larger than this (bytes) are recompressed before upload. */
    private static final int UPLOAD_MAX_BYTES = 300 * 1024;
    private static final int UPLOAD_MAX_SIDE = 1280;

    public static Bitmap createBitmapFromView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /** Decodes a resource with the given sample size (1 = full size). */
    public static Bitmap decodeResource(Resources res, int resId, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(sampleSize, 1);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int sampleSize) {
        return decodeResource(res, resId, sampleSize);
    }

    /** Decodes a resource and scales it to exactly width x height. */
    public static Bitmap decodeResourceScaled(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
    }

    private static int sampleSizeFor(int w, int h, int reqW, int reqH) {
        int sample = 1;
        while (reqW > 0 && reqH > 0 && w / (sample * 2) >= reqW && h / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return sample;
    }

    /** Scales to the given width, keeping the aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        if (bitmap == null || bitmap.getWidth() == 0) {
            return bitmap;
        }
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), height, true);
    }

    /** Box blur of the given radius; the source is recycled when recycleSource is true. */
    public static Bitmap blurBitmap(Bitmap source, int radius, boolean recycleSource) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            pixels = blurPass(pixels, w, h, radius, true);
            pixels = blurPass(pixels, w, h, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        if (recycleSource) {
            source.recycle();
        }
        return result;
    }

    private static int[] blurPass(int[] in, int w, int h, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int idx = horizontal ? line * w + i : i * w + line;
                out[idx] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }

    /** Draws text (size in sp, colour) at the bottom right of a copy of the bitmap. */
    public static Bitmap addTextToBitmap(Bitmap bitmap, String text, int textSizeSp, int color, boolean recycleSource) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                MyApplication.getInstance().getResources().getDisplayMetrics()));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float margin = paint.getTextSize() / 2;
        canvas.drawText(text, result.getWidth() - bounds.width() - margin, result.getHeight() - margin, paint);
        if (recycleSource) {
            bitmap.recycle();
        }
        return result;
    }

    /** A two-line label (title over subtitle) on a white rounded card, for map markers. */
    public static Bitmap createTextBitmap(Context context, String title, String subtitle) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * density);
        String t = title == null ? "" : title;
        String s = subtitle == null ? "" : subtitle;
        float pad = 6 * density;
        int w = (int) (Math.max(paint.measureText(t), paint.measureText(s)) + 2 * pad);
        int lineH = (int) (paint.getFontSpacing());
        int h = (int) (2 * lineH + 2 * pad);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.WHITE);
        canvas.drawRoundRect(0, 0, w, h, pad, pad, bg);
        paint.setColor(Color.BLACK);
        canvas.drawText(t, pad, pad + lineH - paint.descent(), paint);
        paint.setColor(Color.GRAY);
        canvas.drawText(s, pad, pad + 2 * lineH - paint.descent(), paint);
        return bitmap;
    }

    /**
     * Text centred on a marker: the drawable when markerRes names one, else a plain round marker.
     */
    public static Bitmap createTextBitmap(Context context, int markerRes, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap base = null;
        try {
            base = BitmapFactory.decodeResource(context.getResources(), markerRes);
        } catch (Resources.NotFoundException e) {
            LogUtil2.debug(TAG, "no marker drawable " + markerRes);
        }
        Bitmap bitmap;
        if (base != null) {
            bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            int size = (int) (24 * density);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
            circle.setColor(context.getResources().getColor(R.color.red_run));
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, circle);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(10 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        String t = text == null ? "" : text;
        canvas.drawText(t, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }

    /** Crops the top-left width x height and saves it as JPEG in the camera folder; returns the path. */
    public static String cropAndSaveBitmap(Bitmap bitmap, int width, int height, String fileName) throws IOException {
        int w = Math.min(width, bitmap.getWidth());
        int h = Math.min(height, bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, w, h);
        return saveBitmap(fileName, cropped);
    }

    /** Saves into the app's camera folder under fileName (PNG for .png, else JPEG); returns the path. */
    public static String saveBitmap(String fileName, Bitmap bitmap) throws IOException {
        File file = new File(LocalFileUtil.getCameraDir(MyApplication.getInstance()), fileName);
        writeTo(file, bitmap);
        return file.getAbsolutePath();
    }

    public static void saveBitmapToFile(String fileName, Bitmap bitmap) throws IOException {
        saveBitmap(fileName, bitmap);
    }

    private static void writeTo(File file, Bitmap bitmap) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream os = new FileOutputStream(file);
        try {
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 90, os);
        } finally {
            os.close();
        }
    }

    /** Saves to the public Pictures folder, tells the media scanner and toasts the result. */
    public static void saveToAlbum(Activity activity, Bitmap bitmap, String name) {
        if (bitmap == null) {
            Toast.makeText(activity, R.string.sd_createiamge_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, name + ".jpg");
        try {
            writeTo(file, bitmap);
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
            Toast.makeText(activity, activity.getString(R.string.save_to_gallery) + ": " + file.getAbsolutePath(),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            LogUtil2.error(TAG, "saveToAlbum", e);
            Toast.makeText(activity, R.string.sd_createiamge_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isImageFile(String path) {
        int[] size = getImageSize(path);
        return size[0] > 0 && size[1] > 0;
    }

    /** {width, height} read from the file header, {-1, -1} when it is no image. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Lowers JPEG quality until the encoded size is at most maxKb kilobytes. */
    public static Bitmap compressBitmapToSize(Bitmap bitmap, int maxKb) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Scales down (keeping aspect) until the raw pixel data is at most maxKb kilobytes. */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxKb) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = bitmap;
        while (result.getByteCount() / 1024 > maxKb && result.getWidth() > 1 && result.getHeight() > 1) {
            result = Bitmap.createScaledBitmap(result, result.getWidth() / 2, result.getHeight() / 2, true);
        }
        return result;
    }

    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * A JPEG stream of the image scaled to at most UPLOAD_MAX_SIDE, or null when the file is small
     * enough to send as it is or cannot be decoded.
     */
    public static InputStream compressFileForUpload(File file) {
        if (file.length() <= UPLOAD_MAX_BYTES) {
            return null;
        }
        int[] size = getImageSize(file.getAbsolutePath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(size[0], size[1], UPLOAD_MAX_SIDE, UPLOAD_MAX_SIDE);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
