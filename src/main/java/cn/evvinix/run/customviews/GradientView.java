/*
 * Paints an orange gradient drawable resource as the entire content of the view. The drawable's
 * bounds come from setBackgroundSize calls rather than from the view's own size, so the painted
 * area can differ from the view. Only in the layout editor does the view size the gradient once,
 * to its measured size, before the first draw.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.evvinix.run.R;

public class GradientView extends View {
	private GradientDrawable drawable;
	private int backgroundOriginalHeight;

	public GradientView(Context context) {
		super(context);
		initBackground();
	}

	public GradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBackground();
	}

	private void initBackground() {
		// The cast requires the resource to inflate to a gradient shape drawable.
		drawable = (GradientDrawable) getResources().getDrawable(
				R.drawable.bg_gradient_orange);
		if (isInEditMode()) {
			getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// Removing the listener first means the sizing runs just once.
							getViewTreeObserver().removeOnPreDrawListener(this);
							setBackgroundSize(getMeasuredWidth(),
									getMeasuredHeight());
							return true;
						}
					});
		}
	}

	/**
	 * Negative sizes are clamped to zero, and the height is kept for getBackgroundOriginalHeight.
	 * draw paints only inside the bounds set here.
	 */
	public void setBackgroundSize(int w, int h) {
		if (w < 0)
			w = 0;
		if (h < 0)
			h = 0;
		this.backgroundOriginalHeight = h;
		drawable.setBounds(0, 0, w, h);
		drawable.setSize(w, h);
		invalidate();
	}

	public int getBackgroundOriginalHeight() {
		return this.backgroundOriginalHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawable.draw(canvas);
	}

}
