/*
 * Keeps the run list as one file of ActivityOutline records. The file holds an int count written
 * with ByteBuffer2.writeInt, followed by each outline's writeTo output, and readCache hands those
 * bytes to ActivityOutline.parseList. saveCache writes on an RxJava io thread and returns
 * immediately, while readCache, removeActivity and deleteCache run on the caller's thread. Errors
 * are logged and swallowed.
 */
package cn.evvinix.run.app.record.cache;

import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ActivityOutline;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述 : 跑步记录列表的缓存
 */
public class RecordListCache {

    /**
     * Null or empty lists are skipped, so nothing is written and an existing file stays as it was.
     * The list itself is read later on the io thread, so changes made to it after this call
     * returns may or may not end up in the file.
     */
    public static void saveCache(final List<ActivityOutline> list) {

        if (list != null && list.size() > 0) {
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    LogUtil2.debug(TAG, "save ActivityOutlineBean ");
                    OutputStream os = null;

                    long st = System.currentTimeMillis();
                    try {
                        String path = LocalFileUtil.getActivityListPath(MyApplication.getSyncedAtUnused());

                        File f2 = new File(path);

                        if (f2 != null) {
                            f2.getParentFile().mkdirs();

                            if (!f2.exists())
                                f2.createNewFile();

                            // FileOutputStream truncates the file, so each save replaces the whole
                            // list rather than appending to it.
                            os = new FileOutputStream(f2);
                            if (os != null) {
                                int size = list.size();
                                LogUtil2.debug(TAG, "[save size] = " + size);
                                ByteBuffer2.writeInt(os, size);

                                for (int i = 0; i < size; i++) {
                                    list.get(i).writeTo(os);
                                }

                                long ed = System.currentTimeMillis();
                                LogUtil2.debug(TAG, "total time = " + (ed - st) / 1000);
                            }
                        }
                    } catch (Throwable x) {
                        if (LogUtil2.isErrorEnabled()) {
                            LogUtil2.error(TAG, "cache activityoutline error", x);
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

                    // Reached whether or not the write succeeded, since every error is caught
                    // above.
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).subscribe();
        }
    }


    /**
     * Returns a new empty list when the file is missing or cannot be opened or read; otherwise it
     * returns what parseList produced. The path here is built from the user profile's userid.
     */
    public static List<ActivityOutline> readCache() {
        LogUtil2.debug(TAG, "read ActivityOutlineBean  cache");

        List<ActivityOutline> list = new ArrayList<>();

        String path = LocalFileUtil.getActivityListPath(MyApplication.getUserProfile().userid);
        LogUtil2.debug(TAG, "[cache path] = " + path);
        if (LocalFileUtil.isFileExists(path)) {
            FileInputStream fis = null;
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
                        list = ActivityOutline.parseList(ps);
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
        }
        LogUtil2.debug(TAG, "[cache size] = " + list.size());
        return list;
    }


    /**
     * Reads the cache, removes the first outline whose activityID matches, and schedules a save of
     * the rest; if nothing matches, the same list is written again. Removing the only entry leaves
     * an empty list, which saveCache skips.
     */
    public static void removeActivity(long activityId) {
        List<ActivityOutline> list = readCache();
        for (int i = 0; i < list.size(); i++) {
            ActivityOutline activityOutline = list.get(i);
            if (activityOutline.activityID == activityId) {
                list.remove(activityOutline);
                break;
            }
        }
        saveCache(list);
    }

    /**
     * Deletes the list file directly and synchronously, without going through the io scheduler.
     */
    public static void deleteCache() {

        String path = LocalFileUtil.getActivityListPath(MyApplication.getSyncedAtUnused());
        LocalFileUtil.deleteFileIfExists(path);
    }

    private static final String TAG = "RecordListCache";
}
