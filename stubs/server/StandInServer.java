/*
 * Server stand-in (not part of the app): a small in-memory replacement for the app's own server, so
 * its jobs can run on this machine. It listens on 127.0.0.1: a TCP socket speaking the app's frame
 * (int32 type with the compression bit, int32 body length, fields, msgId, timestamp), parsed and
 * written with the app's own message classes (MessageFactory.parse, Message2.serialize), and a small
 * HTTP side (HttpSide: version.jsp, file upload, the files stored) that the app reaches through the
 * JVM's proxy settings. Every answer is computed from what the app sent before; the state lives in
 * memory. Handlers by area: Accounts, Runs, Social, Moments, Live, Training, Enterprise, Watch.
 *
 * Pointing the app at it: preference KEY_SOCKET_IP_DIST = "127.0.0.1" (net/ConnectionConfig; the app
 * dials port 26001), and -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=getHttpPort() for HTTP;
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=getHttpsProxyPort() and a client trusting httpsTrust()
 * for HTTPS (HttpsTunnel).
 * Run on its own: java server.StandInServer [socketPort [httpPort]] (26001 and 26080 by default).
 */
package server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.evvinix.run.message.AdvertisingInfoBean;
import cn.evvinix.run.message.KickedOutNotifyMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.MessageFactory;
import cn.evvinix.run.message.WatchLoginTokenRequest;

public class StandInServer {

    /** One request type's handler; it answers through {@link Conn#reply}. */
    interface Handler {
        void handle(Conn c, Message2 request) throws Exception;
    }

    final Store store = new Store();
    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final Random random = new Random();
    private ServerSocket serverSocket;
    private HttpSide http;
    final Enterprise enterprise;
    private final HttpsTunnel https = new HttpsTunnel();
    private volatile boolean running;

    public StandInServer() {
        Accounts.register(this);
        Runs.register(this);
        Social.register(this);
        Moments.register(this);
        Live.register(this);
        Training.register(this);
        Watch.register(this);
        enterprise = Enterprise.register(this);
    }

    void on(int type, Handler h) {
        handlers.put(type, h);
    }

    /** Starts both sides on 127.0.0.1; a port of 0 takes a free one. */
    public synchronized void start(int socketPort, int httpPort) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), socketPort));
            http = new HttpSide();
            http.enterprise = enterprise;
            http.start(httpPort);
            https.start(http.getPort());
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "stand-in-accept");
        t.setDaemon(true);
        t.start();
        log("socket on 127.0.0.1:" + getSocketPort() + ", http on 127.0.0.1:" + getHttpPort());
    }

    public int getSocketPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getPort();
    }

    /** The CONNECT port for -Dhttps.proxyPort, and the socket factory that trusts its certificate. */
    public int getHttpsProxyPort() {
        return https.getPort();
    }

    public javax.net.ssl.SSLSocketFactory httpsTrust() {
        return https.clientSocketFactory();
    }

    /** Where the app uploads files (LoginResponseMessage.fileUploadURL). */
    String uploadUrl() {
        return http.base() + "/upload";
    }

    /** Where a medal's bright or gray, small or big picture is served. */
    String medalImageUrl(long medalId, boolean bright, boolean big) {
        return http.medalImage(medalId, bright, big);
    }

    String httpBase() {
        return http.base();
    }

    /**
     * Adds a member to an enterprise's directory, as the enterprise's admin would (typeName 校园 for a
     * campus). Phone, email, idNo and passport may each be null; the member's first sign-in with
     * password must change it.
     */
    public void addEnterpriseMember(String enterprise, String typeName, String name, String sex, String department,
                                    String position, String phone, String email, String idNo, String passport,
                                    String password) {
        this.enterprise.add(enterprise, typeName, name, sex, department, position, phone, email, idNo, passport, password);
    }

    /**
     * Sets the enterprise's login entrance, as its admin would enter the campus area: the login screen
     * of a device within radius metres of (latitude, longitude) shows it. entrance is "qinghua" (the
     * app's campus button, opening the sign-in page where a member signs in with mail address and
     * password) or "organization:NAME", whose button shows picture (served over HTTP; may be null).
     */
    public void setEnterpriseEntrance(String enterprise, String entrance, double latitude, double longitude,
                                      double radius, byte[] picture) {
        String picUrl = picture == null ? null : http.put("entrance.png", picture);
        this.enterprise.entrance(enterprise, entrance, latitude, longitude, radius, picUrl);
    }

    /** Sends a notice to the enterprise's authenticated members, as its admin would; each sees it until confirming it. */
    public void sendEnterpriseNotice(String enterprise, String title, String msg) {
        this.enterprise.notice(enterprise, title, msg);
    }

    /**
     * Books a splash ad, as the administrator enters an advertiser's booking: the picture is served
     * over HTTP; the ad shows stayTime seconds, weighted by frequency, between onlineTime and
     * offlineTime (ms); a tap opens jumpUrl (open 0: in the app's web page, else the browser).
     */
    public long bookSplashAd(String pictureName, byte[] picture, String jumpUrl, int open, int stayTime,
                             int frequency, long onlineTime, long offlineTime) {
        String url = http.put(pictureName, picture);
        synchronized (store) {
            long id = store.nextId();
            store.splashAds.add(new AdvertisingInfoBean(id, stayTime, frequency, 1, open, store.nextTs(),
                    onlineTime, offlineTime, url, jumpUrl));
            return id;
        }
    }

    /**
     * Publishes a live-room resource package, as the administrator would: version.jsp names its URL
     * from now on. zip holds version.json ({"version":x}) and the data files at its top or under one
     * folder "package/" or "patch/"; a fileName starting with 'p' is a patch over the app's current
     * resources. A null zip withdraws it.
     */
    public void publishResourcePatch(String fileName, byte[] zip) {
        http.publishResPatch(fileName, zip);
    }

    /**
     * Lists a test server in version.jsp, as the administrator would (null lists none): the launcher
     * then lets the user choose between it and the live server.
     */
    public void listTestServer(String host) {
        http.testServers = host == null ? "" : "\"" + host + "\"";
    }

    /** The feedback received last, as the staff would read it: {userId, content, contact, picture URLs}; or null. */
    public String[] lastFeedback() {
        synchronized (store) {
            return store.feedback.isEmpty() ? null : store.feedback.get(store.feedback.size() - 1);
        }
    }

    /** The last SMS code sent to this phone number (or enterprise code to this mail address), or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    /**
     * Plays the watch asking for its login token over a connection of its own (WatchLoginTokenRequest);
     * returns the token, which is the text of the QR code the watch shows.
     */
    public String watchLoginCode() throws IOException {
        Socket watch = new Socket("127.0.0.1", getSocketPort());
        try {
            watch.setSoTimeout(5000);
            watch.getOutputStream().write(new WatchLoginTokenRequest().serialize());
            DataInputStream in = new DataInputStream(watch.getInputStream());
            int type = in.readInt();
            int length = in.readInt();
            java.nio.ByteBuffer frame = java.nio.ByteBuffer.allocate(8 + length).putInt(type).putInt(length);
            in.readFully(frame.array(), 8, length);
            return Wire.getString(MessageFactory.parse(frame.array(), 0, frame.capacity()), "token");
        } finally {
            watch.close();
        }
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Conn c : conns) {
            c.close();
        }
        conns.clear();
        if (http != null) {
            http.stop();
            https.stop();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer s = new StandInServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 26001, args.length > 1 ? Integer.parseInt(args[1]) : 26080);
        // serves until the process is stopped
        new java.util.concurrent.CountDownLatch(1).await();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                s.setTcpNoDelay(true);
                final Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c, "stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    long newMsgId() {
        return System.currentTimeMillis() * 10000 + random.nextInt(10000);
    }

    /** Sends a message nobody asked for to every connection of this account. */
    void push(long userId, Message2 m) {
        Wire.set(m, "msgId", newMsgId(), "timestamp", 0L);
        for (Conn c : conns) {
            if (c.userId == userId && userId != 0) {
                c.send(m);
            }
        }
    }

    /** A login from another device ends the account's sessions elsewhere. */
    void kickOthers(Conn c) {
        for (Conn o : conns) {
            if (o != c && o.userId == c.userId && o.deviceId != null && !o.deviceId.equals(c.deviceId)) {
                Message2 m = new KickedOutNotifyMessage();
                Wire.set(m, "msgId", newMsgId());
                o.send(m);
                o.userId = 0;
            }
        }
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    /** One client connection; userId is set by a login. */
    class Conn implements Runnable {
        final Socket socket;
        private final OutputStream out;
        volatile long userId;
        volatile String deviceId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (running) {
                    int type = in.readInt();
                    int length = in.readInt();
                    byte[] frame = new byte[8 + length];
                    in.readFully(frame, 8, length);
                    frame[0] = (byte) (type >>> 24);
                    frame[1] = (byte) (type >>> 16);
                    frame[2] = (byte) (type >>> 8);
                    frame[3] = (byte) type;
                    frame[4] = (byte) (length >>> 24);
                    frame[5] = (byte) (length >>> 16);
                    frame[6] = (byte) (length >>> 8);
                    frame[7] = (byte) length;
                    handle(frame);
                }
            } catch (EOFException e) {
                // client closed
            } catch (IOException e) {
                if (running) {
                    log("connection ended: " + e);
                }
            } finally {
                close();
                conns.remove(this);
            }
        }

        private void handle(byte[] frame) {
            Message2 m;
            try {
                m = MessageFactory.parse(frame, 0, frame.length);
            } catch (RuntimeException e) {
                log("cannot parse frame: " + e);
                return;
            }
            Handler h = handlers.get(m.getType());
            if (h == null) {
                log("no handler for " + m.getClass().getSimpleName());
                return;
            }
            try {
                synchronized (store) {
                    h.handle(this, m);
                }
            } catch (Exception e) {
                log("handler of " + m.getClass().getSimpleName() + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }

        /** Answers a request: the reply's trailing timestamp carries the request's msgId. */
        void reply(Message2 request, Message2 response) {
            Wire.set(response, "msgId", newMsgId(), "timestamp", request.getId());
            send(response);
        }

        synchronized void send(Message2 m) {
            try {
                out.write(m.serialize());
                out.flush();
            } catch (IOException e) {
                log("send " + m.getClass().getSimpleName() + " failed: " + e);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
