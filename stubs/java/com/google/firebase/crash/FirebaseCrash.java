// Stand-in for Firebase Crash Reporting (a crash-reporting service, not served here): writes the
// message to android.util.Log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
