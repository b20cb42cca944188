/*
 * Vertical layout with exactly two TextView children: the first shows the text and the second is a
 * toggle that expands or collapses it. The constructor reads attributes, the children are bound
 * after inflation, and each text change or toggle resets the content height to wrap_content and
 * registers a one-shot pre-draw listener. That listener compares the laid-out line count with
 * collapsedLines, clips the content height while collapsed, and sets the toggle's label and
 * visibility. The collapsed flag is shared between the toggle's click handler and the listener.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.evvinix.run.R;

public class CollapsedTextView extends LinearLayoutCompat {

    private TextView contentView;
    private TextView toggleView;

    private CharSequence sourceText;
    private String expandLabel = "展开";
    private String collapseLabel = "收起";
    /**
     * Lines kept visible while collapsed; 4 unless the styleable sets another value.
     */
    private int collapsedLines = 4;
    /**
     * Starts true, so new text that overflows is shown clipped.
     */
    private boolean collapsed = true;

    public CollapsedTextView(Context context) {
        this(context, null);
    }

    public CollapsedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    /**
     * The children must already exist, so this runs from onFinishInflate and not from the
     * constructor; a wrong child count or type throws IllegalStateException.
     */
    private void bindChildViews() {
        if (getChildCount() != 2)
            throw new IllegalStateException("2 child must be specified");

        View view = getChildAt(0);
        if (!(view instanceof TextView))
            throw new IllegalStateException("child " + view.getClass().getName() + ", TextView expected");
        contentView = (TextView) view;

        view = getChildAt(1);
        if (!(view instanceof TextView))
            throw new IllegalStateException("child " + view.getClass().getName() + ", TextView expected");
        toggleView = (TextView) view;
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the state; the height change itself waits for the next pre-draw pass.
                setCollapsedIfPossible(!collapsed);
            }
        });

        // 子控件绑定完成后，为其填充内容
        setText(sourceText);
    }

    /**
     * Orientation is set even without attributes. Styleable indices are read by position: 0 text,
     * 1 collapsed line count, 2 collapse label, 3 expand label; empty labels fall back to the
     * defaults.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CollapsedTextView);
            collapsedLines = a.getInt(1, 4);

            // 当 expandLabel 未定义则使用默认的值
            expandLabel = a.getString(3);
            if (TextUtils.isEmpty(expandLabel)) {
                expandLabel = "展开";
            }

            // 当 collapseLabel 未定义则使用默认的值
            collapseLabel = a.getString(2);
            if (TextUtils.isEmpty(collapseLabel)) {
                collapseLabel = "收起";
            }

            // Only stored here; it reaches contentView when bindChildViews calls setText after
            // inflation.
            sourceText = a.getString(0);

            // Returns the TypedArray to its pool, so it must not be read after this.
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindChildViews();
    }

    /**
     * 如果文字行数没有超过折叠行数，就隐藏折叠 / 展开按钮
     */
    private class CollapseOnPreDraw implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            // Removed first so the check runs once per registration; returning false at the end
            // cancels this frame so the new height is laid out before anything is drawn.
            getViewTreeObserver().removeOnPreDrawListener(this); // 移除监听器
            TextView target = contentView;
            // 如果文字行数超过了折叠行数，显示按钮
            if (target.getLineCount() > collapsedLines) {
                if (collapsed) {
                    // Example: a line height of 20 px and 4 lines give 80 px; top and bottom
                    // padding of 8 each make the height 96.
                    float maxFontHeight = target.getLineHeight() * collapsedLines;
                    target.getLayoutParams().height = (int) (maxFontHeight + (target.getPaddingTop() + target.getPaddingBottom()));
                    target.requestLayout();
                    toggleView.setText(expandLabel);
                } else {
                    // Expanded text keeps the wrap_content height from resetHeight.
                    toggleView.setText(collapseLabel);
                }
                toggleView.setVisibility(View.VISIBLE);
            } else {
                // The text fits, so no toggle is needed in either state.
                toggleView.setVisibility(View.GONE);
            }

            return false;
        }
    }

    /**
     * 折叠 / 展开
     */
    public void setCollapsedIfPossible(boolean collapsed) {
        // Height goes back to wrap_content so the listener counts the full lines, not the clipped
        // ones.
        this.collapsed = collapsed;
        resetHeight();
        contentView.requestLayout();
    }

    /**
     * 重设高度
     */
    private void resetHeight() {
        // Each call adds a new listener instance, which removes itself on its first pre-draw.
        getViewTreeObserver().addOnPreDrawListener(new CollapsedTextView.CollapseOnPreDraw());
        contentView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    }

    /**
     * 重新设置文字内容
     */
    public void setText(CharSequence sourceText) {
        // 文字改变时重设高度，并在下次绘制前重新判断是否需要折叠
        resetHeight();
        // Set after resetHeight so the pending check sees the layout of the new text.
        contentView.setText(sourceText);
    }

}
