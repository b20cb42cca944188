package cn.evvinix.run.customviews;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView filled piece by piece with styled text: beginSpans/appendText/appendColoredText/
 * appendSpan then endSpans (or build), or the chained begin().append(..).commit().
 * A TextClickSpan is appended with its own text and makes the text clickable.
 */
public class SpanTextView extends TextView {
    private SpannableStringBuilder pending = new SpannableStringBuilder();

    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpanBuilder spanBuilder() {
        beginSpans();
        return new SpanBuilder();
    }

    public SpanBuilder begin() {
        return spanBuilder();
    }

    public void beginSpans() {
        pending = new SpannableStringBuilder();
    }

    public void clear() {
        beginSpans();
        setText("");
    }

    public void appendText(String text) {
        if (text != null) {
            pending.append(text);
        }
    }

    public void appendColoredText(String text, Object span) {
        if (text == null) {
            return;
        }
        int start = pending.length();
        pending.append(text);
        pending.setSpan(span, start, pending.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void appendSpan(Object span) {
        String text = span instanceof TextClickSpan ? ((TextClickSpan<?>) span).getText() : String.valueOf(span);
        if (span instanceof TextClickSpan) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        appendColoredText(text, span);
    }

    public void endSpans() {
        setText(pending, BufferType.SPANNABLE);
    }

    public void build() {
        endSpans();
    }

    /** Chained form of the append calls; commit shows the text. */
    public class SpanBuilder {
        public SpanBuilder append(String text) {
            appendText(text);
            return this;
        }

        public SpanBuilder append(String text, Object span) {
            appendColoredText(text, span);
            return this;
        }

        public void commit() {
            endSpans();
        }
    }
}
