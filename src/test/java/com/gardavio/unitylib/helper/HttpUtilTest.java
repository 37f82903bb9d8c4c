/*
 * Tests HttpUtil's get, head, download and post against a JDK HttpServer on a free loopback port,
 * started before and stopped after each test. The handler answers by path, so each call can be
 * checked on success and on a 404. Post is also checked on a 400 error body and on a server that
 * has stopped.
 */
package com.gardavio.unitylib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port and backlog 0 takes the default; the real port is
        // read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /text answers "hello", /echo the token header and the body, /fail a 400 with a JSON
        // body, anything else 404.
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String body = "";
            int status = 404;
            if (path.equals("/text")) {
                status = 200;
                body = "hello";
            } else if (path.equals("/echo")) {
                status = 200;
                try (InputStream in = exchange.getRequestBody()) {
                    body = exchange.getRequestHeaders().getFirst("x-API-Token") + " "
                            + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else if (path.equals("/fail")) {
                status = 400;
                body = "{\"Message\":\"bad\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A HEAD reply must carry no body, so length -1 is sent and nothing is written. For
            // the empty 404 body, length 0 selects chunked encoding, which still ends empty.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
            // Closing the body stream completes the exchange, even when nothing was written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getHeadAndDownloadTakeOnlyASuccess() throws Exception {
        // get returns the body on 200 and null on 404; head gives a non-null result only for a
        // success.
        assertEquals("hello", HttpUtil.get(base + "/text"));
        assertNull(HttpUtil.get(base + "/missing"));
        assertNotNull(HttpUtil.head(base + "/text"));
        assertNull(HttpUtil.head(base + "/missing"));

        File saved = new File(folder.getRoot(), "cache/a.txt");
        // The cache folder does not exist beforehand, so a true result also shows that download
        // creates missing parent folders.
        assertTrue(HttpUtil.download(base + "/text", saved.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        File absent = new File(folder.getRoot(), "cache/b.txt");
        assertFalse(HttpUtil.download(base + "/missing", absent.getPath()));
        // A failed download leaves no file behind.
        assertFalse(absent.exists());
    }

    @Test
    public void postSendsHeadersAndReturnsErrorBodies() {
        // The echo reply shows that both the token header and the JSON body reached the server.
        assertEquals("t1 {\"Page\":0}", HttpUtil.post(base + "/echo", "{\"Page\":0}",
                Collections.singletonMap("x-API-Token", "t1")));
        // Unlike get, post returns the body of an error response.
        assertEquals("{\"Message\":\"bad\"}", HttpUtil.post(base + "/fail", "{}"));
        // Once the server has stopped, the connection fails and post returns null.
        server.stop(0);
        assertNull(HttpUtil.post(base + "/echo", "{}"));
    }
}
