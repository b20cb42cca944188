/*
 * Displays a post's pictures as one large image plus, when there are several, a horizontal strip
 * of thumbnails. ThumbnailAdapter holds the image list and the selected index, and binding the
 * selected thumbnail also loads its original into the large image. That is how a selection change,
 * from a thumbnail tap or from the viewer closing, reaches the large view through
 * notifyItemChanged. Tapping the large image either goes to an outside listener or opens
 * ImageViewerActivity over all originals at the selected index. On exit, the selection and scroll
 * follow the last picture viewed.
 */
package cn.evvinix.run.app.moments.widget;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.ViewUtil;
import cn.evvinix.run.utils.FormatUtils;



import java.util.ArrayList;
import java.util.List;

public class ImageLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Filled directly in setImages for a single image, and otherwise by the adapter when it binds
     * the selected thumbnail.
     */
    private final ImageView currentImage;
    private final RecyclerView imageList;
    private DisplayImageOptions imageOptions;

    private ThumbnailListener thumbnailListener;
    private View.OnClickListener imageClickListener;


    public interface ThumbnailListener {
        void onThumbnailSelected(int selectedIndex);
    }

    public ImageLayout(Context context) {
        this(context, null);
    }

    public ImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.adapter_moment_content_images_subitem, this, true);

        currentImage = (ImageView) findViewById(R.id.div_cur_image);
        currentImage.setOnClickListener(this);

        RecyclerView imageList = (RecyclerView) findViewById(R.id.rv_images);
        imageList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Adds a 2dp left gap before every thumbnail except the first, so the strip starts flush.
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildLayoutPosition(view);
                if (position != 0) {
                    float marginDP = 2.0F;
                    outRect.left = DisplayUtils.dpToPx(getContext(), marginDP);
                }
            }
        });
        imageList.setAdapter(new ThumbnailAdapter());
        this.imageList = imageList;

        // Uses the same placeholder for loading, empty URI and failure, caches in memory and on
        // disk, and fades in over 600 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default_placeholder)
                .showImageForEmptyUri(R.drawable.img_default_placeholder)
                .showImageOnFail(R.drawable.img_default_placeholder)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(600, true, true, false))
                .build();
    }

    /**
     * Builds one viewer source per image from its original URL, all sharing the large image as the
     * shared element.
     */
    private void showImageViewer(ImageView sharedElement) {
        ThumbnailAdapter adapter = (ThumbnailAdapter) imageList.getAdapter();

        List<ImageViewerActivity.ImageSource> photos = new ArrayList<>();
        List<TimeLinePicInfoBean> images = adapter.images;
        for (int i = 0; i < images.size(); i++) {
            photos.add(new ImageViewerActivity.ImageSource(images.get(i).originURL, sharedElement));
        }
        ImageViewerActivity.open((Activity) getContext(),
                photos,
                adapter.selectedIndex,
                new ImageViewerActivity.OnExitListener() {
                    @Override
                    public void onExit(String url, int viewIndex) {
                        adapter.selectPosition(viewIndex);
                        imageList.scrollToPosition(viewIndex);
                    }
                });

    }

    public void setImages(List<TimeLinePicInfoBean> images, int selectedIndex) {
        int size = FormatUtils.sizeOrZero(images);
        // An empty or null list hides the whole layout, but the adapter below is still updated.
        if (size == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // With one image the strip is hidden and the large image is loaded here; with several
            // it is filled when the adapter binds the selected thumbnail.
            if (size == 1) { // large
                imageList.setVisibility(GONE);
                MyApplication.displayScaled(images.get(0).originURL, currentImage, 1.0f, imageOptions);
            } else { // thumb-nail
                imageList.setVisibility(VISIBLE);
            }
        }

        // An out-of-range selection falls back to the first image; for example, index 4 with 3
        // images becomes 0.
        if (selectedIndex >= size) {
            selectedIndex = 0; // invalid selection
        }

        ThumbnailAdapter adapter = (ThumbnailAdapter) imageList.getAdapter();
        adapter.images = images;
        adapter.selectedIndex = selectedIndex;
        // A full refresh rebinds the selected thumbnail, which loads its original into the large
        // image.
        adapter.notifyDataSetChanged();
        imageList.scrollToPosition(selectedIndex);
    }

    @Override
    public void onClick(View v) {
        if (v == currentImage) {
            if (imageClickListener != null) {
                imageClickListener.onClick(v);
            } else {
                showImageViewer(currentImage);
            }
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        currentImage.setClickable(clickable);
    }

    public void setOnImageClickListener(View.OnClickListener listener) {
        imageClickListener = listener;
    }

    public void setThumbnailListener(ThumbnailListener listener) {
        thumbnailListener = listener;
    }

    private class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private List<TimeLinePicInfoBean> images;
        /**
         * Position whose thumbnail gets the highlighted border and whose original fills the large
         * image.
         */
        private int selectedIndex;
        /**
         * Selected-border width: 2dp converted to pixels once, at construction.
         */
        private float borderWidth;

        ThumbnailAdapter() {
            borderWidth = ViewUtil.dipToPx(getContext(), 2.0F);
        }

        /**
         * Rebinds both the old and new positions so the borders swap and the large image reloads;
         * the thumbnail listener is told even when the index is unchanged.
         */
        private void selectPosition(Integer pos) {
            if (selectedIndex != pos) {
                int oldSelect = selectedIndex;
                selectedIndex = pos;
                notifyItemChanged(oldSelect);
                notifyItemChanged(pos);
            }

            if (thumbnailListener != null) {
                thumbnailListener.onThumbnailSelected(pos);
            }
        }

        @Override
        public int getItemCount() {
            return FormatUtils.sizeOrZero(images);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RoundedImageView image = (RoundedImageView) holder.itemView;
            TimeLinePicInfoBean url = images.get(position);
            MyApplication.displayDefault(url.thumbURL, image);
            // The selected thumbnail gets an orange 2dp border and pushes its original into the
            // large image, while the others get a grey 1px border.
            if (position == selectedIndex) {
                image.setBorderColor(0xfff87f40);
                image.setBorderWidth(borderWidth);
                MyApplication.displayDefault(url.originURL, currentImage);
            } else {
                image.setBorderColor(0xffe5e5e5);
                image.setBorderWidth(1);
            }

            // The position is stored as the tag so the shared click handler knows which thumbnail
            // was tapped.
            image.setTag(position);
        }

        @Override
        public void onClick(View v) {
            selectPosition((Integer) v.getTag());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = getContext();
            float density = getResources().getDisplayMetrics().density;

            RoundedImageView image = new RoundedImageView(context);
            image.setCornerRadius(4 * density);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(this);
            int width = (int) (60 * density);
            int height = (int) (40 * density);
            image.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            return new RecyclerView.ViewHolder(image){};
        }
    }
}
