/*
 * Uploads local files to the account's file-upload URL and reports the server's reply through an
 * Android Handler. Each public entry point builds the request URL on the calling thread, with the
 * user id and the upload type as query parameters. It then starts a worker thread that wraps each
 * file as a FormFile and passes it to HttpUtil.upload. Image uploads first try
 * BitmapUtil.compressFileForUpload and fall back to the raw file when that returns null. The
 * result string, or null on failure, arrives as Message.obj on the given Handler.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileUploadUtil {

    /**
     * These strings are sent as the type query parameter. Only imageType is compared in code,
     * where it turns on compression and the "filename" part name.
     */
    public static String imageType = "image";
    public static String audioType = "audio";
    public static String datumType = "datum";

    /**
     * Uploads one file asynchronously and posts a Message whose what is code, so one Handler can
     * tell several uploads apart. The synchronized lock is held only while the URL is built and
     * the thread is started, so uploads themselves can run concurrently.
     */
    synchronized public static void uploadFile(final Context context, final String type, final String path, final Map<String, String> params, final int code, final Handler callbackHandler)

    {

        // A one-element array lets the anonymous Runnable assign the part it builds, because
        // captured locals must be final.
        final FormFile[] uploadFile = new FormFile[1];

        // The user id is MyApplication.getEncryptedUserId2() when it is non-empty, otherwise
        // getSyncedAtUnused(). For type "image" the URL ends in "?userid=<id>&type=image".
        final String PATH = MyApplication.getLoginInfo().getFileUploadURL() + "?userid=" + (TextUtils.isEmpty(MyApplication.getEncryptedUserId2()) ? MyApplication.getSyncedAtUnused() : MyApplication.getEncryptedUserId2()) + "&type=" + type;
        LogUtil2.debug("FileUploadUtil", "[path] = " + path + "[api] = " + PATH);

        // For a null or empty path no thread starts and the Handler receives no message.
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);

            // For a missing file a toast is shown on the calling thread, which therefore must be
            // able to show UI, and no callback message is sent.
            if (!file.exists()) {
                DialogUtil.showToast(context, R.string.toast_file_not_exist);
            } else {
                // Compression, file reading and the network call all run on this new thread, off
                // the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 上传文件
                        if (imageType.equals(type)) {
                            // A non-null stream means compressed data is uploaded under the
                            // original file name. A null stream means the unmodified file is read
                            // instead.
                            InputStream is = BitmapUtil.compressFileForUpload(file);

                            if (is != null) {
                                uploadFile[0] = new FormFile(file.getName(), is, "filename",
                                        "application/octet-stream");
                            } else {
                                try {
                                    uploadFile[0] = new FormFile(file.getName(), new FileInputStream(file), "filename",
                                            "application/octet-stream");
                                } catch (FileNotFoundException e) {
                                    // callback
                                    Message msg = callbackHandler.obtainMessage(code,
                                            null);
                                    callbackHandler.sendMessage(msg);
                                }
                            }
                        } else {
                            try {
                                // Non-image files go up under the multipart part name "Filedata",
                                // while images use "filename".
                                uploadFile[0] = new FormFile(file.getName(), new FileInputStream(file), "Filedata",
                                        "application/octet-stream");
                            } catch (FileNotFoundException e) {
                                // callback
                                Message msg = callbackHandler.obtainMessage(code,
                                        null);
                                callbackHandler.sendMessage(msg);
                            }
                        }

                        try {
                            LogUtil2.debug("FileUploadUtil", "上传图片");
                            // HttpUtil.upload returns the server's response body as a string, and
                            // any exception it throws is caught below.
                            String result = HttpUtil.upload(PATH, params, uploadFile[0]);

                            if (LogUtil2.isInfoEnabled()) {
                                LogUtil2.debug("FileUploadUtil", "upload file result:" + result);
                            }
                            // callback
                            Message msg = callbackHandler.obtainMessage(code,
                                    result);
                            // The Handler processes this message on its own Looper thread, so
                            // receivers can touch UI there when it is the main Handler.
                            callbackHandler.sendMessage(msg);
                        } catch (Exception e) {
                            // callback
                            Message msg = callbackHandler.obtainMessage(code,
                                    null);
                            // On failure obj is null, so receivers tell success from failure by
                            // checking Message.obj for null.
                            callbackHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        } else {
            uploadFile[0] = null;
        }
    }

    /**
     * Convenience form that tags the callback message with what = 0.
     */
    public static void uploadFile(Context context, String type, String path, Map<String, String> params, Handler callback) {
        uploadFile(context, type, path, params, 0, callback);
    }


    /**
     * Sends every existing file in paths in one multipart request and posts one Message with what
     * = 0. As with uploadFile, the lock covers only the setup done on the calling thread.
     */
    synchronized public static void uploadMultipleFiles(final String type, final List<String> paths,
                                                        final Map<String, String> params, final Handler callbackHandler) {

        LogUtil2.debug("FileUploadUtil", "postWithMultiFile() called with: type = [" + type + "], paths = [" + paths + "], params = [" + params + "], callbackHandler = [" + callbackHandler + "]");
        final String PATH = MyApplication.getLoginInfo().getFileUploadURL() + "?userid=" + (TextUtils.isEmpty(MyApplication.getEncryptedUserId2()) ? MyApplication.getSyncedAtUnused() : MyApplication.getEncryptedUserId2()) + "&type=" + type;

        // This list is filled and read only on the worker thread.
        final List<FormFile> files = new ArrayList<FormFile>();
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {


                FormFile tempFile;
                int index = 0;
                // Paths whose file does not exist are skipped without any notice, so the request
                // may carry fewer parts than paths were given.
                for (String path : paths) {

                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }

                    // 批量文件上传
                    tempFile = null;
                    if (imageType.equals(type)) {
                        LogUtil2.debug("FileUploadUtil", "压缩图片");
                        InputStream is = BitmapUtil.compressFileForUpload(file);

                        if (is != null) {
                            // Compressed images share the part name "filename" and do not advance
                            // index. Raw files get "pic" plus a running index. For example, two
                            // images that cannot be compressed become "pic0" and "pic1".
                            tempFile = is != null ? new FormFile(file.getName(), is, "filename",
                                    "application/octet-stream") : null;
                        } else {
                            try {
                                tempFile = new FormFile(file.getName(), new FileInputStream(file), "pic" + (index++),
                                        "application/octet-stream");
                            } catch (FileNotFoundException e) {
                                LogUtil2.error("FileUploadUtil", "file not found");
                            }
                        }
                    } else {
                        try {
                            tempFile = new FormFile(file.getName(), new FileInputStream(file), "pic" + (index++),
                                    "application/octet-stream");
                        } catch (FileNotFoundException e) {
                            LogUtil2.error("FileUploadUtil", "file not found");
                        }

                    }
                    // Parts are appended in the order of paths, minus the skipped ones.
                    files.add(tempFile);
                }

                if (LogUtil2.isInfoEnabled()) {
                    LogUtil2.warn("FileUploadUtil", "url=" + PATH);
                }

                String result;
                try {
                    // All collected parts go in a single request, so one Handler message covers
                    // the whole batch.
                    result = HttpUtil.upload(PATH, params, files);

                    LogUtil2.debug("FileUploadUtil", "postWithMultiFile: result = " + result);

                    Message msg = callbackHandler.obtainMessage(0, result);
                    callbackHandler.sendMessage(msg);
                } catch (Exception e) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error("FileUploadUtil", e.getMessage());
                    }

                    Message msg = callbackHandler.obtainMessage(0,
                            null);
                    callbackHandler.sendMessage(msg);
                }
            }
        });

        // The worker thread is given the highest Java thread priority before it starts.
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();

    }

    /**
     * Uploads the paths as images, with no extra form parameters.
     */
    public static void uploadMultipleFiles(List<String> filePath, Handler callback) {
        uploadMultipleFiles(imageType, filePath, null, callback);
    }


}
