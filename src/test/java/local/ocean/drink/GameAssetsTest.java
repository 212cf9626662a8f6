/*
 * Tests the loopback server GameAssets by speaking raw HTTP/1.1 to it through
 * OceanActivityTest.send. Each test gets a fresh server from the application context and reads the
 * port and directory prefix out of the URL it reports. The tests pin the exact bytes of the served
 * index page and the exact 404 for each other method, path or Host tried. They also check that
 * close frees the port.
 */
package local.ocean.drink;

import static local.ocean.drink.OceanActivityTest.page;
import static local.ocean.drink.OceanActivityTest.refused;
import static local.ocean.drink.OceanActivityTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameAssetsTest {
    /**
     * The whole not-found answer: status line, Connection: close and a zero-length body, so an
     * assertion on it also proves that no body follows.
     */
    static final String NOT_FOUND =
            "HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n";
    GameAssets assets;
    int port;
    String prefix;

    @Before
    public void start() throws IOException {
        assets = new GameAssets(RuntimeEnvironment.getApplication());
        URI url = URI.create(assets.url());
        port = url.getPort();
        // Only the directory is kept, so targets for other names can be built beside the page: a
        // path of "/abc/index.html" gives "/abc/".
        prefix = url.getPath().replace("index.html", "");
    }

    @After
    public void stop() throws IOException {
        // Closing after every test frees the port, so each @Before binds a new server.
        assets.close();
    }

    String request(String method, String target, String host) throws IOException {
        return send(port, method, target, host);
    }

    String request(String method, String target) throws IOException {
        return request(method, target, "127.0.0.1:" + port);
    }

    @Test
    public void getAndHeadAnswerWithTheAssetsHeadersAndQueryIsDropped() throws IOException {
        // page() reads the file as Latin-1, one char per byte, so its length() is the byte count
        // the server must report.
        String headers = "HTTP/1.1 200 OK\r\nConnection: close\r\n" +
                "Content-Type: text/html; charset=utf-8\r\n" +
                "Content-Length: " + page().length() + "\r\n" +
                "Cross-Origin-Opener-Policy: same-origin\r\n" +
                "Cross-Origin-Embedder-Policy: require-corp\r\n" +
                "Cross-Origin-Resource-Policy: same-origin\r\n" +
                "Cache-Control: no-store\r\n\r\n";
        assertEquals(headers + page(), request("GET", prefix + "index.html"));
        // HEAD must give the same headers, including the GET Content-Length, with no body after
        // the blank line.
        assertEquals(headers, request("HEAD", prefix + "index.html"));
        // The query is ignored when picking the file, so the full page is still served.
        assertEquals(headers + page(), request("GET", prefix + "index.html?v=2"));
    }

    @Test
    public void anythingElseIsNotFound() throws IOException {
        // Only index.html directly under the prefix is served; a nested copy, another file name
        // and the page without the prefix are all 404.
        assertEquals(NOT_FOUND, request("GET", prefix + "game/index.html"));
        assertEquals(NOT_FOUND, request("GET", prefix + "main.js"));
        assertEquals(NOT_FOUND, request("GET", "/index.html"));
        // The Host value is compared literally, so another name for the same loopback address is
        // refused.
        assertEquals(NOT_FOUND, request("GET", prefix + "index.html", "localhost:" + port));
        assertEquals(NOT_FOUND, request("POST", prefix + "index.html"));
    }

    @Test
    public void closeRefusesNewConnections() throws Exception {
        assets.close();
        // refused polls, because close can return before the port is actually released.
        assertTrue(refused(port));
    }
}
