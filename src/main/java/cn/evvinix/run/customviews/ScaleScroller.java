/*
 * Scroller whose five-argument startScroll multiplies the requested duration by a settable factor,
 * which starts at 1, before passing it on.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaleScroller extends Scroller {
    private double durationScale = 1;

    public ScaleScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationScale(double scale) {
        durationScale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Cast truncates, e.g. 250ms at scale 2.5 becomes 625ms and 0.3 gives 75ms.
        duration = (int) (duration * durationScale);
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
