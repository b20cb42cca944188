/*
 * Stores a single ActivitySummery in a local file and reads it back off the main thread. save runs
 * writeFile on an RxJava io thread and ignores the result. load runs readFile on the io thread and
 * delivers the parsed object on the Android main thread. When the file is missing, empty or
 * unreadable, load delivers null. Both sides build the path from
 * LocalFileUtil.getActivitySummaryPath(MyApplication.getSyncedAtUnused()), so the reader finds
 * what the writer saved only while that value stays the same.
 */
package cn.evvinix.run.app.run.cache;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivitySummaryCache {
    public static Observable<ActivitySummery> load() {
        return Observable.create(new Observable.OnSubscribe<ActivitySummery>() {
            @Override
            public void call(Subscriber<? super ActivitySummery> subscriber) {
                // readFile catches its own errors and returns null, so subscribers receive a null
                // item rather than an onError call.
                subscriber.onNext(ActivitySummaryCache.readFile());
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

    public static void save(final ActivitySummery summery) {
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // The subscription has no callbacks, so nothing reports the outcome; writeFile
                // logs its own failures instead.
                ActivitySummaryCache.writeFile(summery);
                subscriber.onNext(0);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public static void writeFile(ActivitySummery summery) {
        LogUtil2.debug("ActivitySummaryCache", "save ActivitySummeryBean");
        if (summery != null) {
            String filePath = LocalFileUtil.getActivitySummaryPath(MyApplication.getSyncedAtUnused());
            // Creates the cache directory on the first save; opening the stream fails when the
            // parent directory is absent.
            new File(filePath).getParentFile().mkdirs();
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(filePath);
                // FileOutputStream truncates the existing file when it opens, so each save
                // replaces the previous summary.
                summery.writeTo(os);
            } catch (Throwable th) {
                LogUtil2.error("ActivitySummaryCache", "save error", th);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private static ActivitySummery readFile() {
        ActivitySummery retval = null;
        String filePath = LocalFileUtil.getActivitySummaryPath(MyApplication.getSyncedAtUnused());
        if (LocalFileUtil.isFileExists(filePath)) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(filePath);
                byte[] bytes = IoUtil.readBytes(is);
                // An empty file is treated like a missing one: retval stays null and nothing is
                // passed to the parser.
                if (bytes != null && bytes.length > 0) {
                    retval = ActivitySummery.parse(new ByteBuffer2(bytes));
                }
            } catch (Throwable th) {
                LogUtil2.error("ActivitySummaryCache", "read error", th);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return retval;
    }
}
