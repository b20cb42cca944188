/*
 * Shows a float that counts up from zero to a target on a ValueAnimator, formatting every frame
 * with a DecimalFormat. setValue and setValueAnimated store the target in value, then either
 * animate or set the final text directly. The font is loaded from assets when the view is
 * constructed, and setFormat replaces the formatter used by later frames and by the direct path.
 */
package cn.evvinix.run.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;

public class NumberAnimateView extends TextView {
    private float value;

    private ValueAnimator animator;
    /**
     * The default pattern has no fraction digits, so a target of 12.6 is displayed as 13.
     */
    private DecimalFormat formatter = new DecimalFormat("#");

    public NumberAnimateView(Context context) {
        super(context);
        setFontName("political_bold");
    }

    /**
     * A running animation is cancelled first so two animators never write the text together. The
     * new one always starts at 0 and waits 200 ms before its first frame.
     */
    private void animateValue(int duration){
        if(animator!=null && animator.isRunning()) animator.cancel();
        animator = ValueAnimator.ofFloat(0,value);
        animator.setStartDelay(200);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // This local holds the current frame's value, not the target stored in the field
                // of the same name.
                float value = (float) animation.getAnimatedValue();
                if(formatter!=null) setText(formatter.format(value));
                else setText(value + "");
            }
        });
        animator.start();
    }

    /**
     * duration is in milliseconds and is ignored when animate is false.
     */
    public void setValueAnimated(float value,boolean animate,int duration){
        this.value = value;
        if(animate)animateValue(duration);
        else setText(formatter.format(value));
    }

    public float getValue(){
        return value;
    }

    /**
     * A missing asset makes createFromAsset throw. The error is logged and the current typeface
     * stays.
     */
    public void setFontName(String font){
        try {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font + ".ttf"));
        }catch(Exception ex){
            Log.e("NumberAnimateView", "setFontName: 字体不存在");
        }

    }

    /**
     * Builds a pattern of a dot followed by decimalNumber '#' characters; for example, 2 gives
     * ".##". Zero or a negative count leaves the formatter unchanged.
     */
    public void setFormat(int decimalNumber){
        if(decimalNumber <=0) return;
        try {
            StringBuilder decimalFormat = new StringBuilder(".");
            for(int i=0; i<decimalNumber; i++){
                decimalFormat.append("#");
            }
            if(decimalFormat.length()>1) formatter = new DecimalFormat(decimalFormat.toString());
        }catch(Exception ex){

        }
    }

    /**
     * Always animates, over 1000 ms.
     */
    public void setValue(float value){
        this.value = value;
        animateValue(1000);
    }
}
