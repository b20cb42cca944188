/*
 * Offers an in-app update when the version name stored by setUpdateInfo2 is newer than the
 * built-in "3.0.6". Accepting the dialog downloads the package to the public Downloads folder
 * behind a progress dialog. The package is installed only if its package name and signing
 * certificates match the running app, and each failure shows a toast. setUpdateInfo2 must store
 * the name, log and URL first, because the check, the dialog text and the download all read those
 * preferences.
 */
package cn.evvinix.run.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import cn.evvinix.run.customviews.UpdateDialog;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;

public class UpdateUtil {

    /**
     * Does nothing unless the stored version name compares newer; the cancel listener does nothing
     * itself.
     */
    public static void checkUpdate(final Activity activity) {
        LogUtil2.debug("UpdateUtil", "checkUpdate2");
        if (isNewVersion()) {
            Dialog dialog = new UpdateDialog.Builder(activity)
                    .setTitle(PreferenceUtil.getString("update_new_version_name"))
                    .setContent(PreferenceUtil.getString("update_log"))
                    .setOkListener(new UpdateDialog.ClickCallbacks.ClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            dialog.dismiss();
                            File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            final File apkFile = new File(destDir, "runagain.apk");
                            // Removing any earlier copy makes the download start with an empty
                            // file and keeps an older package from being checked or installed in
                            // its place.
                            if (apkFile.exists()) {
                                apkFile.delete();
                            }

                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            // The two numbers are filled with the progress and the maximum, which
                            // onSuccess sets in whole megabytes.
                            progressDialog.setProgressNumberFormat("%1dM/%2dM");
                            progressDialog.setTitle("下载更新包");
                            // This is only the initial maximum; onSuccess replaces it with the
                            // real size once the dialog is showing.
                            progressDialog.setMax(11);
                            try {
                                DownloadTask downloadTask = new DownloadTask(activity, PreferenceUtil.getString("update_new_version_url"),
                                        apkFile.getAbsolutePath(), new AuthListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onError(int code) {
                                        LogUtil2.error("UpdateUtil", "下载失败 " + code);
                                        progressDialog.dismiss();
                                        Toast.makeText(activity, "下载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(DownloadTask task) {
                                        // The first call only shows the dialog. Later calls set
                                        // the maximum and progress by dividing byte counts by 1024
                                        // twice, so 15,728,640 total bytes gives 15 and 5,500,000
                                        // downloaded bytes gives 5.
                                        if (progressDialog.isShowing()) {
                                            progressDialog.setMax((int) task.getTotalSize() / 1024 / 1024);
                                            progressDialog.setProgress((int) task.getDownloadedSize() / 1024 / 1024);
                                        } else {
                                            progressDialog.show();
                                        }
                                    }

                                    @Override
                                    public void onUpdate(DownloadTask task) {
                                        // Runs when the download finishes: the progress dialog
                                        // closes first, then the file is checked before any
                                        // install.
                                        LogUtil2.debug("UpdateUtil", "finishDownload");
                                        progressDialog.dismiss();
                                        // A file that fails the package-name or signature check is
                                        // deleted and reported as a failed download, so only a
                                        // package signed like the running app reaches the
                                        // installer.
                                        if (!isSignedAsThisApp(activity, apkFile.getAbsolutePath())) {
                                            LogUtil2.error("UpdateUtil", "apk package or signature mismatch");
                                            apkFile.delete();
                                            Toast.makeText(activity, "下载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        installApk(activity, apkFile.getAbsolutePath());
                                    }
                                });
                                downloadTask.execute();
                            } catch (MalformedURLException e) {
                                LogUtil2.error("UpdateUtil", "download apk error");
                                Toast.makeText(activity, "下载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    })
                    .setCancelListener(new UpdateDialog.ClickCallbacks.ClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {

                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Stores the three values that checkUpdate reads; calling this again overwrites them.
     */
    public static void setUpdateInfo2(String versionName, String log, String url) {
        LogUtil2.debug("UpdateUtil", "setUpdateInfo() called with: " + "versionName = [" + versionName + "], updateLog = [" + log + "], updateUrl = [" + url + "]");
        PreferenceUtil.putString("update_new_version_name", versionName);
        PreferenceUtil.putString("update_log", log);
        PreferenceUtil.putString("update_new_version_url", url);
    }

    /**
     * The hard-coded "3.0.6" is the version this build compares against.
     */
    private static boolean isNewVersion() {
        return isNewVersion(PreferenceUtil.getString("update_new_version_name"), "3.0.6");
    }

    private static boolean isNewVersion(String version1, String version2) {
        LogUtil2.debug("UpdateUtil", "compareByVersionName() called with: " + "version1 = [" + version1 + "], version2 = [" + version2 + "]");
        try {
            String[] vals1 = version1.split("\\.");
            String[] vals2 = version2.split("\\.");
            int n1 = Integer.parseInt(vals1[0]);
            int n2 = Integer.parseInt(vals2[0]);
            if (n1 > n2) {
                return true;
            } else if (n1 < n2) {
                return false;
            } else {
                n1 = Integer.parseInt(vals1[1]);
                n2 = Integer.parseInt(vals2[1]);
                if (n1 > n2) {
                    return true;
                } else if (n1 < n2) {
                    return false;
                } else {
                    n1 = Integer.parseInt(vals1[2]);
                    n2 = Integer.parseInt(vals2[2]);

                    if (n1 > n2) {
                        return true;
                    } else if (n1 < n2) {
                        return false;
                    } else {
                        if (vals1.length > vals2.length) {
                            return true;
                        } else if (vals1.length < vals2.length) {
                            return false;
                        } else {
                            return Integer.parseInt(vals1[vals1.length - 1]) > Integer.parseInt(vals2[vals2.length - 1]);
                        }
                    }
                }
            }

        } catch (NumberFormatException nfe) {
            // whoops - there was some non-numeric data in there
            nfe.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the downloaded archive's package info with signatures and requires the same package
     * name as this app. It then compares the full signature arrays with the installed app's,
     * element by element and in order. Any missing info gives false.
     */
    private static boolean isSignedAsThisApp(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands the file to the system installer through a VIEW intent with a file URI and the
     * package-archive MIME type; FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that
     * is not an Activity.
     */
    private static void installApk(Context context, String apkPath) {
        LogUtil2.debug("UpdateUtil", "installApk");
        Intent intent = new Intent();

        //执行动作

        intent.setAction(Intent.ACTION_VIEW);

        //执行的数据类型

        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
