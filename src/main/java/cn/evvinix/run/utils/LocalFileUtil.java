/*
 * Builds the paths the app uses for cached data and working files, and handles simple file jobs
 * such as copying, deleting and parsing names. getInstance must run first, because it alone sets
 * rootDir, which the temp, save and log directory getters build on. Most cache paths follow
 * "<filesDir>/tmp/<userId>/<folder>/<name>.dat" under internal storage and are only formatted, not
 * created. Callers create parent folders with makeDirs. Directory getters cache their File in
 * static fields and create the folder on each call if it is missing.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class LocalFileUtil {

    /**
     * rootDir is assigned only in getInstance. getSaveDirPath, getTempDir and getLogDir
     * dereference it and need that call first.
     */
    static private File rootDir = null;
    static private File tempDir = null;
    static private File saveDir = null;
    static private File logDir = null;
    static private File serializationDir = null;
    static private LocalFileUtil instance;
    /**
     * These keys are declared as Object but hold strings, and %s formats them through toString.
     */
    static final private Object trainingProgramKey = "training_program";
    static final private Object livingContentKey = "livingContent";

    private LocalFileUtil() {
    }

    /**
     * On first call it chooses the app-specific external files directory when storage is mounted,
     * otherwise internal storage, and uses a "runagain" subfolder there. Later calls return the
     * same instance without rechecking storage.
     */
    static public LocalFileUtil getInstance(Context context) {
        if (instance == null) {
            instance = new LocalFileUtil();


            if (isExternalStorageMounted()) {
                // Returns the absolute path to the directory on the primary external storage device where your
                // application can place persistent files it owns. These files are internal to the application,
                //and not typically visible to the user as media
                rootDir = new File(context.getExternalFilesDir(null), "runagain");
            } else {
                rootDir = new File(context.getFilesDir(), "runagain");
            }

            // mkdir creates only one level, relying on the parent files directory that the Context
            // getters return.
            if (!rootDir.exists())
                rootDir.mkdir();
        }
        return instance;
    }


    /**
     * For userId 42 this gives "<filesDir>/tmp/42/timeline_revelant_msg/revelant_msg.dat". The
     * sibling getters differ only in folder and file name.
     */
    static public String getTimelineRevelantMsgPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "timeline_revelant_msg", "revelant_msg");
    }

    static public String getTimelineListPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "timelineList", "timelinelist");
    }

    static public String getMedalListPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "medalList", "medals");
    }

    /**
     * Returns the folder that holds the per-activity files from getRunningDataPath, with no
     * trailing slash.
     */
    static public String getRunningDataDirPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s", getInternalStoragePath(), userId, "runningdata");
    }

    static public String getRunningDataPath(long userId, long activityId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%d.dat", getInternalStoragePath(), userId, "runningdata", activityId);
    }

    static public String getActivitySummaryPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "activitysummary", "summary");
    }

    static public String getActivityDetailPath(long userId, long activityId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%d.dat", getInternalStoragePath(), userId, "activityDetail", activityId);
    }

    static public String getActivityListPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "activityList", "activityList");
    }

    static public String getAccelerometerPath(long userId, String name) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "accelerometer", name);
    }

    static public String getProtentialFriendPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "contact", "protential_friend");
    }

    static public String getSyncedContactPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "contact", "synced_contact");
    }

    /**
     * The name is the MD5Util.md5 digest of the content, so the same content always maps to the
     * same file name.
     */
    static public String generateFileName(String content) {
        String result = MD5Util.md5(content);
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("LocalFileUtil", "[generated file name] = " + result);
        }

        return result;
    }

    /**
     * The folder is "<rootDir>/<synced id>/save". It is cached on first call, so the id segment
     * stays whatever it was then for the life of the process.
     */
    static public String getSaveDirPath() {
        if (saveDir == null) {
            saveDir = new File(rootDir.getAbsolutePath() + "/" + MyApplication.getSyncedAtUnused(), "save");
        }
        if (!saveDir.exists()) saveDir.mkdirs();

        return saveDir != null ? saveDir.getAbsolutePath() : "";
    }

    /**
     * Built and cached like the save folder, as "<rootDir>/<synced id>/temp".
     */
    static public File getTempDir() {
        if (tempDir == null) {
            tempDir = new File(rootDir.getAbsolutePath() + "/" + MyApplication.getSyncedAtUnused(), "temp");
        }
        if (!tempDir.exists()) tempDir.mkdirs();

        return tempDir;
    }

    static public boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /***
     * 用户程序数据的主目录，在这里主要指私有直接
     */
    static public String getInternalStoragePath() {
        // The path is taken from the application instance, so it needs no Context. It is
        // independent of rootDir, so these paths work before getInstance is called.
        String result = MyApplication.getInstance().getFilesDir().getAbsolutePath();
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("LocalFileUtil", "[internal storage path] = " + result);
        }
        return result;
    }

    /**
     * Resolves to "<filesDir>/serialization" and creates it if it is missing.
     */
    static public File getSerializationDir() {
        if (serializationDir == null) {
            serializationDir = new File(getInternalStoragePath(), "serialization");
        }

        if (!serializationDir.exists()) {
            serializationDir.mkdirs();
        }

        return serializationDir;
    }

    /**
     * Same check as isExternalStorageMounted, but it also shows a toast when storage is not
     * mounted.
     */
    static public boolean checkSdCard(Context context) {

        boolean result;
        if (!(result = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))) {
            DialogUtil.showToast(context, R.string.sd_nonecard);
        }
        return result;
    }

    /**
     * Unlike the temp and save folders, the log folder sits directly under rootDir with no user
     * segment.
     */
    static public File getLogDir() {
        if (logDir == null) {
            logDir = new File(rootDir.getAbsolutePath(), "log");
        }
        if (!logDir.exists()) logDir.mkdirs();

        return logDir;
    }

    /**
     * Returns false instead of throwing when copyFile raises an IOException, and logs the error.
     */
    static public boolean copyFileSafely(File src, File target) {
        boolean result = false;
        try {
            copyFile(src, target);
            result = true;
        } catch (IOException e) {
            LogUtil2.error("LocalFileUtil", "copy file failed", e);
        }

        return result;
    }

    /**
     * Formats "<tempDir>/msg/voice/<type>/<name>" without creating any of those folders.
     */
    static public String getVoiceMessagePath(String type, String name) {
        return String.format("%s/msg/voice/%s/%s", getTempDir().getAbsolutePath(), type, name);
    }

    /**
     * filePath is treated as a directory, so passing a file's path creates a directory with that
     * name.
     */
    static public void makeDirs(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) file.mkdirs();
    }

    static public void deleteFileIfExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFile(new File(path));
        }
    }

    /**
     * Deletes depth-first: children are removed before their parent, because File.delete fails on
     * a non-empty directory. A missing path is ignored.
     */
    static public void deleteFile(File f) {
        if (f.exists()) {
            LogUtil2.debug("LocalFileUtil", "delete file path = " + f.getAbsolutePath());

            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                File delFile[] = f.listFiles();
                // listFiles can return null on an I/O error, which is treated here like an empty
                // directory.
                int i = delFile == null ? 0 : delFile.length;
                if (i == 0 || delFile == null) {
                    f.delete();
                } else {
                    for (int j = 0; j < i; j++) {
                        deleteFile(delFile[j]);
                    }
                    f.delete();
                }
            } else {
                f.delete();
            }
        }
    }

    /**
     * A regular file is copied byte for byte into target, replacing its contents. A directory is
     * recreated at target and each entry is copied recursively, keeping the relative layout.
     */
    static public void copyFile(File src, File target) throws IOException {
        if (!src.isDirectory()) {
            InputStream in;
            in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(target);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. Each chunk writes only len
            // bytes, so a short last read copies no stale buffer data.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
            LogUtil2.debug("LocalFileUtil", "File copied from " + src + " to " + target);
        } else {
            //create if not exist
            if (!target.exists()) {
                target.mkdirs();
            }

            //list all the directory contents
            String files[] = src.list();

            // Entries are listed by name and resolved against both src and target, so nested
            // folders map one to one.
            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(target, file);
                //recursive copy
                copyFile(srcFile, destFile);
            }

            LogUtil2.debug("LocalFileUtil", "Directory copied from " + src + "  to " + target);
        }
    }

    /**
     * Splits on the platform separator: "a/b/c.jpg" gives "c.jpg", a path without a separator is
     * returned as is, and null gives null.
     */
    static public String getFileNameFromPath(String path) {
        String result = null;

        if (path == null) {
            result = null;
        } else {
            int separatorIndex = path.lastIndexOf(File.separatorChar);
            if (separatorIndex == -1) {
                result = path;
            } else {
                result = path.substring(separatorIndex + 1);
            }
        }

        return result;
    }

    /**
     * The result keeps the dot and uses the last one: "clip.tar.gz" gives ".gz", "readme" gives
     * "", and null gives null.
     */
    static public String getFileExtension(String fileName) {
        String result = null;
        if (fileName == null) {
            result = null;
        } else {
            int extensionIndex = fileName.lastIndexOf(".");
            if (extensionIndex >= 0) {
                result = fileName.substring(extensionIndex);
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * A null or empty path counts as not existing without touching the file system.
     */
    static public boolean isFileExists(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            result = file != null && file.exists() ? true : false;

            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("LocalFileUtil", String.format("[is file exist %s  %s]", path, result));
            }
        }

        return result;
    }

    /**
     * The splash ad files are shared by all users, so these paths have no user id segment.
     */
    static public String getAdsSplashBeanPath() {
        return String.format("%s/tmp/%s/data/%s.dat", getInternalStoragePath(), "ads_splash", "ads_splash_bean");
    }

    static public String getAdsSplashImageTempPath(String fileName) {
        return String.format("%s/tmp/%s/image/temp/%s", getInternalStoragePath(), "ads_splash", fileName);
    }

    static public String getAdsSplashImagePublishPath(String fileName) {
        return String.format("%s/tmp/%s/image/publish/%s", getInternalStoragePath(), "ads_splash", fileName);
    }

    static public String getProgramListPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "program_list", "all_calss");
    }

    static public String getRelationFriendPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "contact", "relation_friend");
    }

    static public String getRecommendFriendPath(long userId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "contact", "recommend_friend");
    }

    /**
     * Recomputes the "runagain" root itself instead of using rootDir, so it works before
     * getInstance. The result is "<root>/camera", created if it is missing.
     */
    static public File getCameraDir(Context context) {
        File appDir;
        if (isExternalStorageMounted()) {
            // Returns the absolute path to the directory on the primary external storage device where your
            // application can place persistent files it owns. These files are internal to the application,
            //and not typically visible to the user as media
            appDir = new File(context.getExternalFilesDir(null), "runagain");
        } else {
            appDir = new File(context.getFilesDir(), "runagain");
        }
        if (!appDir.exists()) appDir.mkdir();

        File cameraDir = new File(appDir, "camera");
        if (!cameraDir.exists()) {
            cameraDir.mkdir();
        }

        return cameraDir;
    }

    /**
     * With trainingProgramKey this gives
     * "<filesDir>/tmp/<userId>/training_program/<trainingProgramId>.dat".
     */
    static public String getTrainingProgramPath(long userId, String trainingProgramId) {
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, trainingProgramKey, trainingProgramId);
    }

    static public String getWeightsRecordPath(long userId) {

        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, "weights", "records");
    }

    /**
     * 缓存直播间的内容
     */
    static public String getLivingContentPath(long userId, String fileName) {
        // The folder is "livingContent", taken from livingContentKey, and the caller picks the
        // file name.
        return String.format(Locale.getDefault(), "%s/tmp/%d/%s/%s.dat", getInternalStoragePath(), userId, livingContentKey, fileName);
    }
    /**
     * Uses "temp" rather than "tmp" and ends with a slash, so callers can append a file name
     * directly.
     */
    static public String getLiveResourcePath() {
        return String.format("%s/temp/live_resource/", getInternalStoragePath());
    }
}
