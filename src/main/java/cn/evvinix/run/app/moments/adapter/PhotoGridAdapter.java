/*
 * Supplies up to six photo thumbnails to an XGridView. The grid builds its cells with
 * GridImageFactory and binds each cell from the stored photo list.
 */
package cn.evvinix.run.app.moments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.moments.model.MomentPhoto;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FormatUtils;

import java.util.List;

public class PhotoGridAdapter extends XGridView.GridDataSource {

    private List<MomentPhoto> photos;

    @Override
    public int getCount() {
        // A null list counts as zero. A list longer than six shows only its first six photos.
        return Math.min(FormatUtils.sizeOrZero(photos), 6);
    }

    @Override
    public void bindView(View item, int position) {
        // The cast holds only for cells built by GridImageFactory below.
        RoundedImageView pic = (RoundedImageView) item;
        MyApplication.displayThumbnail(photos.get(position).imageUrl, pic);
    }

    public void setPhotos(List<MomentPhoto> photos) {
        // Keeps the caller's list itself rather than a copy, then asks the grid to rebind.
        this.photos = photos;
        notifyDataSetChanged();
    }

    public static class GridImageFactory implements XGridView.ViewFactory {

        @Override
        public View createView(Context context) {
            // Each cell is a 27 dp square, drawn as a bordered circle with the image cropped to
            // fill it.
            int size = DisplayUtils.dpToPx(context, 27);
            RoundedImageView pic = new RoundedImageView(context);
            pic.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            pic.setOval(true);
            pic.setBorderWidth(1.0F);
            pic.setBorderColor(context.getResources().getColor(R.color.Cline));
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return pic;
        }
    }
}
