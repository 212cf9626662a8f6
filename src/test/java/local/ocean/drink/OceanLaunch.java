package local.ocean.drink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start under Robolectric, the app's host here: does what the launcher does on a device and
 * keeps the app running for -Docean.seconds (5 by default). Its name keeps a plain mvn test from
 * running it: mvn -q test -Dtest=OceanLaunch -Docean.seconds=60 [-Docean.check=true]
 */
@RunWith(RobolectricTestRunner.class)
public class OceanLaunch {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // As `am start --ez oceanCheck true` would on a device.
        if (Boolean.getBoolean("ocean.check")) {
            intent.putExtra("oceanCheck", true);
        }
        ActivityController<OceanActivity> controller =
                Robolectric.buildActivity(OceanActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        System.out.println("Loaded: " + ((GeckoView) content.getChildAt(0)).getSession().getUri());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("ocean.seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }
}
