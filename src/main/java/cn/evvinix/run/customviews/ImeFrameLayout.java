/*
 * A FrameLayout that infers the soft keyboard showing or hiding from large height changes between
 * measure passes, and reports them to an optional listener. The keyboardShown flag makes the
 * callbacks alternate, so repeated shrinks report "shown" just once until a "hidden" arrives. The
 * layout ignores changes to its pressed state.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.evvinix.run.utils.ViewUtil;

public class ImeFrameLayout extends FrameLayout {
	private boolean keyboardShown = false;
	private SoftKeyboardListener softKeyboardListener;
	private int threshold;

	public ImeFrameLayout(Context context) {
		this(context, null);
	}

	public ImeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThreshold();
	}

	private void initThreshold() {
		// Height changes no larger than two action-bar heights are ignored.
		threshold = ViewUtil.getActionBarHeight(getContext()) * 2;
	}

	@Override
	public void setPressed(boolean pressed) {
		// no-op
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (softKeyboardListener != null) {
			int height = MeasureSpec.getSize(heightMeasureSpec);

			// This is read before super.onMeasure, so it still holds the previous pass's height.
			// Calling super first would compare the new height with itself.
			int newHeight = getMeasuredHeight();

			// For example, with threshold 112, a previous height of 1800 and an offered height of
			// 1000, 1800 > 1112 fires onKeyboardShown(1000, 1800): the offered height comes first,
			// then the previous one.
			if (newHeight > height + threshold && !keyboardShown) {
				softKeyboardListener.onKeyboardShown(height, newHeight);
				keyboardShown = true;
			} else if (newHeight + threshold < height && keyboardShown) {
				softKeyboardListener.onKeyboardHidden(height, newHeight);
				keyboardShown = false;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Allows users to ignore keyboard callbacks when implementing a {@link SoftKeyboardListener}.
	 */
	public static class EmptySoftKeyboardListener implements SoftKeyboardListener {
		@Override
		public void onKeyboardShown(int oldHeight, int newHeight) {}

		@Override
		public void onKeyboardHidden(int oldHeight, int newHeight) {}
	}

	public interface SoftKeyboardListener {
		void onKeyboardShown(int oldHeight, int newHeight);
		void onKeyboardHidden(int oldHeight, int newHeight);
	}

	public final void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
		softKeyboardListener = listener;
	}
}
