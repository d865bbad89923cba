package com.belronor.android.framework.radar;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Tests only: a local proxy that answers every http and https request itself, so that code under test can use
 * its real host names. https arrives as CONNECT and ends here on a self-signed certificate made by keytool.
 */
final class LocalProxy implements Closeable {
    private static SSLContext serverTls;
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Function<String, byte[]> bodies;   // absolute URL -> body; null -> 404
    final List<String> seen = new CopyOnWriteArrayList<>();

    LocalProxy(Function<String, byte[]> bodies) throws IOException {
        this.bodies = bodies;
        Thread t = new Thread(this::serve, "local-proxy");
        t.setDaemon(true);
        t.start();
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
    }

    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    /** Makes HttpsURLConnection accept the proxy's certificate. Call it in each test: Robolectric resets the verifier. */
    static void trustAll() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {TRUST_ALL}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String[] request = readHead(in).split(" ");   // GET http://host/path HTTP/1.1 | CONNECT host:443 HTTP/1.1
                String url = request[1];
                if (request[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
                    SSLSocket tls = (SSLSocket) serverTls().getSocketFactory().createSocket(s, null, s.getPort(), false);
                    tls.setUseClientMode(false);
                    in = tls.getInputStream();
                    out = tls.getOutputStream();
                    url = "https://" + url.replaceFirst(":443$", "") + readHead(in).split(" ")[1];
                }
                seen.add(url);
                byte[] body = bodies.apply(url);
                out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: "
                        + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
                if (body != null) out.write(body);
                out.flush();
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                if (!server.isClosed()) seen.add("error " + e);
            }
        }
    }

    /** Reads a request's head (a body is not read); returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) head.append((char) c);
        return head.substring(0, Math.max(0, head.indexOf("\r\n")));
    }

    private static synchronized SSLContext serverTls() throws IOException, GeneralSecurityException {
        if (serverTls == null) {
            File store = File.createTempFile("local-proxy", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "proxy", "-keyalg", "RSA", "-dname", "CN=local-proxy", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            try {
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "secret".toCharArray());
            } finally {
                store.delete();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "secret".toCharArray());
            serverTls = SSLContext.getInstance("TLS");
            serverTls.init(kmf.getKeyManagers(), null, null);
        }
        return serverTls;
    }

    @Override public void close() throws IOException {
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        server.close();
    }
}
