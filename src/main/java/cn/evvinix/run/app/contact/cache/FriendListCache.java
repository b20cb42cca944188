/*
 * Stores the current user's friend list in a file and reads it back. The file holds an int count
 * followed by each SimpleUserInfoBean's own serialized form, and reading parses the whole file
 * through SimpleUserInfoBean.readList. Reads run synchronously on the calling thread and saves run
 * on an AsyncTask. loadFriends wraps the read in an RxJava Observable on the io scheduler and
 * keeps only entries whose contactState is 1.
 */
package cn.evvinix.run.app.contact.cache;

import android.os.AsyncTask;
import android.util.Log;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LogUtil2;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地好友缓存
 */
public class FriendListCache {

    /**
     * A missing file, null bytes or any Throwable during reading leaves the starting empty list in
     * place.
     */
    public static List<SimpleUserInfoBean> readFriendListCache() {
      LogUtil2.debug("FriendListCache", "read relation friend cache");
      FileInputStream fis = null;
      byte[] bytes;
      List<SimpleUserInfoBean> list = new ArrayList<>();
      if (LocalFileUtil.isFileExists(LocalFileUtil.getRelationFriendPath(MyApplication.getUserProfile().userid))) {
        try {
          fis = new FileInputStream(LocalFileUtil.getRelationFriendPath(MyApplication.getUserProfile().userid));
          if (fis != null) {
            bytes = IoUtil.readBytes(fis);
            if (bytes != null) {
              list = SimpleUserInfoBean.readList(new ByteBuffer2(bytes));
            } else {
              LogUtil2.error("FriendListCache", "read cache error,bytes is null");
            }
          }
        } catch (Throwable e) {
          // Catching Throwable also catches runtime errors from parsing, so a corrupt file is only
          // logged and does not reach the caller.
          LogUtil2.error("FriendListCache", "read cache error", e);
        } finally{
          // Closing in finally releases the stream whether parsing succeeded or threw; a close
          // failure is only logged.
          if(fis != null){
            try {fis.close();} catch (IOException e) {LogUtil2.error("FriendListCache", "close", e);}
          }
        }
      }
      LogUtil2.debug("FriendListCache", "[read cache size]" + list.size());
      return list;
    }

    public static void saveFriendListCache(final List<SimpleUserInfoBean> relationFriendList) {
      LogUtil2.debug("FriendListCache", "save relation friend");
      // Null or empty lists are ignored, so an existing file is kept rather than emptied.
      if (relationFriendList != null && relationFriendList.size() > 0) {
        new AsyncTask<Void, Void, Void>() {

          @Override
          protected Void doInBackground(Void... params) {
            FileOutputStream fos = null;
            try {
              long time = System.currentTimeMillis();
              File file = new File(LocalFileUtil.getRelationFriendPath(MyApplication.getSyncedAtUnused()));
              if (file == null) {return null;}
              // Creates missing parent directories; FileOutputStream then creates or truncates the
              // file, so each save replaces the whole content.
              file.getParentFile().mkdirs();
              if (!file.exists()) {
                file.createNewFile();
              }
              fos = new FileOutputStream(file);
              if (fos != null) {
                LogUtil2.debug("FriendListCache", "[save size] = " + relationFriendList.size());
                // Writes the int count first, then each bean in list order.
                ByteBuffer2.writeInt(fos, relationFriendList.size());
                for (SimpleUserInfoBean bean : relationFriendList) {
                  bean.write(fos);
                }
                // Elapsed milliseconds are divided by 1000, so whole seconds are logged and a save
                // under one second logs 0.
                LogUtil2.debug("FriendListCache", "total time = " + (System.currentTimeMillis() - time)/1000);
              }
            } catch (Throwable e) {
              if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("FriendListCache", "cache relation friend error", e);
              }
            }finally{
              if(fos != null){
                try {
                  fos.close();
                } catch (IOException e) {
                  if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error("FriendListCache", "close error", e);
                  }
                }
              }
            }
            return null;
          }
        }.execute();
      }
    }

  public static Observable<List<SimpleUserInfoBean>> loadFriends() {
        Log.d("FriendListCache", "getFriends() called with: ");
        // Observable.create runs this block once per subscription, so each subscriber triggers its
        // own file read.
        return Observable.create(new Observable.OnSubscribe<List<SimpleUserInfoBean>>() {
                @Override
                public void call(Subscriber<? super List<SimpleUserInfoBean>> subscriber) {
                    subscriber.onNext(FriendListCache.readFriendListCache());
                    subscriber.onCompleted();
                }
            })
            .subscribeOn(Schedulers.io()).map(new Func1<List<SimpleUserInfoBean>, List<SimpleUserInfoBean>>() {
                @Override
                public List<SimpleUserInfoBean> call(List<SimpleUserInfoBean> data) {
                    List<SimpleUserInfoBean> filterData = new ArrayList<SimpleUserInfoBean>();
                    if ((data != null) && (data.size() > 0)) {
                        for (SimpleUserInfoBean simpleUserInfoBean : data) {
                            // Example: entries with contactState 1, 0 and 2 yield a one-item list.
                            if (simpleUserInfoBean.contactState == 1)
                                filterData.add(simpleUserInfoBean);
                        }
                    }
                    // Empties the list read from disk once its matching entries have been copied
                    // out.
                    data.clear();
                    Log.d("FriendListCache", "call() returned: " + filterData.size());
                    return filterData;
                }
            });
    }
}
