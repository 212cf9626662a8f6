/*
 * Serves the files bundled under the "game" asset folder over plain HTTP on a loopback socket, so
 * a browser engine can load them from one origin. The constructor lists the assets, restores or
 * creates a path segment and port from shared preferences, binds the server (to a free port if
 * another process holds the saved one), saves both back and
 * starts a thread running accept. accept hands each connection to a pool of five workers running
 * respond. respond answers a GET or HEAD for a listed asset under the prefix, and sends a 404 for
 * anything else. close shuts the socket, which ends the accept loop, then shuts the pool down.
 */
package local.ocean.drink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class GameAssets implements Closeable {
    private final AssetManager assets;
    /**
     * Holds only the direct entries of "game", so a request for a nested path such as "sub/file"
     * never matches and gets a 404.
     */
    private final Set<String> names;
    private final String prefix;
    private final ServerSocket socket;
    private final ExecutorService workers =
            Executors.newFixedThreadPool(5);

    GameAssets(Context context) throws IOException {
        assets = context.getAssets();
        names = new HashSet<>(Arrays.asList(assets.list("game")));
        SharedPreferences preferences =
                context.getSharedPreferences("origin", Context.MODE_PRIVATE);
        // Reusing the saved path and port keeps the page URL, and so its origin, the same across
        // launches; on first run port 0 lets the system choose a free port.
        String path = preferences.getString("path", UUID.randomUUID().toString());
        prefix = "/" + path + "/";
        socket = new ServerSocket();
        try {
            // Lets the saved port be bound again while connections from an earlier process still
            // linger.
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(
                        InetAddress.getByName("127.0.0.1"), preferences.getInt("port", 0)));
            } catch (BindException taken) {
                // Another process holds the saved port, so the system chooses a free one.
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            }
        } catch (IOException error) {
            // Closed here, or each failed launch would leave another socket open.
            socket.close();
            throw error;
        }
        // getLocalPort gives the port actually bound, so a system-chosen port is what gets stored
        // for the next launch.
        preferences.edit().putString("path", path)
                .putInt("port", socket.getLocalPort()).apply();

        // Started last, so the accept loop only ever sees fully initialized fields.
        new Thread(this::accept, "game-assets").start();
    }

    String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + prefix +
                "index.html";
    }

    /**
     * When close shuts the socket, accept throws, the isClosed check suppresses the warning, and
     * the loop condition then ends the thread.
     */
    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.submit(() -> respond(client));
            } catch (IOException | RejectedExecutionException error) {
                if (!socket.isClosed()) {
                    Log.w("Ocean", "Asset connection", error);
                }
            }
        }
    }

    private void respond(Socket client) {
        String startup = null;
        long bytes = 0;
        long started = 0;
        try (Socket request = client) {
            // A client that stalls longer than five seconds makes a read throw, which is logged at
            // debug level below.
            request.setSoTimeout(5000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(request.getInputStream(),
                            StandardCharsets.US_ASCII));
            String first = reader.readLine();
            if (first == null) {
                return;
            }
            // A limit of 3 splits "GET /abc/main.js HTTP/1.1" into method, target and version; a
            // shorter line leaves the path empty, which later yields a 404.
            String[] parts = first.split(" ", 3);
            String host = "";
            // Reads at most 50 header lines and stops at the blank line that ends the headers or
            // at end of stream; the Host name is matched case-insensitively.
            for (int line = 0; line < 50; line++) {
                String value = reader.readLine();
                if (value == null || value.isEmpty()) {
                    break;
                }
                if (value.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = value.substring(5).trim();
                }
            }
            OutputStream output = request.getOutputStream();
            // Drops any query string, so "/abc/main.js?v=2" becomes "/abc/main.js".
            String path = parts.length == 3 ? parts[1].split("\\?", 2)[0] : "";
            // Strips the prefix, so "/abc/main.js" becomes "main.js"; any other path maps to "",
            // which is never a listed name.
            String asset = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            // Only known assets requested through this loopback origin are served.
            if (!host.equals("127.0.0.1:" + socket.getLocalPort()) ||
                    !names.contains(asset) ||
                    (!parts[0].equals("GET") && !parts[0].equals("HEAD"))) {
                output.write(("HTTP/1.1 404 Not Found\r\nConnection: close\r\n" +
                        "Content-Length: 0\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }

            // Chosen by extension; ".pck" and anything unlisted fall through to
            // application/octet-stream.
            String type = asset.endsWith(".wasm") ? "application/wasm" :
                    asset.endsWith(".js") ? "text/javascript" :
                            asset.endsWith(".html") ? "text/html; charset=utf-8" :
                                    asset.endsWith(".png") ? "image/png" :
                                            "application/octet-stream";
            // openFd throws FileNotFoundException for assets stored compressed; Content-Length is
            // then omitted, and the body ends when the connection closes.
            String length = "";
            try (AssetFileDescriptor descriptor = assets.openFd("game/" + asset)) {
                length = "Content-Length: " + descriptor.getLength() + "\r\n";
            } catch (FileNotFoundException ignored) {}

            // The opener and embedder policies make the page cross-origin isolated, which browsers
            // require before exposing SharedArrayBuffer; no-store forces every load to fetch fresh
            // bytes.
            String header = "HTTP/1.1 200 OK\r\nConnection: close\r\n" +
                    "Content-Type: " + type + "\r\n" + length +
                    "Cross-Origin-Opener-Policy: same-origin\r\n" +
                    "Cross-Origin-Embedder-Policy: require-corp\r\n" +
                    "Cross-Origin-Resource-Policy: same-origin\r\n" +
                    "Cache-Control: no-store\r\n\r\n";
            // HEAD receives the same headers with no body.
            boolean get = parts[0].equals("GET");
            // Large startup assets are timed and logged.
            if (get && (asset.endsWith(".wasm") || asset.endsWith(".pck"))) {
                started = SystemClock.elapsedRealtime();
                startup = asset;
            }
            output.write(header.getBytes(StandardCharsets.US_ASCII));
            if (get) {
                try (InputStream input = assets.open("game/" + asset,
                        AssetManager.ACCESS_STREAMING)) {
                    // Copies in 64 KiB chunks, and bytes counts what was sent so the log can
                    // report progress.
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        bytes += read;
                    }
                }
            }
            if (startup != null) {
                Log.i("Ocean", "Startup asset served: " + startup + ", " + bytes +
                        " bytes in " + (SystemClock.elapsedRealtime() - started) +
                        " ms");
            }
        } catch (IOException error) {
            // A timed asset cut off midway, for example by the page closing the connection, is
            // logged with the bytes sent so far.
            if (startup != null) {
                Log.w("Ocean", "Startup asset interrupted: " + startup + ", " + bytes +
                        " bytes in " + (SystemClock.elapsedRealtime() - started) +
                        " ms", error);
            } else {
                Log.d("Ocean", "Asset stream closed: " + error.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket first stops new connections before the pool is shut down.
        socket.close();
        workers.shutdownNow();
    }
}
