/*
 * Supplies XGridView with avatar views: each createView call builds a new RoundedImageView using
 * the stored layout width and height, marks it oval with a 1.0 border in the Cline color,
 * center-crops the image and passes it to ViewUtil.enableTouchDim.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.ViewUtil;

public class RoundedAvatarFactory implements XGridView.ViewFactory {
    private final int width;
    private final int height;

    /**
     * WRAP_CONTENT for both dimensions.
     */
    public RoundedAvatarFactory() { this(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    public RoundedAvatarFactory(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public View createView(Context context) {
        RoundedImageView img = new RoundedImageView(context);
        img.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        img.setOval(true);
        img.setBorderWidth(1.0f);
        img.setBorderColor(context.getResources().getColor(R.color.Cline));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewUtil.enableTouchDim(img);
        return img;
    }
}
