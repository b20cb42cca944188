package cn.evvinix.run.customviews;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

/**
 * A length filter for text input that shows how many characters are left in a counter view,
 * in the warning colour once none are left.
 */
public class EmotionPlayer implements InputFilter {
    private final TextView counterView;
    private final int maxLength;
    private final int warnColor;
    private final int normalColor;

    public EmotionPlayer(TextView counterView, int maxLength) {
        this(counterView, maxLength, counterView != null ? counterView.getCurrentTextColor() : 0);
    }

    public EmotionPlayer(TextView counterView, int maxLength, int warnColor) {
        this.counterView = counterView;
        this.maxLength = maxLength;
        this.warnColor = warnColor;
        this.normalColor = counterView != null ? counterView.getCurrentTextColor() : 0;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep = maxLength - (dest.length() - (dend - dstart));
        CharSequence result;
        int newLength;
        if (keep <= 0) {
            result = "";
            newLength = dest.length() - (dend - dstart);
        } else if (keep >= end - start) {
            result = null;
            newLength = dest.length() - (dend - dstart) + (end - start);
        } else {
            result = source.subSequence(start, start + keep);
            newLength = maxLength;
        }
        showRemaining(maxLength - newLength);
        return result;
    }

    private void showRemaining(int remaining) {
        if (counterView == null) {
            return;
        }
        counterView.setText(String.valueOf(remaining));
        counterView.setTextColor(remaining <= 0 ? warnColor : normalColor);
    }
}
