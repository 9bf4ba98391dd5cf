// Stand-in for the Fabric SDK (a crash-reporting service, not served here): its logger, writing to
// android.util.Log.
package io.fabric.sdk.android;

import android.util.Log;

public class Logger {
    public void i(String tag, String text) {
        Log.i(tag, text);
    }
}
