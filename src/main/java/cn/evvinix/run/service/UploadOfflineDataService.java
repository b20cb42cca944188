/*
 * Uploads one saved offline activity file per intent. startUpload queues a path at most once, and
 * onHandleIntent reads the activity from that file. If the activity covers more than 100 units of
 * distance, it submits an upload request once NetworkUtils.checkLoginState reports a valid login.
 * When the server answers with error code 0, the file is moved to the living-content path keyed by
 * the server's activity ID, and an Interval event holding the local and server IDs is posted on
 * the default EventBus. The static uploadingPaths list is shared by callers, the worker thread and
 * the response callbacks, and onDestroy empties it.
 */
package cn.evvinix.run.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.login.listener.DefaultLoginStateListener;
import cn.evvinix.run.app.record.model.Interval;
import cn.evvinix.run.app.run.biz.RunningData;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Desc: 上传离线数据
 */
public class UploadOfflineDataService extends IntentService {
    /**
     * Static, so it is shared by every instance of the service within the process; startUpload
     * checks it to skip paths already handed over. It is a plain ArrayList, read in startUpload on
     * the caller's thread and changed on the IntentService worker thread and in the request
     * callbacks.
     */
    private static List<String> uploadingPaths = new ArrayList<>();   //正在上传的文件路径

    private ArrayList<ActivityDetailBean> pendingActivities = new ArrayList<>();     //待上传的离线数据

    public UploadOfflineDataService() {
        super("UploadOfflineDataService");
        LogUtil2.d("UploadOfflineDataService", "UploadOfflineDataService");
    }

    /**
     * Only a path not already in uploadingPaths is added and sent, so two calls for the same file
     * before the first attempt ends start the service once. The path travels in the "file_path"
     * extra, which onHandleIntent reads back.
     */
    public static void startUpload(Context context, String filePath) {
        LogUtil2.d("UploadOfflineDataService", "startUploadActivityData() called with: filePath = [" + filePath + "]");

        if (!uploadingPaths.contains(filePath)) {
            LogUtil2.d("UploadOfflineDataService", "add to uploading queue");
            uploadingPaths.add(filePath);

            Intent i = new Intent(context, UploadOfflineDataService.class);
            i.putExtra("file_path", filePath);
            context.startService(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.d("UploadOfflineDataService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.d("UploadOfflineDataService", "onDestroy");
        // IntentService stops itself after its last queued intent is handled; clearing the list
        // here lets startUpload queue any of those paths again later.
        uploadingPaths.clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in the order the intents
        // were started.
        LogUtil2.d("UploadOfflineDataService", "onHandleIntent");
        final String filePath = intent.getStringExtra("file_path");

        try {
            LogUtil2.d("UploadOfflineDataService", "[file path] = " + (filePath == null ? "null" : filePath));
        } catch (Throwable e) {
            LogUtil2.e("UploadOfflineDataService", "fail to read from file");
            uploadingPaths.remove(filePath);
            return;
        }

        // A missing extra or a file no longer on disk ends this attempt and drops the path, so a
        // later startUpload can queue it again.
        if (filePath == null || !LocalFileUtil.isFileExists(filePath)) {
            uploadingPaths.remove(filePath);
            return;
        }

        //发送服务器
        try {
            // When the reader returns null nothing is sent and the method falls through to the
            // end.
            ActivityDetailBean bean = RunningData.readActivityFromFile2(filePath);
            if (bean != null) {
                //大于100才上传
                if (bean.metrics.totalDistance <= 100) {
                    LogUtil2.d("UploadOfflineDataService", "无效的数据");
                    return;
                }

                final ActivityUploadRequest request = new ActivityUploadRequest(bean, 0, true, 0, 0);

                // The listener gets this service as its context. Both the timeout and the response
                // callbacks remove the path first, so the file can be queued again whatever the
                // outcome.
                request.setListener(new TimeoutListener<ActivityUploadResponse>(this) {
                    @Override
                    public void onTimeout() {
                        LogUtil2.d("UploadOfflineDataService", "handleError");
                        uploadingPaths.remove(filePath);
                    }

                    @Override
                    public void onResponse(ActivityUploadResponse response) {
                        LogUtil2.d("UploadOfflineDataService", "handleMessage");
                        uploadingPaths.remove(filePath);

                        //上传成功
                        if (response.getErrCode() == 0) {
                            LogUtil2.d("UploadOfflineDataService", "[ActivityUploadResponse] = " + response.toJson());

                            // The move happens only if the file is still there; the target is
                            // built from the current user's id and the server-assigned activity
                            // ID.
                            File file = new File(filePath);
                            if (file.exists()) {
                                File target = new File(LocalFileUtil.getLivingContentPath(MyApplication.getUserProfile().userid, String.valueOf(response.getActivityID())));
                                // Missing parent directories are created first, because renameTo
                                // does not create them.
                                File outOfflineDir = target.getParentFile();
                                if (!outOfflineDir.exists()) {
                                    outOfflineDir.mkdirs();
                                }

                                // A false result from renameTo is only logged, and the Interval
                                // event below is posted either way.
                                boolean success = file.renameTo(target);
                                if (LogUtil2.isDebugEnabled()) {
                                    LogUtil2.d("UploadOfflineDataService", "活动[" + file.getAbsolutePath() + "]上传成功：" + response.getActivityID() + "，移至[" + target.getAbsolutePath() + "]" + (success ? "成功" : "失败"));
                                }

                                // Carries the bean's local activityID together with the server's
                                // ID, so subscribers can map one to the other.
                                EventBus.getDefault().post(new Interval(bean.activityID, response.getActivityID()));
                            }
                        } else {
                            LogUtil2.d("UploadOfflineDataService", "[error code] = " + response.getErrCode());
                        }
                    }
                });

                // The request is submitted only from onValid, so nothing goes to the server until
                // the login check reports a valid session.
                DefaultLoginStateListener someOne = new DefaultLoginStateListener("UploadOfflineDataService") {
                    @Override
                    public void onValid() {
                        super.onValid();
                        request.submit();
                    }

                    @Override
                    public void onInvalid(int code, String errMsg) {
                        super.onInvalid(code, errMsg);
                    }
                };

                NetworkUtils.checkLoginState(this, someOne);
            }
        } catch (Throwable e) {
            // Any exception while reading the file or building the request ends up here, and the
            // path is released so it can be retried.
            LogUtil2.e("UploadOfflineDataService", "fail to read from file");
            uploadingPaths.remove(filePath);
        }

    }
}
