/*
 * Stores each training program as one file per program id, with the path built by LocalFileUtil,
 * and wraps the file work in Rx. Reads run on the io scheduler and deliver on the main thread,
 * while saves and deletes are fire-and-forget on io. Serialization is handled by
 * TrainingProgramInfo.writeTo and TrainingProgramInfo.parse over a ByteBuffer2. I/O failures are
 * logged and not passed on, so a failed read gives null rather than an error.
 */
package cn.evvinix.run.app.trainingsummary.cache;

import android.util.Log;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 训练计划缓存
 */
public class TrainingProgramCache {

  /**
   * Emits one value, null when the file is missing or cannot be read or parsed, and then
   * completes; read failures reach only the log, not onError.
   */
  public static Observable<TrainingProgramInfo> readProgram(final String trainingProgramId) {

    LogUtil2.debug("TrainingProgramCache", "read() called with: " + "trainingProgramId = [" + trainingProgramId + "]");

    return Observable.create(new Observable.OnSubscribe<TrainingProgramInfo>() {

      @Override
      public void call(Subscriber<? super TrainingProgramInfo> subscriber) {

        subscriber.onNext(readProgramFile(trainingProgramId));

        subscriber.onCompleted();

      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io());
  }

  /**
   * 保存训练计划
   */
  public static void saveProgram(final TrainingProgramInfo yearMonthExerciseInfoBean) {

    // This default callback only logs.
    saveProgram(yearMonthExerciseInfoBean, new Action1<Integer>() {

      @Override
      public void call(Integer integer) {

        LogUtil2.debug("TrainingProgramCache", "TrainingProgramInfoBean saved");

      }

    });

  }

  /**
   * 保存训练计划, 保存后回调 onNext
   */
  public static void saveProgram(final TrainingProgramInfo yearMonthExerciseInfoBean, Action1<? super Integer> onNext) {

    LogUtil2.debug("TrainingProgramCache", "save");

    Observable.create(new Observable.OnSubscribe<Integer>() {

      @Override
      public void call(Subscriber<? super Integer> subscriber) {

        writeProgramFile(yearMonthExerciseInfoBean);

        subscriber.onNext(0);

        subscriber.onCompleted();

      }
    })
    .subscribeOn(Schedulers.io())
    .subscribe(onNext);
  }

  /**
   * 删除训练计划
   */
  public static void deleteProgram(final String programId) {

    LogUtil2.debug("TrainingProgramCache", "delete() called with: " + "trainingId = [" + programId + "]");

    Observable.create(new Observable.OnSubscribe<Integer>() {

      @Override
      public void call(Subscriber<? super Integer> subscriber) {
        String path = LocalFileUtil.getTrainingProgramPath(MyApplication.getSyncedAtUnused(), programId);
        LocalFileUtil.deleteFileIfExists(path);

        subscriber.onNext(1);

        subscriber.onCompleted();

      }
    })
    .subscribeOn(Schedulers.io())
    .subscribe();
  }

  /*------------------------------IO在此之下-----------------------------*/

  private static void writeProgramFile(TrainingProgramInfo trainingProgramInfoBean) {

    Log.d("TrainingProgramCache", "saveNewlyCreatedTrainingProgram() " + (trainingProgramInfoBean != null ? trainingProgramInfoBean.currentTrainId : null));
    if (trainingProgramInfoBean != null) {

      long start = System.currentTimeMillis();

      OutputStream outputStream = null;

      try {

        String path = LocalFileUtil.getTrainingProgramPath(MyApplication.getSyncedAtUnused(), trainingProgramInfoBean.currentTrainId);

        File file = new File(path);

        if (file != null) {

          // The parent directories are created first so the stream can open the path on the first
          // save.
          file.getParentFile().mkdirs();

          if(!file.exists()){
            file.createNewFile();
          }

          outputStream = new FileOutputStream(file);

          if (outputStream != null) {

            trainingProgramInfoBean.writeTo(outputStream);

            LogUtil2.debug("TrainingProgramCache", "total time = " + (System.currentTimeMillis() - start) / 1000);

          }
        }

      } catch (Throwable e) {

        if (LogUtil2.isErrorEnabled()) {
          LogUtil2.error("TrainingProgramCache", "cache activitydetail error", e);
        }

      } finally {

        if (outputStream != null) {

          try {
            outputStream.close();
          } catch (IOException e) {
            if (LogUtil2.isErrorEnabled()) {
              LogUtil2.error("TrainingProgramCache", "close error", e);
            }
          }

        }
      }
    }
  }

  /**
   * Returns null for a missing file, for null bytes from readBytes, and for any exception while
   * reading or parsing.
   */
  private static TrainingProgramInfo readProgramFile(String trainingProgramId) {

    LogUtil2.debug("TrainingProgramCache", "readTrainProgram() called with: " + "trainingProgramId = [" + trainingProgramId + "]");

    TrainingProgramInfo returnValue = null;

    String path = LocalFileUtil.getTrainingProgramPath(MyApplication.getSyncedAtUnused(), trainingProgramId);

    if (LocalFileUtil.isFileExists(path)) {

      FileInputStream fileInputStream = null;

      try {

        fileInputStream = new FileInputStream(path);

        if (fileInputStream != null) {

          byte[] bytes = IoUtil.readBytes(fileInputStream);

          if (bytes != null) {

            returnValue = TrainingProgramInfo.parse(new ByteBuffer2(bytes));

          }

        }

      } catch (Throwable e) {

        LogUtil2.error("TrainingProgramCache", "read cache error", e);

      } finally {

        if (fileInputStream != null) {

          try {
            fileInputStream.close();
          } catch (IOException e) {
            LogUtil2.error("TrainingProgramCache", "close", e);
          }

        }
      }
    }

    return returnValue;
  }

}
