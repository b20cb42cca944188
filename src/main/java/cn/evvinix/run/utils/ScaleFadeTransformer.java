/*
 * Scales ViewPager pages, and by default fades them, by their offset from a reference position,
 * shrinking toward minScale and fading toward minAlpha as a page nears one page away. The first
 * position given to transformPage is stored and subtracted from every later one.
 */
package cn.evvinix.run.utils;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

public class ScaleFadeTransformer implements ViewPager.PageTransformer {
    private float minScale;
    private float minAlpha;
    private boolean alphaEnabled = true;
    /**
     * -1 means no reference position has been captured yet.
     */
    private float basePosition = -1;

    public ScaleFadeTransformer() {
        minScale = 0.85f;
        minAlpha = 0.5f;
    }

    public ScaleFadeTransformer(float minScale) {
        this.minScale = minScale < 0 ? 0 : minScale;
        // Alpha stays untouched with this constructor, so minAlpha is never set or read.
        alphaEnabled = false;
    }

    @Override
    public void transformPage(View page, float position) {
        Log.d("ScaleFadeTransformer", "position = " + position);

        // The first position seen is taken as the reference offset
        if (basePosition == -1) {
            basePosition = position;
        }

        position -= basePosition;
        if (position < -1 || position > 1) {
            if (alphaEnabled) {
                page.setAlpha(minAlpha);
            }
            page.setScaleX(minScale);
            page.setScaleY(minScale);
        } else if (position <= 1) {
            float scaleRate = Math.max(minScale, 1.0f - Math.abs(position));
            // With minScale 0.85 and offset 0.5, this gives 1 - 0.15 * 0.5 = 0.925.
            float scaleFactor = 1 - Math.abs((1 - minScale) * position);
            Log.d("ScaleFadeTransformer", "transformPage: page = " + page.getId() + ", position = " + String.format("%.6f", position) + ", scale = " + scaleFactor);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            if (alphaEnabled) {
                // Maps scaleRate from [minScale, 1] onto [minAlpha, 1]; scaleRate hits minScale at
                // offset 0.15, so alpha bottoms out long before scale does.
                page.setAlpha(minAlpha + (scaleRate - minScale) / (1 - minScale) * (1 - minAlpha));
            }
        }
    }
}
