/*
 * Stand-in for GeckoView's GeckoRuntime (the Gecko browser engine, which no registry here serves):
 * create only hands back a runtime that sessions can be opened on.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private GeckoRuntime() {}

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime();
    }
}
