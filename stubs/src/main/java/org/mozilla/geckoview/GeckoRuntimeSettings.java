/*
 * Stand-in for GeckoView's GeckoRuntimeSettings (the Gecko browser engine, which no registry here
 * serves): with no engine behind it, the settings the builder takes change nothing.
 */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    private GeckoRuntimeSettings() {}

    public static final class Builder {
        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
