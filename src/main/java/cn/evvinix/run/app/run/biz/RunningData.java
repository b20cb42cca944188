/*
 * Stores and reads running activity data as files. saveActivityToFile writes an ActivityDetailBean
 * on the RxJava io scheduler. archiveIncrementalFile moves a finished file to the per-user
 * activity detail path on that same scheduler. readActivityFromFile2 parses a file on the calling
 * thread, retrying once, and readActivityFromFileAsync runs it on io and delivers the result on
 * the Android main thread. deleteInvalidActivityFile deletes synchronously and only logs the
 * outcome. Failures throughout are logged rather than passed back to callers.
 */
package cn.evvinix.run.app.run.biz;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * <p>
 * used to operate on data used in running
 */
public class RunningData {
    /**
     * 在线程中将正在跑步的数据保存到本地文件
     *
     * @param activityDataBean 需要保存的对象
     * @param path             保存的路径
     */
    public static void saveActivityToFile(final ActivityDetailBean activityDataBean,
                                          final String path) {
        LogUtil2.debug("RunningDataBiz", "saveActivityToFile");
        // A null bean or an empty path returns without writing anything.
        if (activityDataBean == null || TextUtils.isEmpty(path)) {
            return;
        }
        try {
            // The write runs off the calling thread, so this method returns before the file has
            // been written.
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> sub) {
                    LogUtil2.debug("RunningDataBiz", " thread name = " + Thread.currentThread().getName());
                    FileOutputStream out = null;
                    File pathFile = new File(path).getParentFile();
                    if (!pathFile.exists()) {
                        pathFile.mkdirs();
                    }
                    try {
                        // Opening the stream truncates any existing file, so each save replaces
                        // the previous snapshot in full.
                        out = new FileOutputStream(path);
                        activityDataBean.writeTo(out);
                    } catch (Throwable e) {
                        LogUtil2.error("RunningDataBiz", "保存数据出错");
                    } finally {
                        // onNext and onCompleted are sent in every case, even after a failure, and
                        // before the stream is closed.
                        sub.onNext(0);
                        sub.onCompleted();
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                    LogUtil2.debug("RunningDataBiz", "保存数据完成");
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil2.error("RunningDataBiz", "保存数据出错");
                }

                @Override
                public void onNext(Object o) {
                }
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns nothing. The result of the delete is only logged, and only when the matching log
     * level is enabled.
     */
    public static void deleteInvalidActivityFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (file.delete()) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("RunningDataBiz",
                            "******活动[" + file.getAbsolutePath() + "]无效，删除不提交******");
                }
            } else {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error("RunningDataBiz",
                            "******活动[" + file.getAbsolutePath()
                                    + "]无效，不提交， 但删除失败 ！！！******");
                }
            }
        } else {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("RunningDataBiz",
                        "******活动[" + file.getAbsolutePath() + "]无效，不提交， 删除但未找到 ！！！******");
            }
        }
    }

    /**
     * 重命名活动文件
     */

    public static void archiveIncrementalFile(final String filePath, final long runningFileName) {
        // Runs on the io scheduler. The destination is built from the current user's id and
        // runningFileName, and its directory is created if it is missing.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> sub) {
                LogUtil2.debug("RunningDataBiz", " thread name = " + Thread.currentThread().getName());
                File oldFile = new File(filePath);
                if (oldFile.exists()) {
                    String dstFileName = LocalFileUtil
                            .getActivityDetailPath(MyApplication.getUserProfile().userid, runningFileName);
                    File dstFile = new File(dstFileName);
                    File dstDirFile = dstFile.getParentFile();
                    if (!dstDirFile.exists()) {
                        dstDirFile.mkdirs();
                    }

                    oldFile.renameTo(dstFile);
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug("RunningDataBiz", "活动[" + oldFile.getAbsolutePath() + "]增量传输已完成，移至["
                                + dstFile.getAbsolutePath() + "]");
                    }
                } else {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error("RunningDataBiz",
                                "活动[" + oldFile.getAbsolutePath() + "]增量传输已完成，但文件却不存在！");
                    }
                }
                // Completion is signalled in both branches, so the subscriber cannot tell a move
                // from a missing source file.
                sub.onNext(0);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                LogUtil2.debug("RunningDataBiz", "onCompleted() called");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil2.debug("RunningDataBiz", "onError: ");
            }

            @Override
            public void onNext(Object o) {
                LogUtil2.debug("RunningDataBiz", "onNext: ");
            }
        });
    }

    public static void readActivityFromFileAsync(final String path, Subscriber<ActivityDetailBean> subscriber) {
        // Parsing runs on io and the result goes to the caller's subscriber on the main thread.
        // onNext may receive null when the file could not be parsed.
        Observable.create(new Observable.OnSubscribe<ActivityDetailBean>() {
            @Override
            public void call(Subscriber<? super ActivityDetailBean> subscriber) {
                LogUtil2.debug("RunningDataBiz", " thread name = " + Thread.currentThread().getName());
                subscriber.onNext(readActivityFromFile2(path));
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(subscriber);
    }


    /**
     * 尝试从本地读取跑步数据文件，读取失败时再读一次
     */
    public static ActivityDetailBean readActivityFromFile2(final String path) {
        LogUtil2.debug("RunningDataBiz", "readActivityFromFile() called with: path = [" + path + "]");

        // A file is read again when the first parse gives null, no metrics, or a totalDistance of
        // 0 or less. A genuine zero-distance activity therefore always costs two reads and one
        // analytics report.
        ActivityDetailBean activityDataBean = parseActivityFile(path);
        if (activityDataBean == null || activityDataBean.metrics == null
                || activityDataBean.metrics.totalDistance <= 0) {
            LogUtil2.debug("RunningDataBiz", "再次尝试读取已有的跑步数据");
            activityDataBean = parseActivityFile(path);
        }

        // still not valid, report it
        if (activityDataBean == null || activityDataBean.metrics == null
                || activityDataBean.metrics.totalDistance <= 0) {
            LogUtil2.debug("RunningDataBiz", "read activity detail bean fail");
            // The report is made, but the null or invalid bean is still returned to the caller.
            AnalyticsReporter.reportOp213();
        }

        return activityDataBean;
    }

    /**
     * Returns null on any failure, whether the file is missing, unreadable or unparsable, after
     * logging the message.
     */
    private static ActivityDetailBean parseActivityFile(final String path) {
        ActivityDetailBean detailBean = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // The whole file is read into memory before it is parsed from a ByteBuffer2.
            byte[] data = IoUtil.readBytes(in);
            ByteBuffer2 pk = new ByteBuffer2(data);
            detailBean = ActivityDetailBean.parse(pk);
        } catch (Throwable e) {
            LogUtil2.debug("RunningDataBiz", "read activity detail bean fail");
            LogUtil2.error("RunningDataBiz", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    LogUtil2.error("RunningDataBiz", e.getMessage());
                }
            }
        }
        return detailBean;
    }
}
