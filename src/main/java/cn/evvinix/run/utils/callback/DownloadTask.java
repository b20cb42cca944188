package cn.evvinix.run.utils.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one URL to a file on a background thread (to destPath + ".tmp", renamed when
 * complete) and reports to its AuthListener on the main thread.
 */
public class DownloadTask {
    private static final String TAG = "DownloadTask";
    public static final int ERROR_IO = 1;
    public static final int ERROR_HTTP = 2;

    private final URL url;
    private final File dest;
    private final AuthListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long totalSize = -1;
    private volatile long downloadedSize;

    public DownloadTask(Context context, String url, String destPath, AuthListener listener) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("null url");
        }
        this.url = new URL(url);
        this.dest = new File(destPath);
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG).start();
    }

    public int getProgress() {
        return totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    private void download() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code >= 400) {
                LogUtil2.error(TAG, "HTTP " + code + " for " + url);
                fail(ERROR_HTTP);
                return;
            }
            totalSize = conn.getContentLength();
            File dir = dest.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                int lastProgress = -1;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    downloadedSize += n;
                    int progress = getProgress();
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(DownloadTask.this);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (totalSize <= 0) {
                totalSize = downloadedSize;
            }
            if (dest.exists()) {
                dest.delete();
            }
            if (!tmp.renameTo(dest)) {
                throw new IOException("cannot move " + tmp + " to " + dest);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdate(DownloadTask.this);
                }
            });
        } catch (IOException e) {
            LogUtil2.error(TAG, "download " + url, e);
            tmp.delete();
            fail(ERROR_IO);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void fail(final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code);
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
