package cn.evvinix.run.zxing.encode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Turns the ENCODE_DATA / ENCODE_FORMAT extras of an encode intent into a square black-on-white
 * code bitmap of the given side.
 */
public final class QrEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QrEncoder(Activity activity, Intent intent, int dimension, boolean useVCard) {
        this.contents = intent.getStringExtra("ENCODE_DATA");
        Object requested = intent.getSerializableExtra("ENCODE_FORMAT");
        this.format = requested instanceof BarcodeFormat ? (BarcodeFormat) requested : BarcodeFormat.QR_CODE;
        this.dimension = dimension;
    }

    public Bitmap encode() throws WriterException {
        if (contents == null || contents.isEmpty()) {
            throw new WriterException("nothing to encode");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
