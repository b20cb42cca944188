/*
 * Shows the detail screen for a finished run, with four tabbed chart pages built once the
 * presenter delivers the record through showRecordDetail. The title bar's share item stays hidden
 * until the record is known to belong to the id from MyApplication.getSyncedAtUnused(). Sharing is
 * blocked while the activity id is negative. Otherwise the share dialog routes each target to a
 * helper, which gets a thumbnail loaded on the io scheduler and delivered on the main thread. The
 * long-image option captures every page one after another, stacks the captures above a share code
 * image, and saves the result to the album.
 */
package cn.evvinix.run.app.record.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.Subscriber;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.record.adapter.RecordPagerAdapter;
import cn.evvinix.run.app.record.presenter.RunDetailPresenter;
import cn.evvinix.run.app.record.presenter.RunDetailPresenterImpl;
import cn.evvinix.run.app.record.view.RecordDetailView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.LogUtil2;


import java.util.Arrays;
import java.util.List;

public class RunDetailActivity extends BaseActivity implements RecordDetailView {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RunDetailPresenter presenter;
    /**
     * A format template until showRecordDetail replaces it with the text that has the distance
     * filled in.
     */
    private String shareTitle = "悦动之旅 刚刚陪我跑了%.02f公里!";
    private String shareContent = "点击见证我前行的每一步印迹~";
    private List<BaseChartFragment> fragments;

    /**
     * Passes a null record, so the presenter receives only the ids and flags in the intent extras.
     */
    public static void start(Context context, long activityId, boolean isNewActivity, long uid, boolean isPrivate, String livingId) {
        startWithRecord(context, null, activityId, isNewActivity, uid, isPrivate, livingId);
    }

    /**
     * Keeps every extra already on the caller's intent and only redirects it to this class.
     */
    public static void startWithIntent(Context context, Intent intent) {
        Class<?> cls = RunDetailActivity.class;
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    public static void startWithRecord(Context context, ActivityDetailBean record, long activityId, boolean isNewActivity, long uid, boolean isPrivate, String livingId) {
        Intent intent = new Intent(context, RunDetailActivity.class);
        // These keys are the extras RunDetailPresenterImpl receives, because initData hands it
        // this intent.
        intent.putExtra("record", record);
        intent.putExtra("uid", uid);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("is_new_activity", isNewActivity);
        intent.putExtra("is_private", isPrivate);
        intent.putExtra("living_id", livingId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_run_detail;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                LogUtil2.debug("RunDetailActivity", "position = " + position);

                // Selecting the first page, index 0, sends no analytics event. Every other
                // position is reported with its index.
                if (position != 0) {
                    AnalyticsReporter.reportIntOp701(position);
                }
            }
        });
    }

    @Override
    public void showRecordDetail(ActivityDetailBean record) {
        // Writes the delivered record into this activity's intent under the same "record" key
        // startWithRecord uses.
        getIntent().putExtra("record", record);
        List<String> titles = Arrays.asList(getString(R.string.run_locus), getString(R.string.run_data_detail), getString(R.string.run_speed_detail), getString(R.string.run_chart_data));
        fragments = Arrays.asList(new BaseChartFragment[]{
                RunResultLocusFragment.onRecordStart(),
                RunStatisticsFragment.onRecordStart(),
                SpeedDetailFragment.onRecordStart(),
                RunDataChartFragment.onRecordStart()});
        RecordPagerAdapter adapter = new RecordPagerAdapter(getSupportFragmentManager(), fragments, titles);
        // With four pages the limit is 3, so the ViewPager keeps every page alive instead of
        // destroying off-screen ones.
        int offscreenLimit = adapter.getCount() - 1;
        viewPager.setOffscreenPageLimit(offscreenLimit);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The share item is shown only for the owner's own record. Other users' records keep the
        // item hidden by initTitleBar.
        boolean ownerRecord = record.ownerID == MyApplication.getSyncedAtUnused();
        setShareMenuVisible(ownerRecord);
        float distance = record.metrics.totalDistance;
        // Divides the distance by 1000 and prints two decimals. For example, 5234 becomes 5.234
        // and is shown as 5.23.
        shareTitle = String.format(shareTitle, distance / 1000);
    }

    public void setShareMenuVisible(boolean visible) {
        // Item 0 is the single item inflated from R.menu.menu_share in initTitleBar.
        Menu menu = this.titleBar.getMenu();
        MenuItem item = menu.getItem(0);
        item.setVisible(visible);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.run_summary);
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showShareMenu();
                return true;
            }
        });
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToMain();
            }
        });
        // Hidden from the start. Only showRecordDetail can make it visible, so sharing cannot
        // begin before a record is loaded.
        titleBar.getMenu().getItem(0).setVisible(false);
    }

    private void showShareMenu() {
        // A negative activity id stops here with an information dialog, before any share dialog or
        // network id is used.
        if (isNotSynced()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage("此条跑步记录还未同步到服务器，请先同步之后再分享");
            builder.setNegativeButton(R.string.roger, null);
            builder.create().show();
            return;
        }
        ShareDialog dialog = new ShareDialog(this, true, getString(R.string.save_long_image_to_album));
        dialog.setTitleRes(R.string.share);
        dialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onTargetSelected(int target) {
                // Target codes from ShareDialog: 0, 1 and 2 call shareViaQq, shareViaQzone and
                // shareViaWeixin; 3 calls shareViaSystem; 4 builds the long image. Any other value
                // does nothing.
                if (target == 2) {
                    shareViaWeixin();
                } else if (target == 0) {
                    shareViaQq();
                } else if (target == 1) {
                    shareViaQzone();
                } else if (target == 3) {
                    shareViaSystem();
                } else if (target == 4) {
                    shareLongImage();
                }
            }
        });
        dialog.show();
    }

    private void shareLongImage() {
        DialogUtil.showProgress(this);
        // Capture every page in turn, then stack them with the share code image below into one bitmap
        fragments.get(0).addChartListener(new BaseChartFragment.ScreenshotCallback() {
            // Running sum of the heights of every bitmap captured so far. It sets the height of
            // the combined image.
            private int totalHeight = 0;
            private int index = 0;
            // One slot per page plus a last slot for the share code image.
            private final Bitmap[] bitmaps = new Bitmap[fragments.size() + 1];

            @Override
            public void onCaptured(Bitmap bitmap) {
                bitmaps[index] = bitmap;

                totalHeight += bitmap.getHeight();
                index++;

                // Chains the capture: the same callback registers on the next page. Pages are
                // therefore captured strictly in order, and only one capture is pending at a time.
                if (index < fragments.size()) {
                    fragments.get(index).addChartListener(this);
                    return;
                }

                // The width comes from the last captured page. The share code image is scaled to
                // that width and the canvas is made that wide.
                int width = bitmap.getWidth();
                Bitmap qrcodeBitmap = BitmapFactory.decodeResource(RunDetailActivity.this.getResources(), R.drawable.img_share_code);
                Bitmap qrcode = BitmapUtil.scaleBitmap(qrcodeBitmap, width);
                qrcodeBitmap.recycle();
                totalHeight += qrcode.getHeight();
                bitmaps[bitmaps.length - 1] = qrcode;

                // With page heights of 800, 600, 700 and 900 and a 300px share code image, the
                // canvas is 3300px tall. The images are drawn at y = 0, 800, 1400, 2100 and 3000.
                Bitmap newBitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                int tempY = 0;


                for (Bitmap bmp : bitmaps) {
                    canvas.drawBitmap(bmp, 0, tempY, paint);

                    tempY += bmp.getHeight();
                    // Each source bitmap is recycled as soon as it is drawn, so none of the
                    // captures can be reused after this loop.
                    bmp.recycle();
                }

                // The presenter's record time is inserted into R.string.run_clock to form the
                // album file name.
                String pathofRecord = presenter.getRecordTime() + "";
                String fileName = getString(R.string.run_clock, pathofRecord);
                BitmapUtil.saveToAlbum(RunDetailActivity.this, newBitmap, fileName);
                newBitmap.recycle();
                // Closes the progress dialog opened at the start of shareLongImage, once the save
                // call returns.
                DialogUtil.dismissProgress();
                AnalyticsReporter.reportShortIntEvent((short) 3, 5);
            }
        });
    }

    private String getShareUrl() {
        // Builds the share link from one of two hosts chosen by FeatureFlags.enabled, with the
        // presenter's activity id appended as the liveID parameter.
        return FeatureFlags.enabled ? "http://www.sportshare.example/h5/share-run/dist/index.html?liveID=" + presenter.getActivityId() : "http://dist.sportshare.example/h5/share-run/dist/index.html?liveID=" + presenter.getActivityId();
    }

    private boolean isNotSynced() {
        // A negative activity id is treated as not synced. Zero and positive ids allow sharing.
        return presenter.getActivityId() < 0L;
    }

    @Override
    protected void initData() {
        // The presenter is built from this activity's intent, so it sees the extras written by
        // startWithRecord. loadDetail starts the load that showRecordDetail completes.
        presenter = new RunDetailPresenterImpl(this, getIntent());
        presenter.loadDetail();
    }

    public void exitToMain() {
        // When MainActivity.instance is null, a new MainActivity is started before finishing, so
        // leaving this screen still lands on the main screen.
        if (MainActivity.instance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRetry() {
        // The progress dialog opened on retry is closed by refreshData.
        DialogUtil.showProgress(this);
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    public void shareViaWeixin() {
        // The thumbnail arrives on the main thread, so the share helper and the analytics event
        // run on the UI thread.
        createShareBitmap().subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                WeiboHelper.shareWebpage(RunDetailActivity.this, getShareUrl(), shareTitle, shareContent, bitmap);
                AnalyticsReporter.reportShortIntEvent((short) 3, 3);
            }
        });
    }

    public void shareViaQq() {
        createShareBitmap().subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                WeixinHelper.shareWebpageTimeline(getShareUrl(), shareTitle, shareContent, bitmap);
                AnalyticsReporter.reportShortIntEvent((short) 3, 1);
            }
        });
    }

    public void shareViaQzone() {
        createShareBitmap().subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                WeixinHelper.shareWebpageSession(getShareUrl(), shareTitle, shareContent, bitmap);
                AnalyticsReporter.reportShortIntEvent((short) 3, 2);
            }
        });
    }

    // Loads the cached share thumbnail, falling back to the default share icon
    private Observable<Bitmap> createShareBitmap() {
        // Runs on the io scheduler because it reads the disk cache and decodes a file.
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                // The cache key is the current user's icon URL followed by "_2.jpg", whoever owns
                // the record being shared.
                String fileName = String.format("%s_2.jpg", MyApplication.getUserProfile().iconUrl);
                Bitmap bitmap;
                try {
                    String filePath = ImageLoader.getInstance().getDiskCache().get(fileName)
                            .getAbsolutePath();
                    bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.icon_share);
                    }
                } catch (Exception e) {
                    bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.icon_share);
                }
                subscriber.onNext(bitmap);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public void shareViaSystem() {
        // Builds the same cache key as createShareBitmap but passes the key itself to the helper
        // rather than a decoded bitmap.
        String fileName = String.format("%s_2.jpg", MyApplication.getUserProfile().iconUrl);
        QqHelper.shareWebPageWithImageToQq(this, getShareUrl(), shareTitle, shareContent, fileName);
        AnalyticsReporter.reportShortIntEvent((short) 3, 4);
    }
}
