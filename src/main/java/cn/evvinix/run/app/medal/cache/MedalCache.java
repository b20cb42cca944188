/*
 * Persists the user's medal list to a local binary file and reads it back. readCache decodes the
 * file with ByteBuffer2 and MedalInfo.readMedalList. writeCache encodes a count followed by each
 * medal's writeTo output, then stores in preferences how many medals are obtained.
 * updateMedalNewState2 and saveMedals each run their work on a new RxJava thread and return at
 * once, so callers get no completion signal, and updateMedalNewState2 reads, edits and rewrites
 * the whole file. Errors are logged and swallowed rather than thrown.
 */
package cn.evvinix.run.app.medal.cache;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MedalCache {

    /**
     * Returns an empty list when the file for the current user's id is missing or when reading or
     * decoding throws, so callers never get an exception from here.
     */
    public static List<MedalInfo> readCache() {
        LogUtil2.debug("MedalCache", "read() called with: " );
        List<MedalInfo> list = new ArrayList<MedalInfo>();
        String cachePath = LocalFileUtil.getMedalListPath(MyApplication.getUserProfile().userid);
        LogUtil2.debug("MedalCache", "[cache path] = " + cachePath);
        if (LocalFileUtil.isFileExists(cachePath)) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(cachePath);
                if (fin != null) {
                    // The whole file is read into memory before decoding; its layout is the one
                    // writeCache produces: an int count, then each medal in order.
                    byte[] data = IoUtil.readBytes(fin);

                    if (data != null) {
                        ByteBuffer2 bb = new ByteBuffer2(data);
                        list = MedalInfo.readMedalList(bb);
                    }
                }

            } catch (Throwable t) {
                LogUtil2.error("MedalCache", "read cache error", t);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        LogUtil2.error("MedalCache", "close", e);
                    }
                }
            }
        }
        LogUtil2.debug("MedalCache", "[cache size] = " + list.size());
        return list;
    }

    /**
     * Clears the newest flag of the medal with this id in the cached file, on a new background
     * thread. If the cache is empty nothing is rewritten; if no medal matches, the list is still
     * written back unchanged.
     */
    public static void updateMedalNewState2(final long medalId) {
        LogUtil2.debug("MedalCache", "updateMedalNewState() called with: medalId = [" + medalId + "]");
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                List<MedalInfo> list = readCache();
                if (list != null && list.size() > 0) {
                    for (MedalInfo medal : list) {
                        if (medal.medalId == medalId) {
                            medal.newest = false;
                            // Only the first medal with a matching id is changed.
                            break;
                        }
                    }
                    writeCache(list);
                }
                // The emitted value is a placeholder; subscribe() without callbacks discards it.
                subscriber.onNext(0);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
    }


    /**
     * Writes the given list to the cache on a new thread; a null or empty list is ignored, so this
     * path never replaces the cache with an empty file.
     */
    public static void saveMedals(final List<MedalInfo> medals) {
        if (medals != null && medals.size() > 0) {
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    LogUtil2.debug("MedalCache", "save MedalInfoBean ");
                    writeCache(medals);
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.newThread()).subscribe();
        }
    }

    /**
     * Overwrites the cache file with the whole list, since FileOutputStream truncates any previous
     * content. The path comes from LocalFileUtil.getMedalListPath keyed by
     * MyApplication.getSyncedAtUnused().
     */
    private static void writeCache(List<MedalInfo> medals) {
        long startTime = System.currentTimeMillis();
        OutputStream stream = null;
        try {
            String filePath = LocalFileUtil.getMedalListPath(MyApplication.getSyncedAtUnused());
            File file = new File(filePath);
            if (file != null) {
                // Parent directories are created first so that creating and opening the file do
                // not fail when the directory does not exist yet.
                file.getParentFile().mkdirs();
                if (!file.exists()) {
                    file.createNewFile();
                }
                stream = new FileOutputStream(file);
                if (stream != null) {
                    int size = medals.size();
                    int newMedalCount = 0;
                    LogUtil2.debug("MedalCache", "[save size] = " + size);
                    // The leading int count is what lets the reader know how many medal records
                    // follow; the records must be written in this same order for
                    // MedalInfo.readMedalList to decode them.
                    ByteBuffer2.writeInt(stream, size);
                    for (int i = 0; i < size; i++) {
                        MedalInfo medal = medals.get(i);
                        medal.writeTo(stream);
                        // newMedalCount tallies medals whose obtained flag is set; for example
                        // five medals with two obtained stores 2.
                        if (medal.obtained) {
                            newMedalCount++;
                        }
                    }
                    // The preference is written only after every medal has been serialized; if
                    // writeTo throws partway, the file is left partly written and the stored count
                    // keeps its old value.
                    PreferenceUtil.putInt(PreferenceUtil.obtainedMedalCountKey, newMedalCount);
                    // Integer division by 1000 reports whole seconds, so a 700 ms write logs 0.
                    LogUtil2.debug("MedalCache", "total time = " + (System.currentTimeMillis() - startTime) / 1000);
                }
            }
        } catch (Throwable t) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("MedalCache", "cache medal error", t);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error("MedalCache", "close error", e);
                    }
                }
            }
        }

    }
}
