/*
 * Full-screen zoomable image viewer that takes its picture from an Intent extra: a bitmap, a URL
 * or a resource id. Tapping the image closes the viewer with a shared-element return transition.
 * For a URL that has a large version, it prefers a cached large bitmap; otherwise it shows a
 * cached thumbnail and downloads the large one, while LoadingListener and ProgressListener dim the
 * image and drive the progress ring. A long press opens a menu whose first entry saves the shown
 * bitmap as a PNG on an RxJava io thread and reports the result on the main thread.
 */
package cn.evvinix.run.app.common.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.customviews.CircleProgressView;
import cn.evvinix.run.customviews.TouchImageView;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImageScaleActivity extends BaseActivity {

    /**
     * Menu labels for showMenu; index 0 triggers saving and any other index does nothing.
     */
    private static final String[] options = {"", ""};
    private TouchImageView imageView;
    private CircleProgressView progressView;
    private View rootView;
    private float padding;

    /**
     * Returns 0 after writing the bitmap. It returns -1 when the drawable is not a BitmapDrawable,
     * has no bitmap, or any writing step throws. saveToAlbum calls it off the main thread.
     */
    private int saveImage(Drawable drawable) {
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return -1;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            return -1;
        }

        OutputStream outputStream = null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file name is TimeHelper.formatTimestampKey of the current time plus .png. It goes in
        // the public Pictures directory, which mkdirs creates if missing.
        File file = new File(dir, TimeHelper.formatTimestampKey(new java.util.Date()) + ".png");
        try {
            dir.mkdirs();
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            try {
                // Scanning registers the new file with the media store so gallery apps list it. A
                // scan failure is swallowed, so the save still returns 0.
                MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                LogUtil2.warn("ExternalStorage", "Scanned " + path + ":");
                                LogUtil2.warn("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            } catch (Exception e) {
            }
            return 0;
        } catch (Exception e) {
        } finally {
            // Closes the stream on every path once it was opened, including the success return
            // inside try.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return -1;
    }

    private void showMenu() {
        new android.support.v7.app.AlertDialog.Builder(this).setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        saveToAlbum();
                        break;
                    default:
                        break;
                }
            }
        }).create().show();

    }

    private void saveToAlbum() {
        // The drawable is read on the main thread before the work moves to the io scheduler,
        // because views should be touched only from the main thread.
        final Drawable drawable = imageView.getDrawable();
        // Without usable external storage nothing is saved and a toast is shown at once.
        if (LocalFileUtil.checkSdCard(this)) {
            rx.Observable.create(new rx.Observable.OnSubscribe<Integer>() {
                @Override
                public void call(rx.Subscriber<? super Integer> subscriber) {
                    subscriber.onNext(saveImage(drawable));
                    subscriber.onCompleted();
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Integer integer) {
                    DialogUtil.dismissProgress();
                    if (integer == -1) {
                        showToastMessage("");
                    } else {
                        showToastMessage("已保存到相册");
                    }
                }

                // onStart runs synchronously when subscribe is called, so the progress dialog is
                // up before the io work starts; onNext dismisses it.
                @Override
                public void onStart() {
                    DialogUtil.showProgress(ImageScaleActivity.this);
                }
            });
        } else {
            showToastMessage("");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_scale;
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        rootView = findViewById(R.id.fl_root);
        imageView = (TouchImageView) findViewById(R.id.iv_scale);
        // Transition names exist from API 21 on. This name must match the one the launching screen
        // gives the shared element for the animation to connect.
        if (Build.VERSION.SDK_INT >= 21) {
            imageView.setTransitionName("ImageScaleActivity:image");
        }
        progressView = (CircleProgressView) findViewById(R.id.progress);
        imageView.setMinZoom(1.0f);
        imageView.setMaxZoom(2.2f);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 20 density-independent pixels converted to screen pixels, for example 60 at density 3.0.
        padding = 20 * dm.density;

        Intent intent = getIntent();
        if (intent != null) {
            // Extras are checked in a fixed order: a parcelled bitmap first, then a URL, then a
            // resource id. Only the first one present is used.
            if (intent.hasExtra("intent_img_bitmap")) {
                Bitmap bitmap = intent.getParcelableExtra("intent_img_bitmap");
                imageView.setImageBitmap(bitmap);
            } else if (intent.hasExtra("intent_img_url")) {
                String url = intent.getStringExtra("intent_img_url");
                if (LogUtil2.isDebugEnabled()) LogUtil2.debug("ImageScaleActivity", "[origin url] = " + url);

                if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                    url = "file://" + url;
                }

                final String largeUrl = intent.getStringExtra("intent_img_large_url");
                if (largeUrl != null) {
                    if (LogUtil2.isDebugEnabled()) LogUtil2.debug("ImageScaleActivity", "[large url] = " + largeUrl);

                    LoadingListener loadingListener = new LoadingListener(this);
                    ProgressListener progressListener = new ProgressListener(this);

                    com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                    com.nostra13.universalimageloader.cache.memory.MemoryCache cache = loader.getMemoryCache();
                    boolean isFromCache = false;
                    // Looks in the image loader's memory cache for any size already decoded from
                    // the large URL.
                    List<Bitmap> list = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(largeUrl, cache);
                    if (list != null && list.size() > 0) {
                        for (Bitmap bmp : list) {
                            int w = bmp.getWidth();
                            // Cached entries narrower than 150 pixels are skipped. With cached
                            // widths 100 and 720, the loop skips 100, shows 720 and stops.
                            if (w < 150) continue;
                            LogUtil2.debug("ImageScaleActivity", "use cached large bitmap");
                            imageView.setImageBitmap(bmp);
                            isFromCache = true;
                            break;
                        }
                    }

                    if (!isFromCache) {
                        LogUtil2.debug("ImageScaleActivity", "do load large bitmap");

                        //先加载缩略图，用于做预览图
                        list = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(url, cache);
                        if (list != null && list.size() > 0) {
                            Bitmap bmp = list.get(0);
                            imageView.setImageBitmap(bmp);
                        }

                        // Downloads the large image sized to the screen width. LoadingListener
                        // swaps it in when it is done, and ProgressListener moves the ring as
                        // bytes arrive.
                        loader.loadImage(largeUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(dm.widthPixels, dm.widthPixels + 1), MyApplication.getNoPlaceholderOptions(), loadingListener, progressListener);
                    }
                } else {
                    // Without a large URL the plain URL is displayed directly with no listener, so
                    // neither listener class runs for it.
                    MyApplication.displayWithListener(url, imageView, (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) null);
                }
            } else if(intent.hasExtra("intent_img_res_id")){
                int resId = intent.getIntExtra("intent_img_res_id", -1);
                // getIntExtra returns the default -1 when the extra is missing or not an int; only
                // positive ids are applied.
                if(resId > 0){
                    imageView.setImageResource(resId);
                }
            }
        }

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu();
                // Returning true consumes the long press, so the click that would close the viewer
                // does not also fire.
                return true;
            }
        });

        imageView.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        if (v == imageView) {
            // Reverses the shared-element transition on API 21 and later; ActivityCompat falls
            // back to a plain finish on older versions.
            android.support.v4.app.ActivityCompat.finishAfterTransition(ImageScaleActivity.this);
        }
    }

    /**
     * Holds the activity weakly, so a download still running after the activity is gone does not
     * keep it in memory; callbacks then return early.
     */
    public static class ProgressListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener {

        WeakReference<ImageScaleActivity> activityRef;

        public ProgressListener(ImageScaleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgressUpdate(String imageUri, View view, int current, int total) {
            if (activityRef.get() == null) {
                return;
            }
            // Float math avoids overflowing current * 100 on large files; 512 of 2048 bytes gives
            // 25.
            int percent = (int) (current * 100f / total);
            activityRef.get().progressView.setProgressPercent(percent, true);
        }
    }

    /**
     * Uses a weak reference for the same reason as ProgressListener; each callback does nothing
     * once the activity has been collected.
     */
    public static class LoadingListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

        WeakReference<ImageScaleActivity> activityRef;

        public LoadingListener(ImageScaleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageScaleActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.progressView.setVisibility(View.VISIBLE);
            // 0x77000000 is translucent black in ARGB, dimming the preview while the large image
            // loads.
            activity.imageView.setColorFilter(0x77000000);
            LogUtil2.debug("ImageScaleActivity", "onImageLoadingStarted");
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageScaleActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.progressView.setVisibility(View.GONE);
            activity.imageView.clearColorFilter();
            activity.imageView.setImageBitmap(loadedImage);
            if (LogUtil2.isDebugEnabled())
                LogUtil2.debug("ImageScaleActivity", "onImageLoadingComplete.size = {" + loadedImage.getWidth() + "-" + loadedImage.getHeight() + "}");
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            ImageScaleActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Failure only undoes the loading state; any preview already set stays on screen.
            activity.progressView.setVisibility(View.GONE);
            activity.imageView.clearColorFilter();
            LogUtil2.debug("ImageScaleActivity", "onImageLoadingFailed");
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageScaleActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.progressView.setVisibility(View.GONE);
            activity.imageView.clearColorFilter();
            LogUtil2.debug("ImageScaleActivity", "onImageLoadingCancelled");
        }
    }
}
