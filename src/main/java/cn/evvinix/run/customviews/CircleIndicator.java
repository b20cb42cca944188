/*
 * Draws a horizontal row of equal filled circles centred in the view's padded area, painting the
 * circle at the active index in one colour and every other circle in a second colour. Radius,
 * spacing, count and both colours are read once at construction from XML attributes, or from fixed
 * defaults when there are none. onMeasure and onDraw use the same content-width formula, so a
 * wrap-content indicator is exactly as wide as the row it draws. setCount and setItemIndex change
 * the state afterwards, and both validate their input before storing it.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;

/**
 * 圆点指示器，默认头一个圆点为选中状态
 */
public class CircleIndicator extends View {

    /**
     * 构造一个圆点指示器视图
     *
     * @param context 上下文
     */
    public CircleIndicator(Context context) {
        this(context, null);
    }

    /**
     * 构造一个圆点指示器视图
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public CircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造一个圆点指示器视图
     *
     * @param context  上下文
     * @param attrs    属性集
     * @param defStyle 样式
     */
    public CircleIndicator(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta;
        if (attrs != null) {
            ta = context.obtainStyledAttributes(attrs,
                    R.styleable.CircleIndicator);

            // Attributes are read by styleable index, not by name; each call's second argument is
            // the value used when the attribute is absent.
            mCircleRadius = ta.getDimension(4, 5.0f);
            mCircleSpacing = ta.getDimension(3, 10.0f);
            // In the layout editor the default count is 6 rather than 0, so a preview shows
            // circles without any code calling setCount.
            mIndicatorCount = ta.getInt(1, isInEditMode() ? 6
                    : 0);
            mActiveColor = ta.getColor(2,
                    0x33000000);
            mInactiveColor = ta.getColor(0,
                    0x22000000);

            ta.recycle();
        } else {
            mCircleRadius = 5.0f;
            mCircleSpacing = 10.0f;
            mIndicatorCount = isInEditMode() ? 6 : 0;
            mActiveColor = 0x33000000;
            mInactiveColor = 0x22000000;
        }

        mActiveIndex = 0;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private float getContentHeight() {
        return mCircleRadius * 2.0f;
    }

    private float getContentWidth() {
        // Example: 3 circles of radius 5 with spacing 10 give 3 * 10 + 2 * 10 = 50 pixels.
        return mIndicatorCount * (mCircleRadius * 2.0f) + getGapCount()
                * mCircleSpacing;
    }

    private int getGapCount() {
        // With zero circles there are zero gaps, not -1, so an empty indicator has a content width
        // of 0 instead of minus one spacing.
        return mIndicatorCount == 0 ? 0 : mIndicatorCount - 1;
    }

    private float getStartCenterX() {
        // Returns the left edge of the row, not a circle centre. If the row is wider than the
        // padded space, this lands left of the left padding.
        return (getWidth() - getPaddingLeft() - getPaddingRight() - getContentWidth())
                / 2.0f + getPaddingLeft();
    }

    /**
     * 返回指示器内容中心y坐标
     *
     * @return 指示器内容中心y坐标
     */
    public float getContentCenterY() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f
                + getPaddingTop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIndicatorCount > 0) {
            Paint paint = mPaint;
            int activeIndex = mActiveIndex;
            float circleRadius = mCircleRadius;
            float circleSpacing = mCircleSpacing;
            int activeColor = mActiveColor;
            int inactiveColor = mInactiveColor;

            float centerX = getStartCenterX();
            float centerY = getContentCenterY();
            // Adds one radius to the row's left edge to get the first circle's centre.
            float d = centerX + circleRadius;
            for (int i = 0; i < mIndicatorCount; ++i) {
                if (activeIndex == i) {
                    paint.setColor(activeColor);
                } else {
                    paint.setColor(inactiveColor);
                }
                canvas.drawCircle(d, centerY, circleRadius, paint);
                // Steps to the next centre by one diameter plus one spacing, e.g. 5 * 2 + 10 = 20
                // pixels.
                d += (circleRadius * 2.0f) + circleSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The float size is truncated to int, so a fractional content width loses up to one pixel.
        int contentWidth = (int) (getPaddingLeft() + getPaddingRight() + getContentWidth());
        int contentHeight = (int) (getPaddingTop() + getPaddingBottom() + getContentHeight());

        int measuredWidth = resolveSize(contentWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(contentHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int mActiveColor; // 活动项背景颜色
    private int mActiveIndex; // 活动项索引
    private int mIndicatorCount; // 指示器个数
    private int mInactiveColor; // 非活动项背景颜色
    private Paint mPaint; // 画笔
    private float mCircleRadius; // 圆点半径
    private float mCircleSpacing; // 圆点间距

    /**
     * 设置指示器个数
     *
     * @param count 指示器个数
     */
    public void setCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("negative count");
        }
        if (mIndicatorCount != count) {
            mIndicatorCount = count;
            // Clamps the selection into the new range, or to 0 when the count becomes 0, so onDraw
            // never looks for an index past the last circle.
            if (mActiveIndex >= mIndicatorCount) {
                mActiveIndex = mIndicatorCount == 0 ? 0
                        : mIndicatorCount - 1;
            }
            // The content width depends on the count, so a wrap-content indicator is measured again.
            requestLayout();
            invalidate();
        }
    }

    /**
     * 设置选中项索引
     *
     * @param index 选中项索引
     */
    public void setItemIndex(int index) {
        if (mActiveIndex != index) {
            // The range check runs only when the index actually changes, so passing the current
            // index returns silently even when the count is 0.
            if (index < 0 || index >= mIndicatorCount) {
                throw new IndexOutOfBoundsException("index " + index);
            }
            mActiveIndex = index;
            invalidate();
        }
    }
}
