/*
 * TextView that shows long text cut to a set number of lines with a clickable label appended, and
 * the full text with a label when expanded. setText stores the full text, lets the base class lay
 * it out, then, at once or after a post when no layout exists yet, rebuilds the visible text line
 * by line with TextUtils.ellipsize and appends the label as a ClickableSpan. Clicking the span
 * flips the folded flag and the label, then calls setText again with the stored full text. getText
 * returns that full text only while layoutDone is set.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.evvinix.run.R;

public class FoldableTextView extends AppCompatTextView {

    /**
     * Set once folding has rewritten the text, so getText returns the original instead of the
     * truncated display.
     */
    private boolean layoutDone;//是否已对文字做折叠处理
    /**
     * Label appended after the text; collapseLabel at construction, then toggleFolded sets
     * expandLabel when leaving the folded state and collapseLabel when returning to it.
     */
    private String currentText; //目前需要显示的按钮文字
    private String expandLabel; // 展开文字
    private String collapseLabel; //收起文字
    private CharSequence fullText; // 原始内容
    private boolean folded = true; // 是否折叠

    private int linkColor; //按钮文字颜色
    /**
     * Pixel size set on the label by the span.
     */
    private int linkTextSize; //按钮文字大小
    private boolean ellipsizeAtEnd; //指定超出长度后是否使用省略号结尾

    /**
     * The same paint the TextView draws with, so widths measured here match the rendered text.
     */
    private TextPaint textPaint; //画字的画笔
    private int collapsedLines; //收起状态下的行数
    private int lineLimitOverride; //经过指定后手动配置的行数
    private Rect paddingRect; // 自定义的 Padding 配置

    public FoldableTextView(Context context) {
        this(context, null);
    }

    public FoldableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoldableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint = getPaint();
        initView();
        readAttributes(context, attrs);
    }

    private int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (scale * dp + 0.5f);
    }

    private void initView() {
        paddingRect = new Rect();
        // LinkMovementMethod is what delivers taps to the ClickableSpan.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only attributes present in the set are visited; styleable indices are matched by position,
     * and index 5 falls through to default.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoldableTextView);
        final int N = a.getIndexCount();
        int linkTextSize = dpToPx(12);
        int padding = 0;
        int paddingBottom = 0;
        int paddingTop = 0;
        int paddingRight = 0;
        int paddingLeft = 0;
        // Defaults: 3 collapsed lines, 12 dp label text, blue label, empty labels.
        int maxLine = 3;
        String expand = "";
        String collapse = "";
        boolean endEllipsize = false;
        int maxLineOverride = -1;
        int linkColor = 0xFF0000FF;
        int index;
        for (int i = 0; i < N; i++) {
            index = a.getIndex(i);
            switch (index) {
                case 0:
                    maxLineOverride = a.getInteger(index, -1);
                    break;
                case 1:
                    endEllipsize = a.getBoolean(index, false);
                    break;
                case 2:
                    linkColor = a.getColor(index, linkColor);
                    break;
                case 3:
                    maxLine = a.getInteger(index, 3);
                    break;
                case 4:
                    linkTextSize = a.getDimensionPixelSize(index, linkTextSize);
                    break;
                case 6:
                    paddingBottom = a.getDimensionPixelSize(index, padding);
                    break;
                case 7:
                    paddingLeft = a.getDimensionPixelSize(index, padding);
                    break;
                case 8:
                    paddingRight = a.getDimensionPixelSize(index, padding);
                    break;
                case 9:
                    paddingTop = a.getDimensionPixelSize(index, padding);
                    break;
                case 10:
                    padding = a.getDimensionPixelSize(index, 0);
                    // A nonzero all-sides value overwrites any side read before it; a side read
                    // later replaces its own value again.
                    if (padding != 0) {
                        paddingBottom = paddingTop = paddingRight = paddingLeft = padding;
                    }
                    break;
                case 11:
                    expand = a.getString(index);
                    break;
                case 12:
                    collapse = a.getString(index);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
        paddingRect.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
        this.expandLabel = expand;
        this.collapseLabel = collapse;
        this.currentText = collapse; // 默认是折叠按钮
        this.linkColor = linkColor;
        this.linkTextSize = linkTextSize;
        this.ellipsizeAtEnd = endEllipsize;
        this.lineLimitOverride = maxLineOverride;
        this.collapsedLines = maxLine;
        Log.d("xb", expandLabel + "\n" + collapseLabel + "\n" + linkColor + "\n" + linkTextSize + "\n" + endEllipsize + "\n" + lineLimitOverride + "\n" + collapsedLines + "\n" + paddingRect);
    }

    /**
     * 设置显示状态，文字截断，添加按钮
     * @param layout
     * @param type
     */
    private void applyFolding(Layout layout, BufferType type) {
        // Text within the line limit is left as set, with no label appended.
        if (layout.getLineCount() <= collapsedLines) {
            return;
        }
        layoutDone = true;
        float ellipsisWidth, collapseWidth;
        // The label's width is reserved on the last collapsed line.
        collapseWidth = textPaint.measureText(currentText, 0, currentText.length());//按钮文字宽度
        int totalWidth = getMeasuredWidth();//测量宽度，包含Padding
        int realWidth = getWidth();
        int ellipsisLength = "...".length();
        ellipsisWidth = textPaint.measureText("...", 0, ellipsisLength); // 省略号的宽度
        // Example: a measured width of 400 with 16 px padding on each side leaves 368 px per line.
        int allowedLineWidth = totalWidth - getPaddingLeft() - getPaddingRight();//允许显示文字的总宽度
        StringBuilder builder = new StringBuilder();
       if (folded) {//折叠时只显示截断后的文字，否则显示全部
            CharSequence subtext = "";
            // Each pass ellipsizes the remaining text to one line's width; on the last line the
            // width shrinks by the label width, e.g. 368 minus a 40 px label leaves 328.
            for (int i =1; i <= collapsedLines; i++) {
                int index = 0;
                if (subtext.length() != 0) {
                    index = subtext.length();
                }
               subtext = fullText.subSequence(index, fullText.length());
               subtext = TextUtils.ellipsize(subtext, getPaint(), i == collapsedLines ?
                        allowedLineWidth - collapseWidth : allowedLineWidth, TextUtils.TruncateAt.END);
               boolean isEllipsize = subtext.toString().contains("...");
               if (i != collapsedLines && isEllipsize) {
                   subtext = subtext.toString().substring(0, subtext.length() - ellipsisLength);
               }
                builder.append(subtext);
            }
        } else {
            builder.append(fullText);
        }

        CharSequence textSequence = builder;
        // The label text follows the body, and the span covers exactly the label's characters.
        SpannableString spannableString = new SpannableString(textSequence + currentText);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
        spannableString.setSpan(new FoldToggleSpan(), builder.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Goes straight to the base setText, so the rebuilt text does not pass through the
        // overridden setText and fold again.
        setTextInternal(spannableString, type);
    }

    /**
     * 直接调用父类的 setText，不再做折叠处理
     * @param sequence
     * @param type
     */
    private void setTextInternal(CharSequence sequence, BufferType type) {
        super.setText(sequence, type);
    }




    /**
     * 收起/展开按钮
     */
    private class FoldToggleSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            toggleFolded();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Not calling super skips the default link color and underline; only this color and
            // size apply.
            ds.setColor(linkColor);
            ds.setTextSize(linkTextSize);
        }
    }

    private void toggleFolded() {
        if (folded) {
            currentText = expandLabel;
        } else {
            currentText = collapseLabel;
        }
        folded = !folded;
        // Passing the stored full text through setText rebuilds the display for the new state.
        setText(fullText);
    }

    @Override
    public CharSequence getText() {
        // While folding has rewritten the display, callers get the untruncated text.
        return layoutDone?fullText:super.getText();
    }

    @Override
    public void setText(CharSequence text, final BufferType type) {
        // Saved before layout so folding always starts from the caller's text, not from the
        // truncated display.
        fullText = text;
        super.setText(text, type);
        Layout layout = getLayout();
        // Before the first layout pass there is no Layout to count lines in, so folding waits for
        // the posted run.
        if (layout == null) {
            // 布局尚未生成，延后处理
            post(new Runnable() {
                @Override
                public void run() {
                    Layout layout = getLayout();
                    if (layout != null) {
                        applyFolding(layout, type);
                    }
                    // Cleared after the posted pass even when folding ran, so later getText calls
                    // return the displayed text.
                    layoutDone = false;
                }
            });
        } else {
            // A layout already exists, as when toggling, so folding runs immediately.
            applyFolding(layout, type);
        }
    }

}
