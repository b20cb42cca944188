package cn.evvinix.run.customviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Image loader displayer that shows the picture with its own radius for each corner (top left,
 * top right, bottom right, bottom left) and, when a colour is set, that colour laid over it.
 */
public class RoundedCornerDisplayer implements BitmapDisplayer {

    private final float[] radii;
    private int color;

    public RoundedCornerDisplayer(int topLeft, int topRight, float bottomRight, float bottomLeft) {
        radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageDrawable(new CornerDrawable(bitmap, radii, color));
    }

    private static class CornerDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();
        private final float[] radii;
        private final int width;
        private final int height;

        CornerDrawable(Bitmap bitmap, float[] radii, int color) {
            this.radii = radii;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            overlay.setColor(color);
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            path.reset();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setRectToRect(new RectF(0, 0, width, height), rect, android.graphics.Matrix.ScaleToFit.FILL);
            paint.getShader().setLocalMatrix(m);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
            if (overlay.getColor() != 0) {
                canvas.drawPath(path, overlay);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
