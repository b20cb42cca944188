/*
 * Server stand-in (not part of the app): the HTTPS side. The app's https URLs (the pay order service)
 * stay as written; the JVM sends them through -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=getPort(),
 * that is a CONNECT to this port. The tunnel answers 200, ends TLS with a certificate of its own made
 * at start (keytool, for the hosts below) and hands the plain requests to the HTTP side, so HttpSide's
 * routes answer them. The app's JVM trusts that certificate through clientSocketFactory().
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class HttpsTunnel {
    /** The hosts the app names in its https URLs. */
    private static final String HOSTS = "dns:www.appserver.example,dns:dist.appserver.example,dns:api.weixin.qq.com";
    private static final char[] PASS = "stand-in".toCharArray();

    private ServerSocket serverSocket;
    private SSLContext serverContext;
    private SSLContext clientContext;
    private int plainPort;
    private volatile boolean running;

    void start(int plainPort) throws IOException {
        this.plainPort = plainPort;
        try {
            File store = File.createTempFile("stand-in", ".p12");
            store.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS),
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS).redirectErrorStream(true).start();
            readAll(p.getInputStream());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASS);
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASS);
            serverContext = SSLContext.getInstance("TLS", "SunJSSE");
            serverContext.init(kmf.getKeyManagers(), null, null);
            Certificate cert = keys.getCertificate("stand-in");
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-in", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trusted);
            clientContext = SSLContext.getInstance("TLS", "SunJSSE");
            clientContext.init(null, tmf.getTrustManagers(), null);
            initJdkTls();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("no certificate: " + e, e);
        }
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket s = serverSocket.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(s);
                            }
                        });
                    } catch (IOException e) {
                        if (running) {
                            StandInServer.log("https accept failed: " + e);
                        }
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * The JDK's TLS builds its table of curves once per JVM, from the first provider of EC parameters.
     * A host that puts another provider first (Robolectric puts Conscrypt there) would leave that table
     * broken, so it is built here with the JDK's own providers.
     */
    private void initJdkTls() {
        java.util.List<Provider> others = new java.util.ArrayList<Provider>();
        java.util.List<Integer> places = new java.util.ArrayList<Integer>();
        Provider[] all = Security.getProviders();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].getClass().getName().matches("(sun|com\\.sun|jdk)\\..*")) {
                others.add(all[i]);
                places.add(i + 1);
                Security.removeProvider(all[i].getName());
            }
        }
        try {
            serverContext.createSSLEngine();
        } finally {
            for (int i = 0; i < others.size(); i++) {
                Security.insertProviderAt(others.get(i), places.get(i));
            }
        }
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /** For the app's side: a socket factory that trusts this tunnel's certificate. */
    SSLSocketFactory clientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void tunnel(Socket raw) {
        try {
            InputStream in = raw.getInputStream();
            String head = readHead(in);
            if (!head.startsWith("CONNECT ")) {
                raw.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                raw.close();
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            raw.getOutputStream().flush();
            SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(raw, null, true);
            tls.setUseClientMode(false);
            final Socket plain = new Socket(InetAddress.getByName("127.0.0.1"), plainPort);
            pipe(plain.getInputStream(), tls.getOutputStream(), tls, plain);
            pipe(tls.getInputStream(), plain.getOutputStream(), tls, plain);
        } catch (IOException e) {
            try {
                raw.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private static void pipe(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = from.read(buf)) > 0) {
                        to.write(buf, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                }
                try {
                    a.close();
                    b.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-https");
        t.setDaemon(true);
        t.start();
    }

    /** The request line and headers of the CONNECT, up to the empty line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
            if (out.size() >= 4 && out.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return out.toString("ISO-8859-1");
    }

    private static void readAll(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        while (in.read(buf) > 0) {
            // keytool's output is not needed
        }
    }
}
