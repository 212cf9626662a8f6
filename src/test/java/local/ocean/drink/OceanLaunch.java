package local.ocean.drink;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start under Robolectric, the app's host here: starts OceanActivity from the package
 * manager's launch intent, as the launcher does on a device (-Docean.check=true adds the extra
 * that `am start --ez oceanCheck true` would), and keeps it serving for -Docean.seconds (5 by
 * default). Its name keeps a plain mvn test from running it:
 * mvn -q test -Dtest=OceanLaunch -Docean.seconds=60 [-Docean.check=true]
 */
@RunWith(RobolectricTestRunner.class)
public class OceanLaunch {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        ActivityController<OceanActivity> controller =
                OceanActivityTest.launch(Boolean.getBoolean("ocean.check"));
        System.out.println("Loaded: " + OceanActivityTest.session(controller.get()).getUri());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("ocean.seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }
}
