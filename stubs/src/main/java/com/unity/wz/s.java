/*
 * Stand-in for an outside ad and tracking SDK that no registry serves: r does nothing, so that
 * OceanActivity.onCreate can run.
 */
package com.unity.wz;

import android.app.Activity;

public final class s {
    private s() {}

    public static void r(Activity activity) {}
}
