/*
 * Keeps the weight records in a single file: a count written by ByteBuffer2.writeInt followed by
 * each record's writeTo, read back with WeightInfoBean.readList. The read Observable is subscribed
 * on io with no observeOn, so results arrive on an io thread. Saves are fire-and-forget on io, and
 * errors are logged rather than passed on.
 */
package cn.evvinix.run.app.trainingsummary.cache;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.WeightInfoBean;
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

public class WeightRecordCache {

  /**
   * Emits one list and completes; the list is the initial empty ArrayList when no file exists,
   * readBytes returns null, or reading throws.
   */
  public static Observable<List<WeightInfoBean>> readRecords() {

    LogUtil2.debug("WeightRecordCache", "read() called with: " + "");

    return Observable.create(
        new Observable.OnSubscribe<List<WeightInfoBean>>() {

          @Override
          public void call(Subscriber<? super List<WeightInfoBean>> subscriber) {

            subscriber.onNext(readRecordsFile());

            subscriber.onCompleted();
          }
        })
        .subscribeOn(Schedulers.io());
  }

  /**
   * Subscribing with no callbacks means the boolean result of writeRecordsFile is never seen by
   * the caller.
   */
  public static void saveRecords(final List<WeightInfoBean> data) {

    LogUtil2.debug("WeightRecordCache", "save() called with: " + "data = [" + data + "]");

    Observable.create(new Observable.OnSubscribe<Integer>() {

      @Override
      public void call(Subscriber<? super Integer> subscriber) {

        writeRecordsFile(data);

        subscriber.onNext(0);
        subscriber.onCompleted();
      }

    })
        .subscribeOn(Schedulers.io())
        .subscribe();
  }

  private static List<WeightInfoBean> readRecordsFile() {

    LogUtil2.debug("WeightRecordCache", "readWeightRecordCache() called with: " + "");
    LogUtil2.debug("WeightRecordCache", "thread name = " + Thread.currentThread().getName());

    List<WeightInfoBean> returnValue = new ArrayList<WeightInfoBean>();

    String path = LocalFileUtil.getWeightsRecordPath(MyApplication.getSyncedAtUnused());

    if (LocalFileUtil.isFileExists(path)) {

      FileInputStream fileInputStream = null;

      try {
        fileInputStream = new FileInputStream(path);

        if (fileInputStream != null) {

          byte[] bytes = IoUtil.readBytes(fileInputStream);

          if (bytes != null) {

            returnValue = WeightInfoBean.readList(new ByteBuffer2(bytes));

          }
        }

      } catch (Throwable e) {

        LogUtil2.error("WeightRecordCache", "read cache error", e);

      } finally {

        if (fileInputStream != null) {

          try {
            fileInputStream.close();
          } catch (IOException e) {
            LogUtil2.error("WeightRecordCache", "close", e);
          }
        }
      }
    }

    return returnValue;
  }

  /**
   * Returns true only after the count and every record have been written. A null or empty list
   * writes nothing, returns false and leaves any existing file unchanged.
   */
  private static boolean writeRecordsFile(List<WeightInfoBean> data) {

    LogUtil2.debug("WeightRecordCache", "saveWeightRecords() called with: ");
    LogUtil2.debug("WeightRecordCache", "thread name = " + Thread.currentThread().getName());

    boolean returnValue = false;

    if (data != null && data.size() > 0) {

      OutputStream outputStream = null;

      try {

        String path = LocalFileUtil.getWeightsRecordPath(MyApplication.getSyncedAtUnused());

        File file = new File(path);
        if (file != null) {

          file.getParentFile().mkdirs();

          if (!file.exists()) {
            file.createNewFile();
          }

          // FileOutputStream truncates the old file, so it holds only this list.
          outputStream = new FileOutputStream(file);

          if (outputStream != null) {

            int count = data.size();

            LogUtil2.debug("WeightRecordCache", "[save size] = " + count);

            // The leading count tells readList how many records follow.
            ByteBuffer2.writeInt(outputStream, count);

            for (int i = 0; i < count; i++) {
              data.get(i).writeTo(outputStream);
            }

            // Set only after the loop, so an exception partway through leaves the result false.
            returnValue = true;
          } else {
            returnValue = false;
          }
        } else {
          returnValue = false;
        }
      } catch (Throwable e) {

        if (LogUtil2.isErrorEnabled()) {
          LogUtil2.error("WeightRecordCache", "cache error", e);
        }
      } finally {

        if (outputStream != null) {

          try {
            outputStream.close();
          } catch (IOException e) {
            if (LogUtil2.isErrorEnabled()) {
              LogUtil2.error("WeightRecordCache", "close error", e);
            }
          }
        }
      }

    } else {
      returnValue = false;
    }

    return returnValue;

  }
}
