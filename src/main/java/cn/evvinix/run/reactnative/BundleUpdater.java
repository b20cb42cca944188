/*
 * Downloads a React Native JS bundle on a background thread and stores it as index.android.bundle
 * in the app's private bundle directory. checkUpdate2 starts a BundleDownloadTask. The task's
 * worker thread calls downloadBundle, and its main-thread completion passes a non-empty path to
 * the callback. downloadBundle appends .android to the URL and sends a conditional GET using the
 * date saved in shared preferences for that URL. On a 200 reply it writes a temp file, copies it
 * over the bundle and saves the response Date header, while any other status returns the bundle
 * already stored, if there is one.
 */
package cn.evvinix.run.reactnative;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class BundleUpdater {
    /**
     * Set by downloadBundle to the URL with the .android suffix before the connection opens, so it
     * holds the last URL tried even when the request fails; it is null until a download has run.
     */
    private static String bundleUrl;
    public interface BundleUpdateCallback {
        void onBundleReady(String bundlePath);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the callback
     * runs on the main thread.
     */
    private static class BundleDownloadTask extends AsyncTask<Void, Void, String> {
        private String url;
        private final Context context;
        private final BundleUpdateCallback callback;

        BundleDownloadTask(Context context, String url, BundleUpdateCallback callback) {
            this.context = context;
            this.callback = callback;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            deliverResult(s);
        }

        @Override
        protected String doInBackground(Void... params) {
            return download(params);
        }

        protected String download(Void... params) {
            return downloadBundle(context, url);
        }

        /**
         * A null or empty path, from a failed download or from having no stored bundle, is dropped
         * without calling back, so callers get no notice in that case.
         */
        protected void deliverResult(String bundlePath) {
            super.onPostExecute(bundlePath);
            if (!TextUtils.isEmpty(bundlePath) && callback != null) {
                callback.onBundleReady(bundlePath);
            }
        }
    }

    public static boolean isUpdateEnabled() {
        return false;
    }
    
    public static String getBundleUrl() {
        return bundleUrl;
    }

    /**
     * A null or empty url is only logged; nothing is downloaded and the callback is never invoked.
     */
    public static void checkUpdate2(Context context, String url, BundleUpdateCallback callback) {
        LogUtil2.debug(LOG_TAG, "check: url = " + url);
        if (TextUtils.isEmpty(url)) {
            LogUtil2.debug(LOG_TAG, "url is empty");
        } else {
            new BundleDownloadTask(context, url, callback).execute();
        }
    }

    private static String downloadBundle(Context context, String url) {
        String bundlePath = null;
        // For example, a url ending in /main becomes /main.android, and this suffixed form is also
        // the key used to read and save the date, so both sides match.
        url += ".android";
        LogUtil2.debug(LOG_TAG, "checkUpdate() called with: context = [" + context + "], downloadUrl = ["
                + url + "]");
        HttpURLConnection connection = null;
        FileOutputStream fileOutputStream = null;
        InputStream input = null;
        try {
            bundleUrl = url;
            URL url2 = new URL(url);
            connection = (HttpURLConnection) url2.openConnection();
            // With no bundle on disk the header is sent empty, so the full file is requested;
            // otherwise the date stored for this URL is sent, or empty if none was saved.
            connection.setRequestProperty("If-Modified-Since", TextUtils.isEmpty(getJSBundleFilePath2(context))
                    ? "" : getLastModifyDate2(context, url));
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.d(LOG_TAG, "checkUpdate: response code = " + responseCode);
            // Only a 200 reply replaces the bundle; a 304 or any other code falls through to reuse
            // what is already stored.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The server's Date header is what gets saved and sent back as If-Modified-Since
                // next time.
                String lastModify = connection.getHeaderField("Date");
                LogUtil2.debug(LOG_TAG, "checkUpdate: date = " + lastModify);
                input = connection.getInputStream();

                File bundleDir = getBundleDir(context);
                if (!bundleDir.exists()) {
                    bundleDir.mkdirs();
                }
                // Writing to a temp file first means a download cut short by an exception leaves
                // the existing bundle file untouched.
                File tempFile = new File(bundleDir, "index.android.bundle.tmp");
                fileOutputStream = new FileOutputStream(tempFile);
                BufferedOutputStream writeStream = new BufferedOutputStream(fileOutputStream);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                String line;
                int lineCount = 0;
                BufferedReader originReader = new BufferedReader(new InputStreamReader(input));
                while ((line = originReader.readLine()) != null) {
                    lineCount ++;
                    LogUtil2.debug(LOG_TAG, "checkUpdate: download line count:" + lineCount);
                    writer.write(line);
                    // readLine() strips the line break, so put it back
                    writer.newLine();
                }
                writer.flush();
                originReader.close();
                writer.close();
                LogUtil2.debug(LOG_TAG, "checkUpdate: download finished");

                // The finished temp file is copied over the bundle file, and the date is saved
                // only after the copy, so a failed copy does not record this download as current.
                File bundleFile = new File(bundleDir, "index.android.bundle");
                LogUtil2.debug(LOG_TAG, "checkUpdate: begin copy");
                LocalFileUtil.copyFile(tempFile, bundleFile);
                LogUtil2.debug(LOG_TAG, "checkUpdate: finish copy");
                setLastModifyDate2(context, url, lastModify);
                bundlePath = bundleFile.getAbsolutePath();
                tempFile.delete();
            } else {
                LogUtil2.debug(LOG_TAG, "checkUpdate: no update");
                // This may be null when nothing has been downloaded before.
                bundlePath = getJSBundleFilePath2(context);
            }
        }  catch (Exception e) {
            LogUtil2.error(LOG_TAG, "checkUpdate: ", e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {}
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bundlePath;
    }

    private static final String LOG_TAG = "BundleUpdater";

    private static File getBundleDir(Context context) {
        File bundleDir = context.getDir("bundle", Context.MODE_PRIVATE);
        Log.d(LOG_TAG, "getJsCodeDir() returned: " + bundleDir.getAbsolutePath());
        return bundleDir;
    }

    public static boolean hasJSBundle(Context context) {
        String bundleFilePath = getJSBundleFilePath2(context);
        return !TextUtils.isEmpty(bundleFilePath) && LocalFileUtil.isFileExists(bundleFilePath);
    }

    /**
     * Returns the absolute path only when the bundle file exists and null otherwise; errors are
     * logged and also give null.
     */
    public static String getJSBundleFilePath2(Context context) {
        String path = null;
        try {
            File bundleDir = getBundleDir(context);
            File bundleFile = new File(bundleDir, "index.android.bundle");
            if (bundleFile.exists()) {
                path = bundleFile.getAbsolutePath();
            }
        } catch (Exception e) {
            LogUtil2.error(LOG_TAG, "getJSBundleFilePath: ", e);
        }
        LogUtil2.debug(LOG_TAG, "getJSBundleFilePath() returned: " + path);
        return path;
    }

    private static String getLastModifyDate2(Context context, String url) {
        // Keys are the full suffixed URL followed by bundle_last_modify_date, with an empty string
        // when nothing has been stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("BUNDLE_UPDATER", Context.MODE_PRIVATE);
        String lastModifyDate = sharedPreferences.getString(url + "bundle_last_modify_date", "");
        LogUtil2.debug(LOG_TAG, "getLastModifyDate() returned: " + lastModifyDate);
        return lastModifyDate;
    }

    private static void setLastModifyDate2(Context context, String url, String date) {
        LogUtil2.debug(LOG_TAG, "setLastModifyDate() called with: context = [" + context + "], url = ["
                + url + "], date = [" + date + "]");
        SharedPreferences sharedPreferences = context.getSharedPreferences("BUNDLE_UPDATER", Context.MODE_PRIVATE);
        // Clearing before writing leaves the store holding only this URL's date, so dates saved
        // for other URLs are removed.
        sharedPreferences.edit().clear().apply();
        sharedPreferences.edit().putString(url + "bundle_last_modify_date", date).apply();
    }
}
