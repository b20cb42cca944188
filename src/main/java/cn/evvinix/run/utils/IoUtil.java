/*
 * Copies streams, reads their bytes or text, and does simple HTTP GET and form POST calls with
 * 5-second connect and read timeouts. readBytes and readString build on copy and readAll. httpGet
 * and postForm both use appendQueryParams to build the parameter text and readString to read the
 * response body. No stream passed in is closed here; that is left to the caller.
 */
package cn.evvinix.run.utils;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class IoUtil {

    public static long copy(InputStream input, OutputStream coutput) throws IOException {
        byte[] buffer = new byte[4096];
        return copyStream(input, coutput, buffer);
    }

    public static long copyStream(InputStream input, OutputStream coutput,
                                  byte[] buffer) throws IOException {
        long count = 0L;
        int n = 0;
        // Reads until end of stream, so the buffer size only sets how much is copied per step. The
        // return value is the total number of bytes written.
        while (-1 != (n = input.read(buffer))) {
            coutput.write(buffer, 0, n);
            count += n;
        }
        LogUtil2.debug("IOUtil", "copyLarge count = " + count);
        return count;
    }

    public static int copyCountInt(InputStream input, OutputStream coutput) throws IOException {
        long count = copy(input, coutput);
        // The copy is finished even when it is too large; -1 only signals that the count does not
        // fit in an int.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static byte[] readBytes(InputStream input) throws IOException {
        ChunkedByteStream bytes = new ChunkedByteStream();
        // The count is ignored, so a stream larger than int range still ends up in the array.
        copyCountInt(input, bytes);
        byte[] bs = bytes.toByteArray();
        return bs;
    }

    public static String readString(InputStream input) throws IOException {
        if (input == null) {
            throw new NullPointerException("inputted in stream null");
        }
        // No charset is given, so the platform default charset decodes the bytes.
        Reader reader = new InputStreamReader(input);
        String result = readAll(reader);
        return result;
    }

    private static int DEFAULT_BUFFER_SIZE = 25600;

    public static String readAll(Reader input) throws IOException {
        if (input == null) {
            throw new NullPointerException("inputted reader null");
        }
        StringBuilder output = new StringBuilder(DEFAULT_BUFFER_SIZE);
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            // A read that returns zero characters also ends the loop, as end of stream does.
            if (n > 0) {
                output.append(buffer, 0, n);
            } else {
                break;
            }
        }
        return output.toString();
    }

    public static Pair<Integer, String> httpGet(String url, Map<String, Object> queryParams) throws IOException {
        // Parameters are added without URL encoding.
        String u = appendQueryParams(url, queryParams);
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("IOUtil", "httpGetString() called with: full url = [" + u + "]");
        }
        URL getUrl = new URL(u);
        HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // For error statuses, HttpURLConnection's getInputStream throws IOException, so the pair
        // is returned only when the body can be read.
        int status = connection.getResponseCode();
        InputStream inputStream = connection.getInputStream();
        String result = readString(inputStream);
        return new Pair<>(status, result);
    }

    /** POSTs the params form-encoded (same "k=v&k=v" form as appendQueryParams) and returns status and body. */
    public static Pair<Integer, String> postForm(String url, Map<String, Object> params) throws IOException {
        String body = appendQueryParams("", params);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        // With a non-null map, appendQueryParams("") starts with "?", which is removed here. A
        // null map gives an empty body. The body is sent as UTF-8.
        out.write((body.startsWith("?") ? body.substring(1) : body).getBytes("UTF-8"));
        out.close();
        int status = connection.getResponseCode();
        return new Pair<>(status, readString(connection.getInputStream()));
    }

    public static String appendQueryParams(String baseUrl, Map<String, Object> queryParams) {
        String baseUrl2 = baseUrl;
        int paramsCount = 0;
        if (null != queryParams) {
            paramsCount = queryParams.size();
            // The "?" is added even for an empty map, which gives "url?".
            baseUrl2 += "?";
            int pi = 0;
            for (Map.Entry<String, Object> e : queryParams.entrySet()) {
                pi++;
                // Keys and values are joined as plain strings: no encoding is done and a null
                // value becomes "null". {a=1, b=2} gives "u?a=1&b=2" in the map's own iteration
                // order.
                baseUrl2 += e.getKey() + "=" + e.getValue();
                // pi counts the entries so that "&" goes between them but not after the last one.
                if (pi < paramsCount) {
                    baseUrl2 += "&";
                }
            }
        }
        return baseUrl2;
    }
}
