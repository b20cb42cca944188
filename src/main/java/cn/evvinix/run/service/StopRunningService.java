/*
 * Runs the end-of-run submission as a started service. It uploads the map snapshots and photos,
 * sends a stop-activity request carrying the resulting URLs, and reports the outcome through an
 * AfterRunShareEvent. onStartCommand copies the intent extras into fields and calls
 * handleStopAction. That method sends the request at once when there is nothing to upload, or goes
 * through uploadImages, whose result ImgUploadHandler splits and onImgUploadSucceed maps back to
 * snapshots and photos. Upload and request failures each retry with a growing delay, and every
 * retry rereads the same fields, so one run's state lives in this instance until stopSelf.
 */
package cn.evvinix.run.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.run.event.AfterRunShareEvent;
import cn.evvinix.run.message.StopActivityRequest;
import cn.evvinix.run.message.StopActivityResponse;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.message.TimeLinePicLayoutBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import rx.Observable;

import rx.functions.Action1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StopRunningService extends Service {

    private String publicMapshotPath;
    private String privateMapshotPath;
    private String liveId;
    private String activityId;
    private ArrayList imagePaths;


    private int uploadRetryCount;
    private ArrayList<String> uploadedUrls = new ArrayList<>();
    private String publicMapUrl;
    private String privateMapUrl;
    private List timeLinePicInfos;
    private int stopRetryCount;

    /**
     * Packs the two snapshot paths, the two ids and the photo list into numbered extras, and
     * onStartCommand reads them back under the same keys. The photo list is sent as Serializable
     * and later cast to ArrayList, so callers should pass an ArrayList.
     */
    public static void startActionStopRunning(Context context, String liveId, String activityId, String publicMapshotPath, String privateMapshotPath,
                                              List<String> imgPaths) {
        LogUtil2.debug("StopRunningService", "startActionStopRunning: ");
        Intent intent = new Intent(context, StopRunningService.class);
        intent.setAction("cn.evvinix.run.service.action.STOP_ACTIVITY");
        intent.putExtra("cn.evvinix.run.service.extra.PARAM1", publicMapshotPath);
        intent.putExtra("cn.evvinix.run.service.extra.PARAM2", privateMapshotPath);
        intent.putExtra("cn.evvinix.run.service.extra.PARAM3", liveId);
        intent.putExtra("cn.evvinix.run.service.extra.PARAM4", activityId);
        intent.putExtra("cn.evvinix.run.service.extra.PARAM5", (Serializable) imgPaths);
        LogUtil2.debug("StopRunningService", "[publicMapshotPath] = " + publicMapshotPath);
        LogUtil2.debug("StopRunningService", "[privateMapshotPath] = " + privateMapshotPath);
        LogUtil2.debug("StopRunningService", "[liveId] = " + liveId);
        context.startService(intent);
    }

    /**
     * Photo URLs become picture beans only when the list is non-empty; otherwise the layout
     * carries a null list. A timeout or non-zero error code goes to onStopActivityFailed, and a
     * zero error code goes to onStopActivitySucceed.
     */
    private void stopActivity(String publicMapshotURL, String privateMapshotURL, List<String> imgToPostUrl, List<int[]> sizes) {
        LogUtil2.debug("StopRunningService", "stopActivity() called with: " + "publicMapshotURL = [" + publicMapshotURL + "], privateMapshotURL = [" + privateMapshotURL + "], imgToPostUrl = [" + (imgToPostUrl != null ? imgToPostUrl.toString() : "") + "]");
        List<TimeLinePicInfoBean> beanList = null;
        if (!FormatUtils.isEmptyList(imgToPostUrl)) {
            beanList = buildTimeLinePicInfoBeans(imgToPostUrl, sizes);
        }
        TimeLinePicLayoutBean photosLayout = new TimeLinePicLayoutBean(false, (short) 0, (short) 200, (short) 100, (short) 0, (short) 0, beanList);
        TimeLinePhotosBean photosBean = new TimeLinePhotosBean(activityId, photosLayout);

        StopActivityRequest request = new StopActivityRequest(
                liveId, publicMapshotURL,
                activityId, false, GPSUtil.sortedGpsAccuracyStatisticsArray(),
                privateMapshotURL, photosBean);
        request.setListener(new TimeoutListener<StopActivityResponse>("StopRunningService") {
            @Override
            public void onTimeout() {
                if (stopRetryCount < 3) {
                    onStopActivityFailed();
                }
            }

            @Override
            public void onResponse(StopActivityResponse response) {
                // A null response counts the same as a non-zero error code.
                if (null == response || response.getErrCode() != 0) {
                    if (stopRetryCount < 3) {
                        onStopActivityFailed();
                    }
                } else {
                    onStopActivitySucceed();
                }
            }
        });
        MyApplication.getInstance().attachHandler(request);
    }

    /**
     * Maps URLs back by position, in the order uploadImages queued the paths: public snapshot,
     * private snapshot, then photos. For example, with both snapshots and two photos, the four
     * URLs give publicMapUrl = urls[0], privateMapUrl = urls[1] and photos urls[2] and urls[3].
     * With no public snapshot path, every URL is appended as a photo.
     */
    private void onImgUploadSucceed(String[] urls) {
        LogUtil2.debug("StopRunningService", "onImgUploadSucceed() called with: " + "urls = [" + Arrays.toString(urls) + "]");
        if (!TextUtils.isEmpty(publicMapshotPath)) {
            publicMapUrl = urls[0];
            if (!TextUtils.isEmpty(privateMapshotPath)) {
                privateMapUrl = urls[1];
            }
            if (!FormatUtils.isEmptyList(imagePaths)) {
                // Image urls follow the map snapshot urls
                int startIndex = !TextUtils.isEmpty(privateMapshotPath) ? 2 : 1;
                uploadedUrls.addAll(Arrays.asList(urls).subList(startIndex, urls.length));
            }
        } else {
            uploadedUrls.addAll(Arrays.asList(urls));
        }

        stopActivity(publicMapUrl, privateMapUrl, uploadedUrls, timeLinePicInfos);
    }

    /**
     * Pairs each URL with the size at the same index and narrows width and height to short, so
     * sizes needs at least as many entries as imagePaths. Returns null when
     * FormatUtils.isEmptyList reports the list empty.
     */
    public List<TimeLinePicInfoBean> buildTimeLinePicInfoBeans(List<String> imagePaths, List<int[]> sizes) {
        LogUtil2.debug("StopRunningService", "buildTimeLinePicInfoBeans: ");
        List<TimeLinePicInfoBean> list;
        if (FormatUtils.isEmptyList(imagePaths)) {
            list = null;
        } else {
            int count = imagePaths.size();
            list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String imgPath = imagePaths.get(i);
                int[] size = sizes.get(i);
                TimeLinePicInfoBean tlpibBean = new TimeLinePicInfoBean(
                        imgPath, imgPath, (short) size[0], (short) size[1]);
                list.add(tlpibBean);
            }
        }
        return list;
    }

    /**
     * With no snapshot and no photos there is nothing to upload, so the request goes out with
     * empty URLs and no pictures. Otherwise the upload runs first. Upload retries also come back
     * through here.
     */
    private void handleStopAction() {
        LogUtil2.debug("StopRunningService", "handleAction2: ");
        if (TextUtils.isEmpty(publicMapshotPath) && TextUtils.isEmpty(privateMapshotPath) && FormatUtils.isEmptyList(imagePaths)) {
            stopActivity("", "", null, null);
        } else {
            uploadImages();
        }
    }

    /**
     * Schedules another stopActivity after stopRetryCount * 2 seconds: 2 s, then 4 s, then 6 s.
     * Retries reuse the URLs already stored from the upload, so nothing is uploaded again.
     */
    private void onStopActivityFailed() {
        LogUtil2.debug("StopRunningService", "onStopActivityFailed: ");
        if (stopRetryCount < 3) {
            LogUtil2.debug("StopRunningService", "onStopActivityFailed: retry");
            stopRetryCount++;
            // In RxJava 1, Observable.timer emits on the computation scheduler by default, so the
            // retried request is built off the main thread.
            Observable.timer(stopRetryCount * 2, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    LogUtil2.debug("StopRunningService", "onStopActivityFailed retry " + stopRetryCount);
                    stopActivity(publicMapUrl, privateMapUrl, uploadedUrls, timeLinePicInfos);
                }
            });
        } else {
            // When giving up with no activity id and no photos, one bare request with empty URLs
            // goes out. Otherwise a failed share event is posted. stopSelf follows either way.
            if (TextUtils.isEmpty(activityId) && FormatUtils.isEmptyList(imagePaths)) {
                stopActivity("", "", null, null);
            } else {
                EventBus.getDefault().post(new AfterRunShareEvent(false));
            }
            stopSelf();
        }
    }

    /**
     * Deletes the local snapshot files and posts a successful share event. The photo files listed
     * in imagePaths are left in place.
     */
    private void onStopActivitySucceed() {
        LogUtil2.debug("StopRunningService", "onStopActivitySucceed() called");
        LogUtil2.debug("StopRunningService", "\u4e0a\u4f20\u5730\u56fe\u6570\u636e\u6210\u529f");
        LocalFileUtil.deleteFileIfExists(privateMapshotPath);
        LocalFileUtil.deleteFileIfExists(publicMapshotPath);
        EventBus.getDefault().post(new AfterRunShareEvent(true));
        stopSelf();
    }

    /**
     * Builds the upload list in the fixed order that onImgUploadSucceed depends on. It measures
     * the photos here so that timeLinePicInfos lines up, index by index, with the photo URLs.
     */
    private void uploadImages() {
        LogUtil2.debug("StopRunningService", "uploadImg: ");
        List<String> imgToUpload = new ArrayList<>();
        if (!TextUtils.isEmpty(publicMapshotPath)) {
            imgToUpload.add(publicMapshotPath);
        }
        if (!TextUtils.isEmpty(privateMapshotPath)) {
            imgToUpload.add(privateMapshotPath);
        }
        if (!FormatUtils.isEmptyList(imagePaths)) {
            imgToUpload.addAll(imagePaths);
            timeLinePicInfos = toSizeArrays(imagePaths);
        } else {
            timeLinePicInfos = null;
        }
        try {
            FileUploadUtil.uploadMultipleFiles(imgToUpload, new ImgUploadHandler());
        } catch (Exception e) {
            LogUtil2.error("StopRunningService", "uploadImg: ", e);
            // An exception while starting the upload is handled like a failed upload and enters
            // the same retry path.
            onImgUploadFailed();
        }
    }

    /**
     * Reads each photo's pixel size from its file and returns one array per path, in the same
     * order.
     */
    private List<int[]> toSizeArrays(List<String> imagePaths) {
        List<int[]> ints = FormatUtils.isEmptyList(imagePaths) ? null : new ArrayList<int[]>(imagePaths.size());
        for (String path : imagePaths) {
            int[] size = BitmapUtil.getImageSize(path);
            ints.add(size);
        }
        return ints;
    }

    /**
     * Reruns the whole stop action after uploadRetryCount * 2 seconds, so the upload list is
     * rebuilt and sizes are measured again. Once three retries are used, it sends a bare request
     * when there is no activity id and no photos, and otherwise posts a failed share event.
     */
    private void onImgUploadFailed() {
        LogUtil2.debug("StopRunningService", "onImgUploadFailed: ");
        if (uploadRetryCount < 3) {
            LogUtil2.debug("StopRunningService", "onImgUploadFailed: retry");
            uploadRetryCount++;
            Observable.timer(uploadRetryCount * 2, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    LogUtil2.debug("StopRunningService", "onImgUploadFailed: retry count :" + uploadRetryCount);
                    handleStopAction();
                }
            });
        } else {
            if (TextUtils.isEmpty(activityId) && FormatUtils.isEmptyList(imagePaths)) {
                LogUtil2.debug("StopRunningService", "onImgUploadFailed: retry failed");
                stopActivity("", "", null, null);
            } else {
                EventBus.getDefault().post(new AfterRunShareEvent(false));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.debug("StopRunningService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.debug("StopRunningService", "onDestroy");
    }

    /**
     * A second start while an earlier run is still retrying overwrites the fields that pending
     * retries will read. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil2.debug("StopRunningService", "onStartCommand");
        if (intent != null) {
            final String action = intent.getAction();
            if ("cn.evvinix.run.service.action.STOP_ACTIVITY".equals(action)) {
                publicMapshotPath = intent.getStringExtra("cn.evvinix.run.service.extra.PARAM1");
                privateMapshotPath = intent.getStringExtra("cn.evvinix.run.service.extra.PARAM2");
                liveId = intent.getStringExtra("cn.evvinix.run.service.extra.PARAM3");
                activityId = intent.getStringExtra("cn.evvinix.run.service.extra.PARAM4");
                imagePaths = (ArrayList) intent.getSerializableExtra("cn.evvinix.run.service.extra.PARAM5");
                handleStopAction();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Bound to the main looper, so upload results, and the retry or request they trigger, run on
     * the main thread whichever thread posts them.
     */
    private class ImgUploadHandler extends Handler {

        ImgUploadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != msg) {
                try {
                    // Uploaded urls arrive newline-separated, in upload order
                    String obj = (String) msg.obj;
                    if (!TextUtils.isEmpty(obj)) {
                        String[] urls = obj.split("\n");
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug("StopRunningService", "msg.obj = " + Arrays.toString(urls));
                        }
                        if (urls.length > 0) {
                            onImgUploadSucceed(urls);
                        } else {
                            onImgUploadFailed();
                        }
                    } else {
                        onImgUploadFailed();
                    }
                } catch (Exception e) {
                    LogUtil2.error("StopRunningService", "upload exception " + e.getMessage());
                    onImgUploadFailed();
                }
            } else {
                onImgUploadFailed();
            }
        }
    }
}
