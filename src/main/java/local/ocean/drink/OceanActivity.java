/*
 * Shows the game full-screen in a GeckoView. The loopback asset server and the Gecko runtime are
 * created once per process; each activity instance opens its own session on that runtime and loads
 * the server's index URL. Lifecycle callbacks deactivate and reactivate the session, reapply
 * immersive mode on focus, and close the session on destroy. Crashes and startup failures show a
 * dialog that either recreates the activity or finishes it.
 */
package local.ocean.drink;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

public final class OceanActivity extends Activity {
    /**
     * Static so that recreate and configuration changes reuse the same server and runtime; nothing
     * in this class closes them.
     */
    private static GameAssets gameAssets;
    private static GeckoRuntime runtime;
    private GeckoSession session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        com.android.Td.init(this, "更多畅饮海洋系列游戏可前往虫虫助手下载");
        com.unity.wz.s.r(this);
        ihixr.cwt.d.e.a(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        try {
            if (gameAssets == null) {
                // The application context keeps the static server from holding on to this
                // activity.
                gameAssets = new GameAssets(getApplicationContext());
            }
            if (runtime == null) {
                // consoleOutput(true) copies the page's console messages to logcat.
                runtime = GeckoRuntime.create(getApplicationContext(),
                        new GeckoRuntimeSettings.Builder()
                                .consoleOutput(true)
                                .build());
            }
            GeckoView view = new GeckoView(this);
            session = new GeckoSession();
            session.setContentDelegate(new GeckoSession.ContentDelegate() {
                @Override public void onCrash(GeckoSession crashed) {
                    showError("游戏进程已关闭。");
                }
            });
            session.open(runtime);
            view.setSession(session);
            setContentView(view);
            String url = gameAssets.url();
            // The server drops query strings before looking up assets, so this flag reaches the
            // page without changing which file is served.
            if (getIntent().getBooleanExtra("oceanCheck", false)) {
                url += "?oceanCheck=1";
            }
            session.loadUri(url);
        } catch (Exception error) {
            Log.e("Ocean", "startup", error);
            showError("游戏启动失败：" + error.getMessage());
        }
    }

    /**
     * These flags are lost when the window loses focus, so onWindowFocusChanged applies them
     * again.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            immersive();
        }
    }

    @Override
    protected void onPause() {
        // session stays null if startup threw before it was created.
        if (session != null) {
            session.setActive(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null) {
            session.setActive(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (session != null && session.isOpen()) {
            session.close();
        }
        super.onDestroy();
    }

    private void showError(String message) {
        // Skips the dialog when the activity is already finishing, because showing a dialog for
        // such an activity can fail.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton("重试",
                            (dialog, index) -> recreate())
                    .setNegativeButton("退出",
                            (dialog, index) -> finish())
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the exit choice finishes the activity; the other button has no listener and simply
        // dismisses the dialog.
        new AlertDialog.Builder(this).setMessage("退出畅饮海洋？")
                .setPositiveButton("退出",
                        (dialog, index) -> finish())
                .setNegativeButton("继续游戏", null).show();
    }
}
