/*
 * Finds and uploads locally stored activity files ending in .dat in the running-data directory.
 * getNotUploadDataPaths lists those file names but leaves out any whose name contains the id of
 * the activity still being recorded. uploadUnuploadedActivities does nothing while a run is in
 * progress or waiting to be recovered. Otherwise it starts one UploadOfflineDataService upload per
 * .dat file, by absolute path.
 */
package cn.evvinix.run.app.run.biz;

import android.content.Context;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.service.UploadOfflineDataService;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Biz used to upload local activity data
 */
public class LocalActivityData {
    /**
     * Returns bare file names, not full paths, because File.list gives names relative to the
     * directory. Returns null rather than an empty list when the directory does not exist.
     */
    public static List<String> getNotUploadDataPaths() {
        LogUtil2.debug("LocalActivityDataBiz", "getNotUploadDataPath() called with: ");
        List<String> notUploadedData = null;
        File historyRunningDir =
                new File(LocalFileUtil.getRunningDataDirPath(MyApplication.getSyncedAtUnused()));
        if (historyRunningDir != null && historyRunningDir.exists()) {
            // Files are matched by substring. An id of 123 therefore excludes 123.dat, and also
            // any other name containing those digits, such as 41234.dat.
            final long runningFileName = RecoverActivityStore.getRemainingId();
            // 排除正在进行的活动文件
            notUploadedData = Arrays.asList(historyRunningDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    LogUtil2.debug("LocalActivityDataBiz",
                            "accept() called with: dir = [" + dir + "], filename = [" + filename
                                    + "] runningFileName = [" + runningFileName + "]");
                    return filename.endsWith(".dat") && !filename
                            .contains(runningFileName + "");
                }
            }));
        }
        LogUtil2.debug("LocalActivityDataBiz", "getNotUploadDataPath() returned: " + notUploadedData);
        return notUploadedData;
    }

    public static void uploadUnuploadedActivities(Context context) {
        LogUtil2.debug("LocalActivityDataBiz", "commitUnuploadedActivities");
        // The in-progress file is protected here by skipping the whole upload, not by excluding it
        // file by file as the getter above does.
        if (!RecoverActivityStore.isRunningOrNeedRecover2()) {
            File activityDir =
                    new File(LocalFileUtil.getRunningDataDirPath(MyApplication.getSyncedAtUnused()));
            if (activityDir.exists()) {
                File[] files = activityDir.listFiles(new FileFilter() {
                    //读取指定目录下的所有.dat文件
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName()
                                .endsWith(".dat");
                    }
                });

                // listFiles returns null when the directory cannot be read, which leaves nothing
                // to upload.
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        LogUtil2.debug("LocalActivityDataBiz",
                                "[path] = " + file.getAbsolutePath());
                        if (file.exists()) {
                            // Each file gets its own service start, keyed by its absolute path.
                            UploadOfflineDataService.startUpload(context, file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }
}
