/*
 * Full-screen image viewer that zooms a tapped image from its on-screen position to a
 * screen-fitted rectangle, lets the user page through a set of images, and zooms back out on exit.
 * The static open methods record each source ImageView's window bounds, aspect ratio and scale
 * type as parcelable items, add an optional small thumbnail bitmap, and pass both through the
 * Intent. initViews loads the selected image into a single overlay ImageView, and initData starts
 * animateIn on the overlay's first pre-draw. When that animation ends, the overlay is hidden and
 * the ViewPager takes over. Back or a tap on a page runs animateOut over the same overlay,
 * notifies the static exit listener and finishes; the animating flag keeps the two animations and
 * the save menu from overlapping.
 */
package cn.evvinix.run.app.common.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.customviews.TouchImageView;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.MD5Util;

import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ImageViewerActivity extends BaseActivity {

    private static final int ANIM_DURATION = 300;

    /**
     * Static so that open() can hand it to the new Activity without parceling it. Every open()
     * replaces it, so a null listener clears an earlier one, and notifyExitListener clears it
     * after its first call.
     */
    private static OnExitListener exitListener = null;

    private View rootView;
    private ViewPager viewPager;
    private LinePageIndicator indicator;
    private ImageView imageView;

    private int position;
    private List<ImageItem> items;
    /**
     * One flag per item, set once that page's real bitmap has been shown. instantiateItem reads it
     * to reload a page without a listener, and isImageLoaded requires it before saving is allowed.
     */
    private boolean[] loaded;

    /**
     * thumbBitmap holds the bitmap the overlay finished loading in initViews. The first page built
     * for the starting position may reuse it once, and thumbConsumed then blocks any later reuse.
     */
    private boolean thumbConsumed;
    private Bitmap thumbBitmap;

    private boolean animating;
    private ValueAnimator animator;


    /**
     * Fits an image whose height/width is ratio into the screen, centered, so that it touches
     * either both sides or the top and bottom. On a 1080x1920 screen (screen ratio about 1.78),
     * ratio 2.0 is taller, so width = 1920/2 = 960 and the rect is left 60, right 1020, top 0,
     * bottom 1920. Ratio 0.5 gives height 540, top (1920-540)/2 = 690 and bottom 1230.
     */
    private Rect computeImageRect(float ratio) {
        Point screenSize = DisplayUtils.getScreenSizePx(this);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        float screenRatio = screenHeight * 1.0f / screenWidth;
        Rect r = new Rect();
        if (ratio / screenRatio > 1f) {
            float w = screenHeight * (1 / ratio);
            r.left = (int) ((screenWidth - w) / 2f);
            r.right = (int) (r.left + w);
            r.top = 0;
            r.bottom = screenHeight;
        } else {
            float h = screenWidth * ratio;
            r.left = 0;
            r.right = screenWidth;
            r.top = (int) ((screenHeight - h) / 2f);
            r.bottom = (int) (r.top + h);
        }
        return r;
    }

    public interface OnExitListener {
        void onExit(String url, int position);
    }

    public static class ImageSource {

        public final String url;
        public final ImageView view;

        public ImageSource(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }

    /**
     * Snapshot of one image taken in open(). Its bounds are where both zoom animations start and
     * end, and its ratio sizes the page and the fitted rect.
     */
    private static class ImageItem implements Parcelable {

        //图片地址
        private final String url;
        //图片原平面位置和尺寸
        private final Rect bounds;
        //图片高/宽
        private final float ratio;
        //图片平面内显示类型
        private final ImageView.ScaleType scaleType;

        /**
         * Reads the fields in exactly the order writeToParcel writes them. The scale type travels
         * as its enum ordinal and is mapped back through values().
         */
        protected ImageItem(Parcel in) {
            url = in.readString();
            bounds = in.readParcelable(Rect.class.getClassLoader());
            ratio = in.readFloat();
            scaleType = ImageView.ScaleType.values()[in.readInt()];
        }

        private ImageItem(String url, Rect bounds, float ratio, ImageView.ScaleType scaleType) {
            this.url = url;
            this.bounds = bounds;
            this.ratio = ratio;
            this.scaleType = scaleType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeParcelable(bounds, flags);
            dest.writeFloat(ratio);
            dest.writeInt(scaleType.ordinal());
        }

        public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
            @Override
            public ImageItem createFromParcel(Parcel in) {
                return new ImageItem(in);
            }

            @Override
            public ImageItem[] newArray(int size) {
                return new ImageItem[size];
            }
        };
    }

    public static void open(Activity activity, ImageView view, String url) {
        open(activity, new ImageSource(url, view));
    }

    public static void open(Activity activity, ImageSource source) {
        open(activity, Collections.singletonList(source), 0);
    }

    public static void open(Activity activity, List<ImageSource> sources, int position) {
        open(activity, sources, position, null);
    }

    /**
     * Builds one ImageItem per source, measuring each view in window coordinates so the animation
     * can start exactly over it. A view without a drawable gets ratio 1. The source at position
     * must exist, because its drawable supplies the thumbnail.
     */
    public static void open(Activity activity, List<ImageSource> sources, int position, OnExitListener l) {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (ImageSource source : sources) {
            Rect bounds = new Rect();
            ImageView v = source.view;
            int[] location = new int[2];
            v.getLocationInWindow(location);
            bounds.left = location[0];
            bounds.top = location[1];
            bounds.right = location[0] + v.getWidth();
            bounds.bottom = location[1] + v.getHeight();

            float ratio = 1f;
            Drawable d = v.getDrawable();
            if (d != null) {
                int width = d.getIntrinsicWidth();
                int height = d.getIntrinsicHeight();
                ratio = height * 1f / width;
            }
            items.add(new ImageItem(source.url, bounds, ratio, v.getScaleType()));
        }
        Bitmap thumb = null;
        Drawable d = sources.get(position).view.getDrawable();
        if (d instanceof BitmapDrawable) {
            thumb = ((BitmapDrawable) d).getBitmap();
            int byteCount = thumb.getByteCount();
            // Bitmaps over 10 KiB (10 * 1024 bytes) are redrawn 100 px wide to keep the Intent
            // extra small. For example, a 400x600 thumbnail with ratio 1.5 becomes a 100x150
            // bitmap drawn at scale 100/400 = 0.25. A null config falls back to ALPHA_8.
            if (byteCount > 10 * 1024) {
                ImageItem selectedItem = items.get(position);
                Bitmap.Config config = thumb.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ALPHA_8;
                }
                Bitmap scaled = Bitmap.createBitmap(100, (int) (selectedItem.ratio * 100), config);
                Canvas canvas = new Canvas(scaled);
                Matrix matrix = new Matrix();
                float ratio = 100 / (float) thumb.getWidth();
                matrix.postScale(ratio, ratio);
                canvas.drawBitmap(thumb, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                thumb = scaled;
            }
        }
        exitListener = l;
        Intent i = new Intent(activity, ImageViewerActivity.class);
        i.putExtra("intent_position", position);
        i.putExtra("intent_thumb", thumb);
        i.putParcelableArrayListExtra("intent_items", items);
        activity.startActivity(i);
        // Turns off the window transition so the in-activity zoom is the only visible animation.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_viewer;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A thumbnail, when present, becomes the overlay's loading placeholder so it has content
        // during the zoom. The fully loaded bitmap is kept in thumbBitmap for the first page.
        Bitmap thumb = intent.getParcelableExtra("intent_thumb");
        position = intent.getIntExtra("intent_position", 0);
        items = intent.getParcelableArrayListExtra("intent_items");
        loaded = new boolean[items.size()];

        rootView = findViewById(R.id.root_view);
        viewPager = (ViewPager) findViewById(R.id.vp_images);
        viewPager.setAdapter(new ImagePagerAdapter());

        indicator = (LinePageIndicator) findViewById(R.id.cpi_indicator);
        indicator.setViewPager(viewPager, position);

        imageView = (ImageView) findViewById(R.id.iv_image);
        ImageItem selectedItem = items.get(position);
        imageView.setScaleType(selectedItem.scaleType);
        com.nostra13.universalimageloader.core.DisplayImageOptions options = null;
        if (thumb != null) {
            options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cloneFrom(MyApplication.getDefaultDisplayOptions())
                    .showImageOnLoading(new BitmapDrawable(getResources(), thumb)).build();
        }
        MyApplication.displayWithOptions(selectedItem.url, imageView, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                thumbBitmap = loadedImage;
            }
        }, options);
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        // Waits for the first pre-draw so the overlay and root view are laid out before the
        // animation reads their layout params. The listener removes itself, so animateIn runs only
        // once from here.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                animateIn();
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * True only when the page shows a BitmapDrawable and that page's loaded flag is set, so a long
     * press made while the page is still loading offers no save.
     */
    private boolean isImageLoaded(ImageView view, int position) {
        if (view != null) {
            Drawable d = view.getDrawable();
            return d != null && d instanceof BitmapDrawable && loaded[position];
        } else {
            return false;
        }
    }

    /**
     * Moves the overlay's margins and size linearly from the source rect r1 to the fitted rect r2
     * while fading the root background from transparent to opaque. scaleX and scaleY hold width
     * and height differences, not factors: with r1 at left 100, width 200 and r2 at left 0, width
     * 1080, p = 0.5 gives left 50 and width 640. At the end the pager replaces the overlay, and
     * the overlay's drawable is dropped.
     */
    private void animateIn() {
        if (!animating) {
            animating = true;
            // The overlay's parent must supply MarginLayoutParams; otherwise this cast throws.
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            ImageItem selectedItem = items.get(position);
            final Rect r1 = selectedItem.bounds;
            final Rect r2 = computeImageRect(selectedItem.ratio);
            final float transX = r2.left - r1.left;
            final float transY = r2.top - r1.top;
            final float scaleX = r2.width() - r1.width();
            final float scaleY = r2.height() - r1.height();
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float p = (Float) animation.getAnimatedValue();
                    layoutParams.leftMargin = (int) (transX * p) + r1.left;
                    layoutParams.topMargin = (int) (transY * p) + r1.top;
                    layoutParams.width = (int) (scaleX * p + r1.width());
                    layoutParams.height = (int) (scaleY * p + r1.height());
                    imageView.requestLayout();
                    // mutate() keeps the alpha change from reaching other drawables that share the
                    // same background state.
                    rootView.getBackground().mutate().setAlpha((int) (p * 255));
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    viewPager.setVisibility(View.VISIBLE);
                    // The indicator appears only when there is more than one image.
                    indicator.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
                    imageView.setVisibility(View.GONE);
                    imageView.setImageDrawable(null);
                    animator = null;
                    animating = false;
                }
            });
            animator.setDuration(ANIM_DURATION);
            animator.start();
        }
    }

    /**
     * Runs animateIn in reverse, from 1 to 0, against the item of the page now shown, so the image
     * shrinks back into that page's source rect rather than the one first tapped. The listener is
     * notified before the animation starts, and finish() runs when the animation ends.
     */
    private void animateOut() {
        if (!animating) {
            animating = true;
            notifyExitListener();
            imageView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            ImageItem selectedItem = items.get(viewPager.getCurrentItem());
            ImageView currentView = ((ImagePagerAdapter) viewPager.getAdapter()).getCurrentView();
            //没有当前页面视图时，按图片地址重新载入
            if (currentView != null) {
                imageView.setImageDrawable(currentView.getDrawable().mutate());
            } else {
                MyApplication.displayWithDefaults(selectedItem.url, imageView);
            }
            final Rect r1 = selectedItem.bounds;
            final Rect r2 = computeImageRect(selectedItem.ratio);
            final float transX = r2.left - r1.left;
            final float transY = r2.top - r1.top;
            final float scaleX = r2.width() - r1.width();
            final float scaleY = r2.height() - r1.height();
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    float p = (Float) a.getAnimatedValue();
                    layoutParams.leftMargin = (int) (transX * p) + r1.left;
                    layoutParams.topMargin = (int) (transY * p) + r1.top;
                    layoutParams.width = (int) (scaleX * p + r1.width());
                    layoutParams.height = (int) (scaleY * p + r1.height());
                    imageView.requestLayout();
                    rootView.getBackground().mutate().setAlpha((int) (p * 255));
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    animating = false;
                    imageView.setImageDrawable(null);
                    animator = null;
                    finish();
                }
            });
            animator.setDuration(ANIM_DURATION);
            animator.start();
        }
    }

    /**
     * Reports the current page's URL and index once, then clears the static field so a second exit
     * cannot report again.
     */
    private void notifyExitListener() {
        if (exitListener != null) {
            int position = viewPager.getCurrentItem();
            exitListener.onExit(items.get(position).url, position);
            exitListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        animateOut();
    }

    private void showSaveMenu() {
        DialogUtil.showActionDialog(this, null, new String[]{getString(R.string.save_to_gallery)},
                new DialogUtil.OnActionClickListener() {
                    @Override
                    public void onActionClick(View view, int position) {
                        if (position == 0) {
                            saveImage();
                        }
                    }
                });
    }

    /**
     * Saves the current page's bitmap; onLongClick has already checked that it is a loaded
     * BitmapDrawable. The file name is IMG_ followed by the uppercased result of MD5Util.md5Padded
     * over the current time in milliseconds.
     */
    private void saveImage() {
        if (LocalFileUtil.checkSdCard(ImageViewerActivity.this)) {
            Bitmap bitmap = ((BitmapDrawable) ((ImagePagerAdapter) viewPager.getAdapter()).getCurrentView()
                    .getDrawable()).getBitmap();
            BitmapUtil.saveToAlbum(ImageViewerActivity.this, bitmap, "IMG_" + MD5Util.md5Padded(System.currentTimeMillis() + "",
                    8, '0').toUpperCase());
        } else {
            showToastMessage("未安装SD卡");
        }
    }

    /**
     * Pages reuse TouchImageViews: destroyItem queues each removed view, and instantiateItem takes
     * one from the queue before creating a new one, so zoom limits and listeners are set only on
     * new views. Each page is sized and placed by computeImageRect, the same rect that animateIn
     * ends on.
     */
    private class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener {

        private Queue<TouchImageView> recycledViews = new LinkedList<TouchImageView>();

        private ImageView currentView;

        public ImageView getCurrentView() {
            return currentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((TouchImageView) object);
            recycledViews.offer((TouchImageView) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView view = recycledViews.poll();
            if (view == null) {
                view = new TouchImageView(container.getContext());
                view.setMinZoom(1f);
                view.setMaxZoom(2.2f);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
            ImageItem item = items.get(position);
            Rect rect = computeImageRect(item.ratio);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(rect.width(), rect.height());
            lp.leftMargin = rect.left;
            lp.topMargin = rect.top;
            view.setLayoutParams(lp);
            // A page shown before is loaded again by URL without a listener, since its flag is
            // already set. The starting page may instead take the overlay's loaded bitmap
            // directly, which counts as loaded. Any other page loads by URL, and PageLoadListener
            // sets its flag when loading completes. thumbBitmap is dropped in that branch too, so
            // if the overlay had not finished loading when the starting page was built, its bitmap
            // is never reused.
            if (loaded[position]) {
                MyApplication.displayImage(item.url, view, null);
            } else if (position == ImageViewerActivity.this.position && !thumbConsumed && thumbBitmap != null) {
                view.setImageBitmap(thumbBitmap);
                thumbBitmap = null;
                thumbConsumed = true;
                loaded[position] = true;
            } else {
                MyApplication.displayWithListener(item.url, view, new PageLoadListener(position));
                thumbBitmap = null;
                thumbConsumed = true;
            }
            // Clears any zoom a recycled view kept from its previous page.
            view.resetZoom();
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onClick(View v) {
            animateOut();
        }

        @Override
        public boolean onLongClick(View v) {
            // Consumes the long press only when the save menu is shown. During an animation or
            // before the image has loaded, it returns false.
            if (!animating) {
                int position = viewPager.getCurrentItem();
                if (isImageLoaded(getCurrentView(), position)) {
                    showSaveMenu();
                    return true;
                }
            }
            return false;
        }

        /**
         * The pager passes the page now in front, which makes it the view that animateOut and
         * saveImage read.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentView = (ImageView) object;
        }

        private class PageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

            private int position;

            private PageLoadListener(int position) {
                this.position = position;
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loaded[position] = true;
            }
        }
    }
}
