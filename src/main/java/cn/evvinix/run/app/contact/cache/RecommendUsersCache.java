/*
 * Reads and writes the recommended-user list file used by ContactBizImpl. Unlike the friend
 * caches, a read returns null rather than an empty list when there is no file or it cannot be
 * parsed, and ContactBizImpl treats that null as a miss that sends it to the server. Saving a null
 * or empty list deletes the file at the recommend-friend path right away on the calling thread. A
 * non-empty list is written on an AsyncTask as an int count followed by each entry's writeTo
 * output.
 */
package cn.evvinix.run.app.contact.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class RecommendUsersCache {

    public static List<RecommendFriendInfo> readRecommendUsersCache() {
        // Null, not an empty list, signals that there is no usable cache.
        List<RecommendFriendInfo> list = null;
        String path = LocalFileUtil.getRecommendFriendPath(MyApplication.getUserProfile().userid);
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("RecommendUsersCache", "read Path = " + path);
        }
        FileInputStream fis = null;
        if (LocalFileUtil.isFileExists(path)) {
            try {
                fis = new FileInputStream(path);
                // The full file is loaded before RecommendFriendInfo.readList parses it.
                byte[] bytes = IoUtil.readBytes(fis);
                if (bytes != null) {
                    list = RecommendFriendInfo.readList(new ByteBuffer2(bytes));
                } else {
                    LogUtil2.error("RecommendUsersCache", "read cache error, bytes is null");
                }
            } catch (Throwable e) {
                // Any Throwable, including a parse error, is logged and the result stays null.
                LogUtil2.error("RecommendUsersCache", "read cache error", e);
            } finally {
                if (fis != null) {
                    try {fis.close();} catch (IOException e) {LogUtil2.error("RecommendUsersCache", "close", e);}
                }
            }
        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("RecommendUsersCache", "read cache result = " + (list != null ? list.size() : "null"));
        }
        return list;
    }

    public static void saveRecommendUsersCache(final List<RecommendFriendInfo> list) {
        LogUtil2.debug("RecommendUsersCache", "save relation friend");
        // An empty list is never written here, so every file this method writes starts with a
        // count of at least 1.
        if (list == null || list.size() <= 0) {
            // The deletion runs synchronously on the calling thread, unlike the write below.
            LocalFileUtil.deleteFileIfExists(LocalFileUtil.getRecommendFriendPath(MyApplication.getSyncedAtUnused()));
            return;
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FileOutputStream fos = null;
                try {
                    long time = System.currentTimeMillis();
                    String path = LocalFileUtil.getRecommendFriendPath(MyApplication.getSyncedAtUnused());
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug("RecommendUsersCache", "save Path = " + path);
                    }
                    File file = new File(path);
                    // Creates parent directories before opening; FileOutputStream then truncates
                    // any earlier file.
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    // Writes the count first, then each entry through writeTo in list order.
                    ByteBuffer2.writeInt(fos, list.size());
                    for (RecommendFriendInfo bean : list) {
                        bean.writeTo(fos);
                    }
                    // Integer division by 1000 logs whole seconds, so short saves log 0.
                    LogUtil2.debug("RecommendUsersCache", "total time = " + (System.currentTimeMillis() - time) / 1000);
                } catch (Throwable e) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error("RecommendUsersCache", "cache recommend friends data error", e);
                    }
                } finally {
                    // Closing in finally releases the file even after a write error; a close
                    // failure is only logged.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            if (LogUtil2.isErrorEnabled()) {
                                LogUtil2.error("RecommendUsersCache", "close error", e);
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

}
