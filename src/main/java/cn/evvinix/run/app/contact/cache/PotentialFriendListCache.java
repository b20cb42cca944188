/*
 * Persists the current user's potential-friend list with the same file layout and threading as the
 * friend list cache. A blocking read parses the file through SimpleUserInfoBean.readList, and an
 * AsyncTask write stores an int count followed by each bean. Failures on both paths are logged and
 * never thrown to the caller.
 */
package cn.evvinix.run.app.contact.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PotentialFriendListCache {

    public static List<SimpleUserInfoBean> readPotentialFriendCache() {
        // Starting with an empty list means a missing or unreadable file still returns a non-null,
        // empty result.
        List<SimpleUserInfoBean> list = new ArrayList<>();
        LogUtil2.debug("PotentialFriendListCache", "read potential friend list");
        FileInputStream fis = null;
        if (LocalFileUtil.isFileExists(LocalFileUtil.getProtentialFriendPath(MyApplication.getUserProfile().userid))) {
            try {
                fis = new FileInputStream(LocalFileUtil.getProtentialFriendPath(MyApplication.getUserProfile().userid));
                if(fis != null){
                    // Loads the whole file into memory before parsing.
                    byte[] bytes = IoUtil.readBytes(fis);
                    if(bytes != null){
                        list = SimpleUserInfoBean.readList(new ByteBuffer2(bytes));
                    }else{
                        LogUtil2.error("PotentialFriendListCache", "read cache error,bytes is null");
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, including a parse error, is logged and leaves the list empty.
                LogUtil2.error("PotentialFriendListCache", "read cache error", e);
            } finally{
                if(fis != null){
                    try {fis.close();} catch (IOException e) {LogUtil2.error("PotentialFriendListCache", "close", e);}
                }
            }
        }
        LogUtil2.debug("PotentialFriendListCache", "[read cache size] = " + list.size());
        return list;
    }

    public static void savePotentialFriendCache(final List<SimpleUserInfoBean> list) {
        LogUtil2.debug("PotentialFriendListCache", "save potential friend");
        // Returns before starting a task for null or empty input, so the stored file is kept
        // rather than cleared.
        if (list == null || list.size() <= 0) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FileOutputStream fos = null;
                try {
                    long time = System.currentTimeMillis();
                    File file = new File(LocalFileUtil.getProtentialFriendPath(MyApplication.getSyncedAtUnused()));
                    if (file == null) {return null;}
                    // mkdirs creates the cache directory on the first save; FileOutputStream then
                    // replaces any earlier content.
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    if (fos != null) {
                      LogUtil2.debug("PotentialFriendListCache", "[save size] = " + list.size());
                      // Layout: an int count, then each bean's own serialization in list order.
                      ByteBuffer2.writeInt(fos, list.size());
                      for (SimpleUserInfoBean bean : list) {
                          bean.write(fos);
                      }
                    // Integer division by 1000 logs whole seconds.
                    LogUtil2.debug("PotentialFriendListCache", "total time = " + (System.currentTimeMillis() - time) / 1000);
                    }
                } catch (Throwable e) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error("PotentialFriendListCache", "cache potential friend error", e);
                    }
                } finally {
                    // Closing in finally releases the file even after a write error; a close
                    // failure is only logged.
                    if(fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            if (LogUtil2.isErrorEnabled()) {
                                LogUtil2.error("PotentialFriendListCache", "close error", e);
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

}
