/*
 * Image view that can size one dimension from the other by a ratio and can clip its content to a
 * rounded rectangle. Mode, ratio and corner radius are read once at construction. onMeasure
 * applies the ratio after the normal measure, onSizeChanged rebuilds the clip path for the padded
 * area, and onDraw applies that path around the image drawing. Without attributes it behaves as a
 * plain ImageView.
 */
package cn.evvinix.run.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.evvinix.run.R;

@SuppressLint("AppCompatCustomView")
public class DependencyImageView extends ImageView {


    /**
     * Multiplier between the two dimensions; zero or negative, -1 by default, turns ratio sizing
     * off.
     */
    private final float aspectRatio;
    /**
     * 0 derives the height from the width; any other value derives the width from the height.
     */
    private final int mode;

    private final Path clipPath;
    private final RectF clipBounds;
    private final float cornerRadius;

    public DependencyImageView(Context context) {
        this(context, null);
    }

    public DependencyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DependencyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DependencyImageView);
            mode = a.getInt(1, 0);
            aspectRatio = a.getFloat(2, -1f);
            cornerRadius = a.getDimension(0, 0);
            a.recycle();

            // A path exists only for a positive radius, so onDraw skips clipping otherwise.
            clipPath = cornerRadius > 0 ? new Path() : null;
            clipBounds = new RectF();
        } else {
            mode = 0;
            aspectRatio = -1f;
            cornerRadius = 0;
            clipPath = null;
            clipBounds = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipPath != null) {
            // save and restore keep the clip from affecting later drawing on the same canvas.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The normal measure supplies the base side first; width 300 with ratio 0.5 in mode 0
            // gives 300 by 150.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (mode == 0) {
                int width = getMeasuredWidth();
                setMeasuredDimension(width, (int) (width * aspectRatio));
            } else {
                int height = getMeasuredHeight();
                setMeasuredDimension((int) (height * aspectRatio), height);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (clipPath != null) {
            clipPath.reset();
            // The clip stays inside the padding; the background is drawn before onDraw and is not
            // clipped.
            clipBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
            clipPath.addRoundRect(clipBounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        }
    }
}
