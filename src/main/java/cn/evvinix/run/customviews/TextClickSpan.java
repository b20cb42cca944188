/*
 * A ClickableSpan that passes its stored data object to a callback when clicked and draws the
 * spanned text with a fixed colour and optional underline and fake bold. The text field is stored
 * only so callers can read it back with getText; the span does not draw it.
 */
package cn.evvinix.run.customviews;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 *@用法
 *说明:
 * text         -- 可点击的 text 内容
 * data         -- 可点击 text 对应的数据, 会在点击回调时返回该数据
 * callback     -- 点击回调
 * color        -- 字体颜色
 * underline    -- 是否带下划线
 * bold         -- 是否加粗
 */
public class TextClickSpan<T> extends ClickableSpan {

    private SpanClickCallback<T> callback;
    private boolean underline = false;
    private boolean bold = false;
    private int color;
    private T data = null;
    private String text = null;

    /**
     * color is a packed colour int. Underline and bold default to off.
     */
    public TextClickSpan(String text, T data, SpanClickCallback<T> callback, int color) {
        this(text, data, callback, color, false, false);
    }

    public TextClickSpan(String text, T data, SpanClickCallback<T> callback, int color, boolean underline, boolean bold) {
        // Null text becomes an empty string, so getText never returns null.
        this.text = (text == null ? "" : text);
        this.data = data;
        this.callback = callback;
        this.color = color;
        this.underline = underline;
        this.bold = bold;
    }

    public String getText() {
        return text;
    }

    @Override
    public void onClick(View widget) {
        // With no callback, a click does nothing.
        if (this.callback != null) {
            this.callback.accept(this.data);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the default link style entirely: colour, underline and bold all come from this
        // span's own fields.
        ds.setColor(this.color);
        ds.setUnderlineText(this.underline);
        ds.setFakeBoldText(this.bold);
    }

    public interface SpanClickCallback<T> {
        void accept(T arg);
    }

}
