/*
 * Uploads a user's pending accelerometer data files and deletes them once the upload callback
 * reports a result. It returns early when the network is down or no matching files exist.
 * Otherwise it collects the absolute paths of "_1.dat" files in the user's temp folder and passes
 * them to the multi-file uploader. The Handler callback then clears the pending-upload preference
 * and removes each file it sent.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccelerometerUploader {

    public static void uploadDataFile(final Context context, final long userId) {
        LogUtil2.debug("AccelerometerDataUpload", "uploadDataFile: ");
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        final String path = String.format(Locale.getDefault(), "%s/tmp/%d/%s", LocalFileUtil.getInternalStoragePath(), userId, "accelerometer");
        File folder = new File(path);
        File[] fileList = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // matches() must cover the whole name, so "walk_1.dat" is taken but "walk_11.dat"
                // and "walk_1.dat.bak" are not.
                boolean match = filename.matches(".*_1\\.dat");
                LogUtil2.debug("AccelerometerDataUpload", "uploadDataFile: filename = " + filename + " match = " + match);
                return match;
            }
        });

        // listFiles returns null when the folder is missing or unreadable, so both null and empty
        // lists end the call here.
        if (fileList == null || fileList.length <= 0) {
            return;
        }

        final List<String> paths = new ArrayList<>();
        for (File file : fileList) {
            if (file != null) {
                String str = file.getAbsolutePath();
                paths.add(str);
            }
        }

        try {
            LogUtil2.debug("AccelerometerDataUpload", "uploadDataFile: begin " + paths.toString());
            // The no-argument Handler binds to the calling thread's Looper, so the callback runs
            // on that thread.
            FileUploadUtil.uploadMultipleFiles(FileUploadUtil.datumType, paths, null, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only a message carrying a non-null obj counts as success; anything else
                    // leaves the files in place for a later call.
                    if (msg != null && msg.obj != null) {
                        LogUtil2.debug("AccelerometerDataUpload", "uploadDataFile succeed " + msg.obj);
                        PreferenceUtil.removeKey("TO_UPLOAD_DATA");

                        for (String path : paths) {
                            LocalFileUtil.deleteFileIfExists(path);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
