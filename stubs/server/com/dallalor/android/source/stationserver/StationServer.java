package com.dallalor.android.source.stationserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the station's servers (setup, feeds, weather, push inbox, recommendations, images, live-video API,
 * radar status): one HTTP server on 127.0.0.1 whose answers {@link StationContent} computes from stubs/data.
 * It answers direct requests ({@code http://127.0.0.1:<port>/...}) and, as the JVM's http and https proxy, requests
 * for any host, by path. https arrives as CONNECT and ends here on a certificate made by keytool at start.
 */
public final class StationServer implements Closeable {
    private static SSLContext serverTls;

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final StationContent content;
    /** "METHOD path?query status" of every request answered, in order. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    /** The body of every POST answered, in order. */
    public final List<String> posted = new CopyOnWriteArrayList<>();

    private StationServer(Path data) throws IOException {
        content = new StationContent(data, baseUrl());
    }

    /** Starts a server on a free port with the content in stubs/data (relative to the working directory). */
    public static StationServer start() throws IOException {
        return start(Paths.get("stubs", "data"));
    }

    public static StationServer start(Path data) throws IOException {
        try {
            serverTls();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        StationServer s = new StationServer(data);
        Thread t = new Thread(s::acceptAll, "station-server");
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** "http://127.0.0.1:<port>", no trailing "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Makes this server the JVM's http and https proxy, so that requests to the hosts the code names reach it. */
    public void useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
    }

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    /** Makes HttpsURLConnection accept this server's certificate. Robolectric resets the verifier for every test. */
    public static void trustAll() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {TRUST_ALL}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    @Override
    public void close() throws IOException {
        String port = String.valueOf(server.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            if (port.equals(System.getProperty(scheme + ".proxyPort"))) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
        server.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "station-server-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One request per connection; a CONNECT carries one request inside its TLS tunnel. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = new HashMap<>();
            String[] request = readHead(in, headers).split(" ");
            if (request[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(s, null, s.getPort(), false);
                tls.setUseClientMode(false);
                in = tls.getInputStream();
                out = tls.getOutputStream();
                headers.clear();
                request = readHead(in, headers).split(" ");
            }
            // absolute-URI (proxied) or origin-form: keep path and query
            String target = request[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
            if (target.isEmpty()) target = "/";
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) != -1; n += r) { }
            StationContent.Reply reply = content.answer(request[0], target, headers, body);
            seen.add(request[0] + " " + target + " " + reply.status);
            if (request[0].equals("POST")) posted.add(new String(body, UTF_8));
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : reply.status == 404 ? " Not Found" : reply.status == 401 ? " Unauthorized" : " Error") + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            if (!request[0].equals("HEAD")) out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            if (!server.isClosed()) seen.add("error " + e);
        }
    }

    /** Reads a request's head, puts its headers (names lower-cased) into headers, and returns its first line. */
    private static String readHead(InputStream in, Map<String, String> headers) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) head.append((char) c);
        String[] lines = head.toString().split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        return lines[0];
    }

    private static synchronized void serverTls() throws IOException, GeneralSecurityException {
        if (serverTls != null) return;
        File store = File.createTempFile("station-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "station", "-keyalg", "RSA", "-dname", "CN=station-server", "-validity", "2",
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
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        serverTls = ctx;
    }
}
