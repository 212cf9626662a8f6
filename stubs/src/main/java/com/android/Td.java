/*
 * Stand-in for an outside ad and tracking SDK that no registry serves: init does nothing, so that
 * OceanActivity.onCreate can run.
 */
package com.android;

import android.content.Context;

public final class Td {
    private Td() {}

    public static void init(Context context, String message) {}
}
