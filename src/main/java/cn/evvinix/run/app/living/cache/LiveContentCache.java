/*
 * Keeps one LiveContentBean per live ID in a local file whose path comes from the current user's
 * id and the live ID. read loads and parses that file on the calling thread. save serialises a
 * bean on an AsyncTask background thread. Both build the path from
 * MyApplication.getUserProfile().userid, so a read only finds files saved under the same user.
 */
package cn.evvinix.run.app.living.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LiveContentCache {

    /**
     * Returns null when the file is absent, when IoUtil.readBytes gives null, or when reading or
     * parsing throws; it never throws to the caller.
     */
    public static LiveContentBean read(String liveID) {
        LiveContentBean cacheLiveBean = null;
        LogUtil2.debug("LiveContentCache", "read LiveContentBean");
        String path = LocalFileUtil.getLivingContentPath(MyApplication.getUserProfile().userid, liveID);
        if (LocalFileUtil.isFileExists(path)) {
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(path);
                if (fs != null) {
                    byte[] content = IoUtil.readBytes(fs);
                    if (content != null) {
                        cacheLiveBean = LiveContentBean.parse(new ByteBuffer2(content));
                    }
                }
            } catch (Throwable e) {
                LogUtil2.error("LiveContentCache", "read cache error", e);
            } finally {
                // The stream is closed in finally even when parsing fails; a failed close is only
                // logged and does not change the result.
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    LogUtil2.error("LiveContentCache", "close", e);
                }
            }
        }
        return cacheLiveBean;
    }

    public static void save(final LiveContentBean LiveContentBean) {
        LogUtil2.debug("LiveContentCache", "save LiveContentBean ");
        // A null bean is ignored, so no task is started and no file is touched.
        if (LiveContentBean == null) {
            return;
        }
        // save returns before the file is written, so a read straight after it may still see the
        // older file or none.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long startTime = System.currentTimeMillis();

                OutputStream os = null;
                try {
                    String path = LocalFileUtil.getLivingContentPath(MyApplication.getUserProfile().userid, LiveContentBean.liveID);
                    File f = new File(path);
                    // Creates any missing parent folders first, otherwise opening the
                    // FileOutputStream would fail on a first save; the return value is not
                    // checked.
                    f.getParentFile().mkdirs();
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so each save replaces the
                    // previous content for that live ID.
                    os = new FileOutputStream(f);
                    if (os != null) {
                        LiveContentBean.writeTo(os);
                        long endTime = System.currentTimeMillis();
                        // The elapsed milliseconds are divided by 1000 in integer maths, so 1800
                        // ms logs as 1 and anything under a second as 0.
                        LogUtil2.debug("LiveContentCache", "total time = " + (endTime - startTime) / 1000);
                    }
                } catch (Throwable e) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error("LiveContentCache", "cache LiveContentBean error", e);
                    }
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            if (LogUtil2.isErrorEnabled()) {
                                LogUtil2.error("LiveContentCache", "close error", e);
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }
}
