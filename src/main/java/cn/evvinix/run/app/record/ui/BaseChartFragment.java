/*
 * Abstract base for chart fragments that can render their content into a Bitmap and pass it to a
 * ScreenshotCallback.
 */
package cn.evvinix.run.app.record.ui;

import android.graphics.Bitmap;

import cn.evvinix.run.app.base.BaseFragment;

public abstract class BaseChartFragment extends BaseFragment {
    protected abstract void addChartListener(ScreenshotCallback callback);

    public static interface ScreenshotCallback {
        public void onCaptured(Bitmap bitmap);
    }
}
