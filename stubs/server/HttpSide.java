/*
 * Server stand-in (not part of the app): the HTTP side of the stand-in server, on 127.0.0.1. The app
 * keeps its URLs as written and reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port;
 * the handlers look at the path only. version.jsp names this machine as the socket server, /upload
 * stores multipart files and answers their URLs one a line, /files/ serves what was stored and each
 * medal's placeholder pictures. version.jsp names the live-room resource package an administrator
 * published last (none before). The campus sign-in page and the enterprises' React bundles are
 * answered by Enterprise.
 * The VIP club and its pay orders (Vip) answer here too; https comes in through HttpsTunnel.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class HttpSide {

    private HttpServer http;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Set<String> devicesSeen = new HashSet<String>();
    private int lastFile;
    private volatile String resPatchUrl = "";
    /** The test servers version.jsp lists beside this machine (none unless listed). */
    volatile String testServers = "";
    Enterprise enterprise;
    private final Vip vip = new Vip();

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (RuntimeException e) {
                    StandInServer.log("http " + ex.getRequestURI() + " failed: " + e);
                    send(ex, 500, "text/plain", new byte[0]);
                }
            }
        });
        http.start();
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (enterprise != null && enterprise.http(ex, path)) {
            return;
        }
        if (path.endsWith("/version.jsp")) {
            version(ex);
        } else if (path.endsWith("/upload") && "POST".equals(ex.getRequestMethod())) {
            upload(ex);
        } else if (Vip.handles(path)) {
            vip.handle(ex);
        } else if (path.startsWith("/sns/")) {
            send(ex, 200, "application/json; charset=utf-8", Weixin.answer(path, query(ex.getRequestURI().getRawQuery())));
        } else if (path.startsWith("/files/")) {
            byte[] data;
            synchronized (files) {
                data = files.get(path.substring("/files/".length()));
            }
            if (data == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (ex.getRequestHeaders().getFirst("If-Modified-Since") != null) {
                send(ex, 304, "application/octet-stream", null);
            } else {
                send(ex, 200, "application/octet-stream", data);
            }
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<String, String>();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                try {
                    m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    m.put(kv.substring(0, i), kv.substring(i + 1));
                }
            }
        }
        return m;
    }

    /** The server list names this machine; the version is the app's own, so no update is offered. */
    private void version(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String device = q.get("deviceID");
        boolean firstVisit;
        synchronized (devicesSeen) {
            firstVisit = devicesSeen.add(device == null ? "" : device);
        }
        String version = q.get("version") == null ? "" : q.get("version");
        String json = "{\"version\":" + quote(version) + ",\"updateURL\":\"\",\"features\":\"\",\"forceUpdate\":\"0\""
                + ",\"resPatchURL\":" + quote(resPatchUrl) + ",\"distServers\":[\"127.0.0.1\"],\"testServers\":[" + testServers + "]"
                + ",\"ads\":false,\"guide\":" + firstVisit + "}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Multipart form: every part with a file name is stored; the answer is their URLs, one a line. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").trim();
        byte[] body = readAll(ex.getRequestBody());
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        StringBuilder urls = new StringBuilder();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, "UTF-8");
                int f = head.indexOf("filename=\"");
                if (f >= 0) {
                    String name = head.substring(f + 10, head.indexOf('"', f + 10));
                    int end = next - 2;
                    byte[] data = new byte[Math.max(0, end - (headEnd + 4))];
                    System.arraycopy(body, headEnd + 4, data, 0, data.length);
                    urls.append(urls.length() == 0 ? "" : "\n").append(put(name, data));
                }
            }
            pos = next;
        }
        send(ex, 200, "text/plain; charset=utf-8", urls.toString().getBytes("UTF-8"));
    }

    /** Stores a file under a fresh key; answers its URL. */
    String put(String name, byte[] data) {
        synchronized (files) {
            String key = (++lastFile) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(key, data);
            return base() + "/files/" + key;
        }
    }

    /** A medal's placeholder picture, made once and served under /files/medal/: a disc in the medal's own colour when bright, gray when not. */
    String medalImage(long medalId, boolean bright, boolean big) {
        String key = "medal/" + medalId + (bright ? "_bright" : "_gray") + (big ? "_big" : "_small") + ".png";
        synchronized (files) {
            if (!files.containsKey(key)) {
                int size = big ? 240 : 96;
                BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(bright ? Color.HSBtoRGB(medalId * 0.17f % 1f, 0.8f, 0.95f) : 0xFFB0B0B0));
                g.fillOval(0, 0, size, size);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(img, "png", png);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                files.put(key, png.toByteArray());
            }
        }
        return base() + "/files/" + key;
    }

    /** Serves a resource package under its own name (the app tells a patch by its first letter); null withdraws it. */
    void publishResPatch(String name, byte[] zip) {
        synchronized (files) {
            if (zip != null) {
                files.put("res/" + name, zip);
            }
            resPatchUrl = zip == null ? "" : base() + "/files/res/" + name;
        }
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (a[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }
}
