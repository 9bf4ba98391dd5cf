// Stand-in for the Fabric SDK (a crash-reporting service, not served here): hands out a logger
// that writes to android.util.Log.
package io.fabric.sdk.android;

public final class Fabric {
    private static final Logger LOGGER = new Logger();

    private Fabric() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
