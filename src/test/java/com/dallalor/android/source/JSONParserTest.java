/*
 * Tests JSONParser's two fetch methods against a JDK HttpServer on the loopback address. /good
 * serves a JSON object whose title holds a non-ASCII character, /bad serves HTML, and any other
 * path gets the server's 404. A good fetch must return the decoded object; a missing path or a
 * body that is not JSON must give null.
 */
package com.dallalor.android.source;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system choose a free port, and base is built from the port actually
        // bound after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/good", 200, "{\"news\":{\"title\":\"Caf\u00e9\"}}");
        serve("/bad", 200, "<html>not json</html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The Content-Length is the UTF-8 byte count, so the two-byte é in "Café" is counted
     * correctly.
     */
    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void goodFetchGivesTheObject() throws Exception {
        // parseJSON is given a query string and parseJSONGet a bare path; both must decode the é
        // intact.
        JSONObject json = new JSONParser().parseJSON(base + "/good?zip=12345");
        assertEquals("Caf\u00e9", json.getJSONObject("news").getString("title"));
        assertEquals("Caf\u00e9", new JSONParser().parseJSONGet(base + "/good").getJSONObject("news").getString("title"));
    }

    @Test
    public void failedFetchGivesNull() throws Exception {
        // /missing has no context, so the server answers 404; /bad answers 200 with a body that is
        // not JSON.
        assertNull(new JSONParser().parseJSON(base + "/missing"));
        assertNull(new JSONParser().parseJSONGet(base + "/bad"));
    }
}
