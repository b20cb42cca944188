/*
 * Stores one ActivityDetailBean per activity as a file and reads it back. saveCache hands the
 * write to an RxJava io-scheduler thread and returns at once, while readCache2 and deleteCache run
 * on the caller's thread. Paths come from LocalFileUtil: a non-negative id selects the
 * activity-detail path, and a negative id selects the running-data path for its absolute value.
 * readCache2 can also fall back to a running-data path keyed by start time. I/O errors are logged
 * and swallowed, so callers get null or nothing rather than an exception.
 */
package cn.evvinix.run.app.record.cache;

import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 描述 ：运动详情数据的缓存
 */
public class RecordDetailCache {

    /**
     * Null beans are ignored. writeCache runs inside the callback given to Observable.create, and
     * subscriber.onNext(0) and subscriber.onCompleted() are called only after it returns. Because writeCache
     * catches every error, they are called even when the write failed.
     */
    public static void saveCache(final ActivityDetailBean bean) {
        LogUtil2.debug(TAG, "save activitydetialbean ");
        if (bean != null) {
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    writeCache(bean);
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * Creates any missing parent directories and the file, then overwrites the file from the start
     * with the bean's own serialization, so an earlier cache for the same activity is replaced.
     * Any failure, including one in the path lookup, is logged and ends the write early; a stream
     * that was opened is closed in finally.
     */
    private static void writeCache(ActivityDetailBean data) {
        LogUtil2.debug(TAG, "save() called with: data = [" + data + "]");
        OutputStream os = null;

        long st = System.currentTimeMillis();
        try {
            String path = LocalFileUtil.getActivityDetailPath(MyApplication.getSyncedAtUnused(),
                    data.activityID);

            File f2 = new File(path);

            if (f2 != null) {
                f2.getParentFile().mkdirs();

                if (!f2.exists())
                    f2.createNewFile();

                os = new FileOutputStream(f2);
                if (os != null) {
                    data.writeTo(os);
                    long ed = System.currentTimeMillis();
                    // The elapsed time is in whole seconds because long division truncates, so
                    // writes under one second log 0.
                    LogUtil2.debug(TAG, "total time = " + (ed - st) / 1000);
                }
            }
        } catch (Throwable x) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error(TAG, "cache activitydetail error", x);
            }
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException x) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error(TAG, "close error", x);
                    }
                }
        }
    }


    /**
     * Picks a path, then parses that file if it exists. Returns null when no file is found, and
     * also when opening, reading or parsing fails. Example: activityId -7 reads the running-data
     * file for 7. activityId 42 reads the detail file for 42, or the running-data file for 1500 if
     * that detail file is absent and startTime is 1500.
     */
    public static ActivityDetailBean readCache2(long activityId, long startTime) {
        LogUtil2.debug(TAG, "readCache() called with: activityId = [" + activityId + "], startTime = [" + startTime + "]");
        String path;
        if (activityId < 0)
            path = LocalFileUtil.getRunningDataPath(MyApplication.getSyncedAtUnused(), Math.abs(activityId));
        else {
            path = LocalFileUtil.getActivityDetailPath(MyApplication.getSyncedAtUnused(),
                    activityId);
            boolean isExist = LocalFileUtil.isFileExists(path);

            if (!isExist && startTime > 0) {
                path = LocalFileUtil.getRunningDataPath(MyApplication.getSyncedAtUnused(), Math.abs(startTime));
            }
        }
        LogUtil2.debug(TAG, "path = " + path);
        if (LocalFileUtil.isFileExists(path)) {
            FileInputStream fis = null;
            ActivityDetailBean act = null;
            try {
                fis = new FileInputStream(path);
            } catch (Throwable x) {
                LogUtil2.error(TAG, "read cache error", x);
            }

            try {
                if (fis != null) {
                    byte[] bytes = IoUtil.readBytes(fis);
                    if (bytes != null) {
                        ByteBuffer2 ps = new ByteBuffer2(bytes);
                        act = ActivityDetailBean.parse(ps);
                    }
                }
            } catch (Throwable x) {
                LogUtil2.error(TAG, "read cache error", x);
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException x) {
                        LogUtil2.error(TAG, "close", x);
                    }
            }
            return act;
        } else
            return null;
    }


    /**
     * Uses the same id-to-path rule as readCache2 but without the start-time fallback; the path is
     * handed to deleteFileIfExists whether or not a file is there.
     */
    public static void deleteCache(long activityId) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "delete activitydetialbean activityId = " + activityId);
        }
        String path = null;
        if (activityId < 0)
            path = LocalFileUtil.getRunningDataPath(MyApplication.getSyncedAtUnused(), -activityId);
        else
            path = LocalFileUtil.getActivityDetailPath(MyApplication.getSyncedAtUnused(),
                    activityId);

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "delete activitydetialbean path = " + (TextUtils.isEmpty(path) ? "null" : path));
        }
        LocalFileUtil.deleteFileIfExists(path);
    }

    private static final String TAG = "RecordDetailCache";
}
