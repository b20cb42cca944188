/*
 * Feeds an XGridView with timeline pictures and opens the full-size viewer on tap. setImages sets
 * the list and whether taps are allowed, then refreshes. bindView loads each thumbnail sized to
 * its cell. onClick builds the viewer's source list from the grid's current child views.
 */
package cn.evvinix.run.app.discover.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.message.TimeLinePicInfoBean;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends XGridView.GridDataSource {
    protected List<TimeLinePicInfoBean> images;
    protected final Activity activity;
    private boolean fullWidth;

    public ImageGridAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public void bindView(View view, int position) {
        TimeLinePicInfoBean pic = images.get(position);
        // A lone image is shown through displayScaled at factor 0.8. Grids with several images use
        // each picture's aspect ratio instead.
        if (getCount() == 1 && position == 0) {
            MyApplication.displayScaled(pic.thumbURL, (ImageView) view, 0.8f, MyApplication.getDefaultDisplayOptions());
        } else {
            // Height follows the picture's ratio at the cell width. For example, a 400x300 picture
            // in a 200 px cell gives s = 0.75 and h = 150. A width of 200 is also used when the
            // view has not been laid out yet.
            float s = pic.height * 1.0f / pic.width;
            int w = view.getWidth();
            if (w <= 0) w = 200;
            int h = (int) (s * w);
            DisplayImageOptions dOpts = new DisplayImageOptions.Builder()
                    .cloneFrom(MyApplication.getDefaultDisplayOptions())
                    .showImageOnLoading(R.color.pure_gray)
                    .build();
            MyApplication.displayFixedSize(pic.thumbURL, (ImageView) view, w, h, dOpts);
        }
    }

    public void setImages(List<TimeLinePicInfoBean> images, boolean fullWidth) {
        this.images = images;
        this.fullWidth = fullWidth;
        notifyDataSetChanged();
    }

    @Override
    public boolean isItemClickable(int position) {
        // Taps are enabled only for grids set with fullWidth true.
        return fullWidth;
    }

    @Override
    public void onClick(View view, int position) {
        List<ImageViewerActivity.ImageSource> list = new ArrayList<ImageViewerActivity.ImageSource>();
        XGridView grid = getGridView();
        // Child i is paired with images.get(i), so the grid's child order must match the order of
        // the image list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView child = (ImageView) grid.getChildAt(i);
            list.add(new ImageViewerActivity.ImageSource(images.get(i).originURL, child));
        }
        ImageViewerActivity.open(activity, list, position);
    }
}
