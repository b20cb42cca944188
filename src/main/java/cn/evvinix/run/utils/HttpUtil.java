package cn.evvinix.run.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * HTTP multipart/form-data upload: text fields from params and one part per FormFile; returns
 * the response body.
 */
public class HttpUtil {
    private static final String BOUNDARY = "----EvvinixFormBoundary7MA4YWxk";
    private static final String CRLF = "\r\n";

    public static String upload(String url, Map<String, String> params, FormFile file) throws IOException {
        return upload(url, params, Collections.singletonList(file));
    }

    public static String upload(String url, Map<String, String> params, List<FormFile> files) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        try {
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    out.writeBytes("--" + BOUNDARY + CRLF);
                    out.writeBytes("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF + CRLF);
                    out.write(String.valueOf(e.getValue()).getBytes("UTF-8"));
                    out.writeBytes(CRLF);
                }
            }
            for (FormFile f : files) {
                if (f == null) {
                    continue;
                }
                out.writeBytes("--" + BOUNDARY + CRLF);
                out.write(("Content-Disposition: form-data; name=\"" + f.getName() + "\"; filename=\""
                        + f.getFileName() + "\"" + CRLF).getBytes("UTF-8"));
                out.writeBytes("Content-Type: " + f.getContentType() + CRLF + CRLF);
                InputStream in = f.getStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                in.close();
                out.writeBytes(CRLF);
            }
            out.writeBytes("--" + BOUNDARY + "--" + CRLF);
            out.flush();
        } finally {
            out.close();
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        return body.toString("UTF-8");
    }
}
