/*
 * Robolectric tests for OceanActivity, plus socket, page and launch helpers that GameAssetsTest
 * and OceanLaunch reuse. The activity keeps its GameAssets server and runtime in the static fields
 * gameAssets and runtime. Before each test, newProcess closes the server and clears both fields
 * through reflection, so every launch starts as a fresh process would. Each test launches from the
 * package manager's launch intent and reads the loaded URL from the GeckoView session. It then
 * fetches that URL over loopback and checks screen flags, the saved origin, the lifecycle and the
 * dialogs.
 */
package local.ocean.drink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OceanActivityTest {
    /**
     * Tests mask the visibility with these three flags, so other system UI bits do not affect the
     * checks.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Sends one request over loopback and returns the whole answer as Latin-1 text. */
    static String send(int port, String method, String target, String host)
            throws IOException {
        // One connection per request: readAllBytes only returns once the server closes the socket,
        // which its Connection: close answers promise.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The Host header is sent exactly as given, so callers can send a mismatched one on
            // purpose.
            socket.getOutputStream().write((method + " " + target + " HTTP/1.1\r\nHost: " +
                    host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Latin-1 maps every byte to one char, so a body can be compared with page() byte for
            // byte.
            return new String(socket.getInputStream().readAllBytes(),
                    StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * close returns while the accept thread may still be blocked in accept, and the system lets
     * the port go only when that thread leaves it, so this waits up to five seconds for a refusal.
     */
    static boolean refused(int port) throws InterruptedException {
        // 100 tries of 50 ms bound the wait at five seconds.
        for (int tries = 0; tries < 100; tries++) {
            try {
                // A successful connect means the port still listens, so the probe is closed and
                // the loop retries.
                new Socket("127.0.0.1", port).close();
            } catch (ConnectException refused) {
                return true;
            } catch (IOException reset) {
                // The closing socket reset this connection; try again.
            }
            Thread.sleep(50);
        }
        return false;
    }

    static String get(String url) throws IOException {
        URI uri = URI.create(url);
        return send(uri.getPort(), "GET", url.substring(url.indexOf(uri.getRawPath())),
                uri.getRawAuthority());
    }

    static String page() throws IOException {
        // The relative path resolves against the working directory, so tests must run from the
        // module root.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/game/index.html")),
                StandardCharsets.ISO_8859_1);
    }

    /**
     * The fields are private statics of OceanActivity, hence setAccessible and get or set with a
     * null receiver.
     */
    static Field field(String name) throws ReflectiveOperationException {
        Field field = OceanActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Ends the static server and runtime, as a new process would start without them. */
    @Before
    public void newProcess() throws Exception {
        GameAssets assets = (GameAssets) field("gameAssets").get(null);
        if (assets != null) {
            // The port is read before close, and the refusal is awaited, so a later launch can
            // bind the saved port again.
            int port = URI.create(assets.url()).getPort();
            assets.close();
            assertTrue(refused(port));
        }
        field("gameAssets").set(null, null);
        field("runtime").set(null, null);
    }

    static ActivityController<OceanActivity> launch(boolean check) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (check) {
            intent.putExtra("oceanCheck", true);
        }
        // setup() runs the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        return Robolectric.buildActivity(OceanActivity.class, intent).setup();
    }

    static GeckoSession session(OceanActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This relies on the GeckoView being the first child of the content frame.
        return ((GeckoView) content.getChildAt(0)).getSession();
    }

    static AlertDialog dialog() {
        // Idling runs posted work so a pending dialog is shown; getLatestDialog gives null when
        // none was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the posted effects, such as recreate or finish, happen
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsTheServedIndexFullScreen() throws Exception {
        OceanActivity activity = launch(false).get();
        assertNull(dialog());
        assertTrue((activity.getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE,
                activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
        GeckoSession session = session(activity);
        assertTrue(session.isOpen());
        String url = session.getUri();
        // The directory is a 36-character run of hex digits and dashes, in UUID shape.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/[-0-9a-f]{36}/index\\.html"));
        String answer = get(url);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(answer.endsWith("\r\n\r\n" + page()));
        assertEquals("ocean", activity.getResources().getResourceEntryName(0x7f040014));
    }

    @Test
    public void originIsReusedByTheNextProcess() throws Exception {
        String first = session(launch(false).get()).getUri();
        SharedPreferences origin = RuntimeEnvironment.getApplication()
                .getSharedPreferences("origin", Context.MODE_PRIVATE);
        // The first launch stores its port and directory in the "origin" preferences, and the URL
        // is built from exactly those values.
        assertTrue(first.startsWith("http://127.0.0.1:" + origin.getInt("port", 0) + "/" +
                origin.getString("path", null) + "/"));
        newProcess();
        assertEquals(first, session(launch(false).get()).getUri());
        int saved = origin.getInt("port", 0);
        newProcess();
        try (ServerSocket taken = new ServerSocket(saved, 50, InetAddress.getByName("127.0.0.1"))) {
            String moved = session(launch(false).get()).getUri();
            assertNull(dialog());
            assertTrue(get(moved).endsWith("\r\n\r\n" + page()));
            // After the move, the preferences describe the new URL, so the next process would
            // reuse it.
            assertEquals("http://127.0.0.1:" + origin.getInt("port", 0) + "/" +
                    origin.getString("path", null) + "/index.html", moved);
        }
    }

    @Test
    public void checkFlagReachesThePageAndServesTheSameFile() throws Exception {
        String url = session(launch(true).get()).getUri();
        // The extra becomes the query oceanCheck=1, and get sends the query along.
        assertTrue(url, url.endsWith("/index.html?oceanCheck=1"));
        assertTrue(get(url).endsWith("\r\n\r\n" + page()));
    }

    @Test
    public void lifecycleDrivesTheSessionAndRecreateReusesServerAndRuntime() throws Exception {
        ActivityController<OceanActivity> controller = launch(false);
        GeckoSession first = session(controller.get());
        assertTrue(first.isActive());
        controller.pause();
        assertFalse(first.isActive());
        controller.resume();
        assertTrue(first.isActive());
        Object assets = field("gameAssets").get(null);
        Object runtime = field("runtime").get(null);
        // recreate must close the old session and open a new one on the same URL, while the static
        // server and runtime stay the same objects.
        controller.recreate();
        assertFalse(first.isOpen());
        GeckoSession second = session(controller.get());
        assertTrue(second.isOpen());
        assertEquals(first.getUri(), second.getUri());
        assertSame(assets, field("gameAssets").get(null));
        assertSame(runtime, field("runtime").get(null));
        // Destroying the activity closes its session.
        controller.pause().stop().destroy();
        assertFalse(second.isOpen());
    }

    @Test
    public void focusReappliesImmersiveMode() {
        OceanActivity activity = launch(false).get();
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void crashDialogRetriesOrExits() {
        ActivityController<OceanActivity> controller = launch(false);
        OceanActivity crashed = controller.get();
        GeckoSession session = session(crashed);
        // The crash is simulated through the content delegate the activity installed.
        session.getContentDelegate().onCrash(session);
        AlertDialog dialog = dialog();
        assertEquals("游戏进程已关闭。", shadowOf(dialog).getMessage().toString());
        // Positive retries by recreating: the old instance is destroyed and the controller now
        // holds a new one with an open session.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(crashed.isDestroyed());
        OceanActivity retried = controller.get();
        assertNotSame(crashed, retried);
        assertTrue(session(retried).isOpen());
        session(retried).getContentDelegate().onCrash(session(retried));
        // Negative ends the app by finishing the activity.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(retried.isFinishing());
    }

    @Test
    public void startupFailureShowsTheErrorDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("origin", Context.MODE_PRIVATE)
                .edit().putInt("port", 65536).commit();
        launch(false);
        assertEquals("游戏启动失败：port out of range:65536",
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void backAsksBeforeExiting() {
        OceanActivity activity = launch(false).get();
        activity.onBackPressed();
        AlertDialog dialog = dialog();
        assertEquals("退出畅饮海洋？", shadowOf(dialog).getMessage().toString());
        // Negative only dismisses; the activity keeps running and a second back press asks again.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
