/*
 * Stand-in for an outside ad and tracking SDK that no registry serves: a does nothing, so that
 * OceanActivity.onCreate can run.
 */
package ihixr.cwt.d;

import android.app.Activity;

public final class e {
    private e() {}

    public static void a(Activity activity) {}
}
