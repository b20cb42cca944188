/*
 * Keeps the synced contact list in a local binary file. loadCache reads and parses it on the
 * calling thread, while saveCache writes it later on an AsyncTask background thread. The file
 * holds an int count followed by each contact's own serialized form, which
 * ContactInfoBean.parseList reads back. Both methods catch and log every Throwable, so callers
 * never see an I/O failure.
 */
package cn.evvinix.run.app.contact.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.ContactInfoBean;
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

public class SyncContactCache {

    private static final String TAG = "SyncContactCache";

    /**
     * Returns the fresh empty list when the file is missing or any step throws, because the parsed
     * list only replaces it once parseList returns.
     */
    public static List<ContactInfoBean> loadCache() {
        LogUtil2.debug(TAG, "read synced contact");
        List<ContactInfoBean> contacts = new ArrayList<>();
        // The path is built from the current profile's user id, so each user has a separate cache
        // file.
        String syncedContactPath = LocalFileUtil.getSyncedContactPath(MyApplication.getUserProfile().userid);
        if (!LocalFileUtil.isFileExists(syncedContactPath)) {
            return contacts;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(syncedContactPath);
            if (null != fileInputStream) {
                byte[] bytes = IoUtil.readBytes(fileInputStream);
                // Null bytes leave the empty list in place instead of handing null to the parser.
                if (null != bytes) {
                    ByteBuffer2 bb = new ByteBuffer2(bytes);
                    contacts = ContactInfoBean.parseList(bb);
                }
            }
        } catch (Throwable error) {
            LogUtil2.error(TAG, "read cache error", error);
        } finally {
            // The close sits in finally so the stream is released even when parsing throws.
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtil2.error(TAG, "close", e);
                }
            }
        }
        return contacts;
    }

    /**
     * Null or empty input does nothing, so an existing cache is never replaced by an empty one.
     * The write finishes after this method returns, so a loadCache called right after may still
     * see the old file.
     */
    public static void saveCache(final List<ContactInfoBean> contacts) {
        LogUtil2.debug(TAG, "save synced contact");
        if (contacts == null || contacts.size() <= 0) {
        } else {
            AsyncTask asyncTask = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    OutputStream os = null;
                    try {
                        long time = System.currentTimeMillis();

                        String savePath = LocalFileUtil.getSyncedContactPath(MyApplication.getSyncedAtUnused());
                        LogUtil2.debug(TAG, "[save path] = " + savePath);
                        File file = new File(savePath);
                        if (file != null) {
                            // Parent directories are made first so the file can be created on the
                            // first save. FileOutputStream then truncates any old content, leaving
                            // only this list in the file.
                            file.getParentFile().mkdirs();
                            if (!file.exists()) {
                                file.createNewFile();
                            }

                            os = new FileOutputStream(file);
                            if (os != null) {
                                // The cache holds the contact count followed by each contact
                                LogUtil2.debug(TAG, "[save size] = " + contacts.size());
                                ByteBuffer2.writeInt(os, contacts.size());
                                for (ContactInfoBean contact : contacts) {
                                    contact.write(os);
                                }
                                if (LogUtil2.isDebugEnabled()) {
                                    // The elapsed time is integer-divided to whole seconds, so a
                                    // save that takes 800 ms logs 0.
                                    LogUtil2.debug(TAG, "total time = " + ((System.currentTimeMillis() - time) / 1000));
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        if (LogUtil2.isErrorEnabled()) {
                            LogUtil2.error(TAG, "cache synced contact error", ex);
                        }
                    } finally {
                        if (null != os) {
                            try {
                                os.close();
                            } catch (IOException ex) {
                                if (LogUtil2.isErrorEnabled()) {
                                    LogUtil2.error(TAG, "close error", ex);
                                }
                            }
                        }
                    }
                    return null;
                }
            };
            asyncTask.execute();
        }
    }
}
