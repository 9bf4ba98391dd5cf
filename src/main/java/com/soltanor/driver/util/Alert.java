/*
 * Shows toasts on the application context and turns a failed call into either a generic message
 * or, for HTTP 403, a forced logout. In that case stored data is wiped, the login screen opened, a
 * stop broadcast sent and a calling activity finished.
 */
package com.soltanor.driver.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.util.Log;
import android.widget.Toast;

import com.soltanor.driver.App;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.activity.LoginActivity;

import retrofit2.adapter.rxjava.HttpException;

public class Alert {
    private Alert() {
        //no instance
    }

    public static void toast(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    public static void toast(@StringRes int messageId) {
        Toast.makeText(App.getInstance(), messageId, Toast.LENGTH_LONG).show();
    }

    public static void toast(Context context, Throwable t) {
        Log.e("Alert", "", t);
        // HTTP errors other than 403 end after the log line with no toast; only non-HTTP
        // throwables reach the generic message.
        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            if (httpException.code() == 403) {
                Storage.removeAll();
                // With a null context the stored data is still cleared, but no navigation or
                // broadcast happens.
                if (context != null) {
                    LoginActivity.start(context);
                    context.sendBroadcast(new Intent("com.soltanor.driver.STOP_SERVICE"));
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
        } else {
            toast(R.string.cant_perform_action);
        }
    }
}
