/*
 * Stores and restores the list of training programs in one local file, whose path
 * LocalFileUtil.getProgramListPath builds from MyApplication.getSyncedAtUnused. loadClasses and
 * saveClasses are the public entry points, and each wraps a private file routine in an Observable
 * on the io scheduler. The file holds an int count followed by each program as written by its
 * writeTo. readFromFile hands the whole byte content to TrainingProgramSimpleInfo.parseList to
 * rebuild the list.
 */
package cn.evvinix.run.app.trainingplan.cache;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.TrainingProgramSimpleInfo;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-user file cache of the training class list. Reads and writes are wrapped in Observables.
 */
public class ClassListCache {

    /**
     * Cold Observable: nothing is read until subscription, then one list is emitted and the stream
     * completes. Read failures come back as an empty list rather than through onError, because
     * readFromFile catches every Throwable.
     */
    public static Observable<List<TrainingProgramSimpleInfo>> loadClasses() {

        Observable<List<TrainingProgramSimpleInfo>> observable2 = Observable.create(
                new Observable.OnSubscribe<List<TrainingProgramSimpleInfo>>() {

                    @Override
                    public void call(Subscriber<? super List<TrainingProgramSimpleInfo>> subscriber) {

                        List<TrainingProgramSimpleInfo> items = readFromFile();
                        subscriber.onNext(items);
                        subscriber.onCompleted();
                    }
                });
        // Without subscribeOn the file would be read on the subscribing thread; choosing the
        // thread that receives the result is left to the caller.
        observable2 = observable2.subscribeOn(Schedulers.io());

        return observable2;
    }

    /**
     * Fire-and-forget: it subscribes at once and returns before the write finishes, so a
     * loadClasses started right afterwards may still see the old file. The emitted 0 only signals
     * completion.
     */
    public static void saveClasses(final List<TrainingProgramSimpleInfo> classes) {

        LogUtil2.debug("ClassListCache", "save()");

        Observable.create(new Observable.OnSubscribe<Integer>() {

            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                writeToFile(classes);
                subscriber.onNext(0);
                subscriber.onCompleted();
            }

        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Returns a new list in every case; result is replaced only when parseList returns, so a
     * missing file or a parse failure yields an empty list.
     */
    private static List<TrainingProgramSimpleInfo> readFromFile() {

        LogUtil2.debug("ClassListCache", "getTrainingClasses() called with: ");

        List<TrainingProgramSimpleInfo> result = new ArrayList<>();
        String path = LocalFileUtil.getProgramListPath(MyApplication.getSyncedAtUnused());

        if (LocalFileUtil.isFileExists(path)) {

            // Kept outside the try so the finally block can close the stream on both the success
            // and the failure path.
            FileInputStream is = null;
            try {
                is = new FileInputStream(path);

                if (null != is) {
                    byte[] buffer = IoUtil.readBytes(is);
                    if (null != buffer) {

                        ByteBuffer2 byteBuffer2 = new ByteBuffer2(buffer);
                        result = TrainingProgramSimpleInfo.parseList(byteBuffer2);

                    } else {
                        LogUtil2.error("ClassListCache", "read cache error,bytes is null");
                    }
                }
            } catch (Throwable e) {
                LogUtil2.error("ClassListCache", "read cache error", e);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtil2.error("ClassListCache", "close", e);
                    }
                }
            }
        }

        LogUtil2.debug("ClassListCache", "[read cache size]" + result.size());

        return result;
    }

    /**
     * A null or empty list writes nothing and leaves any existing file in place, so saving an
     * empty list does not clear the cache.
     */
    private static void writeToFile(List<TrainingProgramSimpleInfo> classes) {

        LogUtil2.debug("ClassListCache", "saveTrainingClasses() called");

        if (null != classes && classes.size() > 0) {
            OutputStream os = null;
            try {

                long inits = MyApplication.getSyncedAtUnused();
                String path = LocalFileUtil.getProgramListPath(inits);
                File file = new File(path);
                if (null != file) {
                    // Parent directories are created first because FileOutputStream does not
                    // create missing directories.
                    file.getParentFile().mkdirs();

                    if( !file.exists() ) {
                        file.createNewFile();
                    }

                    // Opening the stream truncates the old contents, so the file reflects only
                    // this write.
                    os = new FileOutputStream(file);

                    if (null != os) {

                        LogUtil2.debug("ClassListCache", "[save size] = " + classes.size());

                        // The count precedes the items, the same layout that readFromFile passes
                        // to parseList.
                        ByteBuffer2.writeInt(os, classes.size());
                        for (TrainingProgramSimpleInfo item : classes) {
                            item.writeTo(os);
                        }
                    }
                }
            } catch (Throwable e) {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error("ClassListCache", "cache relation friend error", e);
                }
            } finally {
                if (null != os) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        if (LogUtil2.isErrorEnabled()) {
                            LogUtil2.error("ClassListCache", "close error", e);
                        }
                    }
                }
            }
        }

    }

}
