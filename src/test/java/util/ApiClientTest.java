/*
 * Checks ApiClient against a local HttpServer on a free port. GET sends its parameters in the
 * query and POST in the body, both with ApiClient's user agent, and the size and bitmap calls read
 * a real image. Unmatched paths are counted to show that a failed call is tried twice before
 * AppException is thrown.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final AtomicInteger misses = new AtomicInteger();
    private HttpServer server;
    private String base;

    /** A small local server: /echo answers with what it got, /exit.png is an image, anything else is 404. */
    @Before
    public void startServer() throws Exception {
        // The same image bytes are the /exit.png body and, through Files.size, the expected size.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/lcwx_exit.png"));
        // Port 0 lets the system pick a free port; base is read back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = png;
            if (path.equals("/echo")) {
                // The echo joins method, raw query, body and User-Agent with spaces, so a GET
                // shows an empty body as two spaces and a POST shows the query as null.
                body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
                        + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8);
            } else if (!path.equals("/exit.png")) {
                // Counts each request that misses, so the retry test can see how many arrived.
                misses.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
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
    public void publicCallsReachTheServer() throws Exception {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("aid", 1);
        params.put("name", "冬季 a&b");
        String ua = ApiClient.getUserAgent();
        // The query encodes a space as %20, while the POST body uses form encoding, where a space
        // is +; & becomes %26 in both.
        assertEquals("GET aid=1&name=%E5%86%AC%E5%AD%A3%20a%26b  " + ua, ApiClient.http_get(base + "/echo", params));
        assertEquals("POST null aid=1&name=%E5%86%AC%E5%AD%A3+a%26b " + ua, ApiClient.http_post(base + "/echo", params, null));
        assertEquals(Files.size(Paths.get("src/main/res/drawable/lcwx_exit.png")), ApiClient.getNetFileSize(base + "/exit.png"));
        // The image is 64 pixels wide, so a decoded bitmap proves that the bytes arrived intact.
        assertEquals(64, ApiClient.getNetBitmap(base + "/exit.png").getWidth());
    }

    @Test
    public void failureIsRetriedThenThrows() throws Exception {
        try {
            ApiClient.http_get(base + "/missing", null);
            fail("404 gave no AppException");
        } catch (AppException e) {
            // Two misses mean the 404 was requested once more before the exception.
            assertEquals(2, misses.get());
        }
        // Once the server is stopped, connections are refused, and that must also end in
        // AppException.
        server.stop(0);
        try {
            ApiClient.http_post(base + "/echo", null, null);
            fail("a refused connection gave no AppException");
        } catch (AppException e) {
        }
    }
}
